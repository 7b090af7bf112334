/*
 * Fills a panel from a Service with the active ride's pickup, destination, price and driver, and
 * shows it. It hides again through its close button or a Close call. Only the exact VISIBLE state
 * counts as visible, not INVISIBLE.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.view.View;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.Service;
import com.welnovo.cammeo.ActivityMap;
import com.welnovo.cammeo.GlobalApplicationClass;
import com.welnovo.cammeo.R;

/**
 * The active ride's details: pickup, destination, price and driver.
 */
public class MapServiceDetails {

    private ActivityMap map;
    private View layoutRoot;
    private TextView tvFrom, tvTo, tvPrice, tvDriver;

    public MapServiceDetails(ActivityMap map) {
        this.map = map;
        layoutRoot = map.findViewById(R.id.layoutServiceDetails);
        tvFrom = map.findViewById(R.id.tvServiceDetailsFrom);
        tvTo = map.findViewById(R.id.tvServiceDetailsTo);
        tvPrice = map.findViewById(R.id.tvServiceDetailsPrice);
        tvDriver = map.findViewById(R.id.tvServiceDetailsDriver);

        map.findViewById(R.id.btnServiceDetailsClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Close(true);
            }
        });
    }

    public boolean isVisible() {
        return layoutRoot.getVisibility() == View.VISIBLE;
    }

    public void Show(Service service) {
        // Each address line is built as "street house, city".
        tvFrom.setText(service.from_address + " " + service.from_house_no + ", " + service.from_city);
        tvTo.setText(service.to_address + " " + service.to_house_no + ", " + service.to_city);
        tvPrice.setText(service.price + " " + service.currency);
        // Worker "W", car model "M" and number "N" give "W, M (N)".
        tvDriver.setText(service.worker + ", " + service.car_model + " (" + service.car_number + ")");
        layoutRoot.setVisibility(View.VISIBLE);
    }

    /**
     * With animate the panel slides down before it goes.
     */
    public void Close(boolean animate) {
        if (animate) {
            // GONE is set only in the runnable handed to AnimateLayoutEntry, so isVisible keeps
            // reporting true until that runnable runs.
            map.globalApplicationClass.AnimateLayoutEntry(GlobalApplicationClass.DIRECTION_UP_BOTTOM,
                    GlobalApplicationClass.ANIM_LENGTH_BOTTOM_UP, layoutRoot, new Runnable() {
                        @Override
                        public void run() {
                            layoutRoot.setVisibility(View.GONE);
                        }
                    });
        } else {
            // Without animation the panel is removed at once.
            layoutRoot.setVisibility(View.GONE);
        }
    }
}
