/*
 * Lets the user pick an address for a new ride and writes it into the shared ride holder. onCreate
 * fills the list with favorites, and every edit of the search box goes through Search. Search
 * either restores the favorites or asks the server for matches near the user's position, and
 * ShowItems swaps both the backing list and the adapter. A tap hands the row's item to Pick, which
 * sets the pickup or the destination and finishes with RESULT_OK; the back arrow finishes without
 * a result.
 */
package com.welnovo.cammeo;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Classes.AutoCompleteItem;
import com.welnovo.cammeo.API.Classes.DestinationAddress;
import com.welnovo.cammeo.API.Classes.NewServiceHolder;
import com.welnovo.cammeo.API.Responses.GetAutoCompleteResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * Address search for the ride's pickup or destination, chosen by the "requestCode" extra. With no
 * text it lists the user's favorites; typed text is searched on the server. A pick goes into
 * newServiceHolder and the screen returns RESULT_OK.
 */
public class ActivityAddressSearch extends AppCompatActivity {

    /**
     * Trimmed queries shorter than this show the favorites instead of calling the server: "ab"
     * lists favorites, "abc" searches.
     */
    private static final int MIN_QUERY_LENGTH = 3;

    private GlobalApplicationClass globalApplicationClass;
    private EditText etAddressSearch;
    private ListView lvAddresses;
    /**
     * Always the list the current adapter was built from, so a tapped position indexes the item
     * that row shows.
     */
    private List<AutoCompleteItem> items = new ArrayList<>();
    private boolean pickup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_search);

        globalApplicationClass = (GlobalApplicationClass) getApplication();
        // Any request code other than the pickup code puts the screen in destination mode.
        pickup = getIntent().getIntExtra("requestCode", 0) == getResources().getInteger(R.integer.INTENT_REQUEST_AUTOCOMPLETE_PICKUP);

        etAddressSearch = findViewById(R.id.etAddressSearch);
        lvAddresses = findViewById(R.id.lvAddresses);
        etAddressSearch.setHint(pickup ? R.string.address_search_pickup_hint : R.string.where_you_wanna_go);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Runs after finish so these animations play as the screen closes. No result is
                // set, so the caller sees the default cancelled result.
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        lvAddresses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Pick(items.get(position));
            }
        });

        etAddressSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit, so each keystroke past the minimum length sends its own
                // request.
                Search(s.toString().trim());
            }
        });

        ShowItems(globalApplicationClass.getFavoritesAsAutocomplete());
    }

    /**
     * Short text shows the favorites again. An answer is shown only while its query is still the
     * typed text, so a slow answer never replaces a newer one.
     */
    private void Search(final String query) {
        if (query.length() < MIN_QUERY_LENGTH) {
            ShowItems(globalApplicationClass.getFavoritesAsAutocomplete());
            return;
        }

        Location location = globalApplicationClass.gpsListener.getLastKnownLocation();
        // Without a GPS fix, the search centres on the ride's current pickup coordinates.
        final double lat = location != null ? location.getLatitude() : globalApplicationClass.newServiceHolder.from_lat;
        final double lng = location != null ? location.getLongitude() : globalApplicationClass.newServiceHolder.from_lng;
        // A one-element array lets the second Runnable read what the first stored, because locals
        // captured by anonymous classes must be final.
        final GetAutoCompleteResponse[] result = new GetAutoCompleteResponse[1];

        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                // Needs a signed-in user, since user.id is read here.
                result[0] = globalApplicationClass.api.GetAutoComplete(globalApplicationClass.userResponse.user.id, query, lat, lng);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Example: the user types "Main", then "Main St" before the first answer arrives.
                // The "Main" answer no longer equals the box text and is dropped. A non-ok answer
                // keeps the current list.
                if (result[0].response.equals("ok") && etAddressSearch.getText().toString().trim().equals(query)) {
                    ShowItems(result[0].items);
                }
            }
        }, this);
    }

    private void ShowItems(List<AutoCompleteItem> newItems) {
        items = newItems;
        // Rows gives one string per item in the same order, so adapter positions match items.
        lvAddresses.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, Rows(this, items)));
    }

    /**
     * A favorite shows its type and address, a search result its display name; the map's last
     * destinations list favorites the same way.
     */
    public static List<String> Rows(Context context, List<AutoCompleteItem> items) {
        List<String> rows = new ArrayList<>();
        for (AutoCompleteItem item : items) {
            if (item.type.equals("favorite")) {
                // Example: a favorite with street "Oak", house_no "5" and city "Town" shows as its
                // type label followed by ": Oak 5, Town".
                rows.add(GlobalApplicationClass.GetFavoriteType(context, item.display_name) + ": " + item.street + " " + item.house_no + ", " + item.city);
            } else {
                rows.add(item.display_name);
            }
        }
        return rows;
    }

    /**
     * A pickup replaces the ride's start; a destination becomes the ride's only destination.
     */
    private void Pick(AutoCompleteItem item) {
        NewServiceHolder holder = globalApplicationClass.newServiceHolder;
        if (pickup) {
            holder.from_address = item.street;
            holder.from_house_no = item.house_no;
            holder.from_city = item.city;
            holder.from_lat = item.lat;
            holder.from_lng = item.lng;
        } else {
            // Clearing first means the ride ends up with exactly this one destination, and any
            // earlier stops are dropped.
            holder.destinations.clear();
            holder.destinations.add(new DestinationAddress(item.street, item.house_no, item.city, item.lat, item.lng));
        }
        // The result carries no data; the caller reads the pick from newServiceHolder.
        setResult(RESULT_OK);
        finish();
    }
}
