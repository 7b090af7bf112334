/*
 * Wires the map's side drawer to ActivityMap's views. The menu image opens it, and three menu rows
 * each close it and start their own screen. SetUser writes the current user's name, phone and
 * email into the header. Opening and closing both use the drawer at the start edge and run without
 * animation.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.welnovo.cammeo.API.Classes.User;
import com.welnovo.cammeo.ActivityHELP;
import com.welnovo.cammeo.ActivityMap;
import com.welnovo.cammeo.ActivityMyServices;
import com.welnovo.cammeo.ActivityPaymentMethods;
import com.welnovo.cammeo.R;

/**
 * The map's side drawer: the signed-in user in its header, then the menu rows. The menu button on
 * the map opens it.
 */
public class DrawerController {

    private ActivityMap map;
    private DrawerLayout drawerLayout;
    private TextView tvUserName, tvUserPhone, tvUserEmail;

    public DrawerController(ActivityMap map) {
        this.map = map;
        drawerLayout = map.findViewById(R.id.drawerLayout);
        tvUserName = map.findViewById(R.id.tvDrawerUserName);
        tvUserPhone = map.findViewById(R.id.tvDrawerUserPhone);
        tvUserEmail = map.findViewById(R.id.tvDrawerUserEmail);

        map.findViewById(R.id.imgMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });

        StartFromMenu(R.id.tvMenuPaymentMethods, ActivityPaymentMethods.class);
        StartFromMenu(R.id.tvMenuPastRides, ActivityMyServices.class);
        StartFromMenu(R.id.tvMenuHelp, ActivityHELP.class);
    }

    /**
     * A menu row closes the drawer and opens its screen.
     */
    private void StartFromMenu(int rowId, final Class<?> screen) {
        // screen is captured by this listener, so each row keeps the activity class it was
        // registered with.
        map.findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                map.startActivity(new Intent(map, screen));
            }
        });
    }

    /**
     * Fills the header from the application's current user; without one it stays empty.
     */
    public void SetUser() {
        // A null user returns before any text is set, so whatever the header showed before stays
        // in place.
        User user = map.globalApplicationClass.userResponse.user;
        if (user == null) {
            return;
        }
        // The name is the first name, a space and the last name; first_name "A" with last_name "B"
        // shows "A B".
        tvUserName.setText(user.first_name + " " + user.last_name);
        tvUserPhone.setText(user.phone_number);
        tvUserEmail.setText(user.email);
    }

    public boolean isDrawerOpened() {
        // Checks only the start-edge drawer, the same one openDrawer and closeDrawer move.
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    private void openDrawer() {
        // The false argument turns the slide animation off, so the drawer appears at once.
        drawerLayout.openDrawer(GravityCompat.START, false);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START, false);
    }
}
