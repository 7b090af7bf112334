/*
 * Wires the start panel. Tapping the pickup or destination field opens ActivityAddressSearch with
 * the matching request code. Tapping a favorite replaces the ride's destinations with that address
 * and opens the end layout. showFavorites sets the favorites list and the ListView rows together,
 * which the tap handler relies on when it indexes by position. etOrderPickupHouseNo is public
 * because MapEndLayout reads the typed house number from it.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.welnovo.cammeo.API.Classes.AutoCompleteItem;
import com.welnovo.cammeo.API.Classes.DestinationAddress;
import com.welnovo.cammeo.ActivityAddressSearch;
import com.welnovo.cammeo.ActivityMap;
import com.welnovo.cammeo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The start panel: pickup field with its house number, the last destinations (the user's
 * favorites), and the warning shown while there is no location. A tapped favorite becomes the
 * ride's destination and opens the end layout.
 */
public class MapStartDestination {

    private ActivityMap map;
    private View layoutRoot;
    private View tvNoGPSWarning;
    public EditText etPickup;
    public EditText etOrderPickupHouseNo;
    public View layoutLastDestinations;
    public ListView lvLastDestinations;

    /**
     * Starts empty; taps index into it by row position, so it must be replaced together with the
     * adapter.
     */
    private List<AutoCompleteItem> favorites = new ArrayList<>();

    public MapStartDestination(final ActivityMap map) {
        this.map = map;
        layoutRoot = map.findViewById(R.id.layoutMapStartRoot);
        tvNoGPSWarning = map.findViewById(R.id.tvNoGPSWarning);
        etPickup = map.findViewById(R.id.etPickup);
        etOrderPickupHouseNo = map.findViewById(R.id.etOrderPickupHouseNo);
        layoutLastDestinations = map.findViewById(R.id.layoutLastDestinations);
        lvLastDestinations = map.findViewById(R.id.lvLastDestinations);

        lvLastDestinations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AutoCompleteItem favorite = favorites.get(position);
                // Clearing first makes the favorite the only destination, instead of a stop
                // appended to earlier ones.
                map.globalApplicationClass.newServiceHolder.destinations.clear();
                map.globalApplicationClass.newServiceHolder.destinations.add(new DestinationAddress(
                        favorite.street, favorite.house_no, favorite.city, favorite.lat, favorite.lng));
                // Old markers and route are removed before the end layout prices the new
                // destination.
                map.mapObjects.ClearAddressMarkers();
                map.mapEndLayout.Show(true);
            }
        });

        etPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resource id is passed, not the code; StartAddressSearch resolves it to the
                // integer.
                StartAddressSearch(R.integer.INTENT_REQUEST_AUTOCOMPLETE_PICKUP);
            }
        });
        map.findViewById(R.id.etDestination).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartAddressSearch(R.integer.INTENT_REQUEST_AUTOCOMPLETE_DESTINATION);
            }
        });
    }

    /**
     * The search is told its request code, which says whether it picks the pickup or the
     * destination; the map acts on its result.
     */
    private void StartAddressSearch(int requestCodeResource) {
        int requestCode = map.getResources().getInteger(requestCodeResource);
        // The same code goes in as the extra and as the request code. The search knows which field
        // it fills, and ActivityMap's onActivityResult receives the same value.
        map.startActivityForResult(new Intent(map, ActivityAddressSearch.class).putExtra("requestCode", requestCode), requestCode);
    }

    public boolean isVisible() {
        return layoutRoot.getVisibility() == View.VISIBLE;
    }

    public void Show() {
        layoutRoot.setVisibility(View.VISIBLE);
    }

    public void Hide() {
        layoutRoot.setVisibility(View.GONE);
    }

    public void ShowNoGPSWarning() {
        tvNoGPSWarning.setVisibility(View.VISIBLE);
    }

    public void HideNoGPSWarning() {
        tvNoGPSWarning.setVisibility(View.GONE);
    }

    /**
     * Lists the user's favorites by their type and address.
     */
    public void showFavorites() {
        favorites = map.globalApplicationClass.getFavoritesAsAutocomplete();
        // The rows come from ActivityAddressSearch.Rows, which is given the same list that the tap
        // handler indexes.
        lvLastDestinations.setAdapter(new ArrayAdapter<>(map, android.R.layout.simple_list_item_1, ActivityAddressSearch.Rows(map, favorites)));
    }
}
