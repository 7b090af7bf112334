/*
 * Drives the ride-ordering panel. Show fills the pickup in the application's newServiceHolder from
 * the location and the last car poll when none was picked, hides the start panel, and calls
 * CalculatePrice. CalculatePrice asks the API for prices on a BackgroundWorker, and ShowPrices
 * then fills the address lines, one tile per service type, the address markers and the ETA label.
 * SelectServiceType writes the chosen type and price back into newServiceHolder, and Order sends
 * that holder to the API. On success the panel hides, the holder is cleared and the active-service
 * holder refreshes.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.CalculatePriceServiceType;
import com.welnovo.cammeo.API.Classes.CardItem;
import com.welnovo.cammeo.API.Classes.NewServiceHolder;
import com.welnovo.cammeo.API.Responses.CalculatePriceResponse;
import com.welnovo.cammeo.API.Responses.NewServiceResponse;
import com.welnovo.cammeo.ActivityMap;
import com.welnovo.cammeo.ActivityPaymentMethods;
import com.welnovo.cammeo.ActivityPromotions;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.ServiceTypeItemSelector;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.GlobalApplicationClass;
import com.welnovo.cammeo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The destination panel: the ride's addresses, a priced tile per service type, payment method,
 * voucher and the order button. Every Show prices the ride in newServiceHolder again, since the
 * addresses, payment method and voucher all change the price.
 */
public class MapEndLayout {

    private ActivityMap map;
    private View layoutRoot;
    private TextView tvPickup, tvDestination, tvPaymentMethod, tvVoucher;
    private LinearLayout layoutServiceTypes;
    private Button btnOrder;
    /**
     * The tariff panel that the tiles' info icons open; Hide closes it along with this panel.
     */
    public MapServiceTypeDetails mapServiceTypeDetails;

    /**
     * The tiles of the last ShowPrices, in the order the response listed them; SelectServiceType
     * walks it to mark exactly one as selected.
     */
    private List<ServiceTypeItemSelector> serviceTypeItems = new ArrayList<>();
    /**
     * Written by the worker's background runnable and read by its finishing runnable; the field is
     * how the result crosses between them.
     */
    private CalculatePriceResponse calculatePriceResponse;
    private NewServiceResponse newServiceResponse;

    public MapEndLayout(final ActivityMap map) {
        this.map = map;
        layoutRoot = map.findViewById(R.id.layoutMapDestinationRoot);
        tvPickup = map.findViewById(R.id.tvEndPickup);
        tvDestination = map.findViewById(R.id.tvEndDestination);
        tvPaymentMethod = map.findViewById(R.id.tvEndPaymentMethod);
        tvVoucher = map.findViewById(R.id.tvEndVoucher);
        layoutServiceTypes = map.findViewById(R.id.layoutServiceTypes);
        btnOrder = map.findViewById(R.id.btnOrder);
        mapServiceTypeDetails = new MapServiceTypeDetails(map);

        tvPaymentMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen method comes back to ActivityMap's onActivityResult under this
                // request code.
                map.startActivityForResult(new Intent(map, ActivityPaymentMethods.class).putExtra("select", true), map.getResources().getInteger(R.integer.INTENT_REQUEST_PAYMENT_METHOD));
            }
        });
        tvVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.startActivityForResult(new Intent(map, ActivityPromotions.class), map.getResources().getInteger(R.integer.INTENT_REQUEST_PROMOTIONS));
            }
        });
        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Order();
            }
        });
    }

    /**
     * True from Show until Hide, also while the entry animation keeps the panel invisible.
     */
    public boolean isVisible() {
        return layoutRoot.getVisibility() != View.GONE;
    }

    /**
     * The top of the panel, in the map's screen coordinates.
     */
    public int getLayoutTop() {
        return layoutRoot.getTop();
    }

    public void Show(boolean animate) {
        // The pickup must be in the holder before CalculatePrice, because the price request sends
        // the whole holder.
        SetPickupFromLocation();
        map.mapStartDestination.Hide();
        layoutRoot.setVisibility(View.VISIBLE);
        if (animate) {
            map.globalApplicationClass.AnimateLayoutEntry(GlobalApplicationClass.DIRECTION_BOTTOM_UP,
                    GlobalApplicationClass.ANIM_LENGTH_BOTTOM_UP, layoutRoot, null);
        }
        // The bottom banner stays hidden while this panel is shown.
        map.mapBottomBanner.setBannerVisibility(View.GONE);
        tvVoucher.setText(map.globalApplicationClass.newServiceHolder.voucher);
        SetPaymentMethodText();
        // Runs last so the request sees the pickup, payment method and voucher already in the
        // holder.
        CalculatePrice();
    }

    public void Hide() {
        layoutRoot.setVisibility(View.GONE);
        mapServiceTypeDetails.Close();
        map.markerStartAddress.Hide();
        map.mapObjects.ClearAddressMarkers();
    }

    /**
     * Shows the payment method chosen in newServiceHolder and prices the ride with it.
     */
    public void SetPaymentMethod() {
        SetPaymentMethodText();
        // While the panel is hidden only the text changes; the next Show prices the ride with the
        // new method.
        if (isVisible()) {
            CalculatePrice();
        }
    }

    private void SetPaymentMethodText() {
        NewServiceHolder holder = map.globalApplicationClass.newServiceHolder;
        // Cash is the default label. A card method whose cards_id matches no entry in
        // userResponse.cards also keeps it; for example, cards_id 7 with cards 3 and 5 shows cash.
        tvPaymentMethod.setText(R.string.payment_method_cash);
        if (holder.payment_method.equals(NewServiceHolder.PAYMENT_METHOD_CARD)) {
            for (CardItem card : map.globalApplicationClass.userResponse.cards) {
                if (card.id == holder.cards_id) {
                    tvPaymentMethod.setText(card.card_brand + " " + card.card_masked_pan);
                }
            }
        }
    }

    /**
     * Without a pickup address picked, the ride starts at the current location, in the street the
     * last car poll named, with the house number typed in the start panel.
     */
    private void SetPickupFromLocation() {
        NewServiceHolder holder = map.globalApplicationClass.newServiceHolder;
        // An empty from_address means no pickup was picked. A picked pickup is left untouched, and
        // only the group id below is updated.
        if (holder.from_address.equals("")) {
            Location location = map.globalApplicationClass.gpsListener.getLastKnownLocation();
            // Without a location fix, from_lat and from_lng keep whatever values they held before.
            if (location != null) {
                holder.from_lat = location.getLatitude();
                holder.from_lng = location.getLongitude();
            }
            if (map.getAvailableCarsResponse != null) {
                holder.from_address = map.getAvailableCarsResponse.street;
                holder.from_house_no = map.getAvailableCarsResponse.house_no;
                holder.from_city = map.getAvailableCarsResponse.city;
            }
            // A house number typed in the start panel overrides the one from the car poll.
            String houseNo = map.mapStartDestination.etOrderPickupHouseNo.getText().toString();
            if (!houseNo.equals("")) {
                holder.from_house_no = houseNo;
            }
        }
        // The countries group id is refreshed on every Show, even when the pickup was picked by
        // hand.
        if (map.getAvailableCarsResponse != null && map.getAvailableCarsResponse.currentGroup != null) {
            holder.countries_groups_id = map.getAvailableCarsResponse.currentGroup.countries_groups_id;
        }
    }

    private void CalculatePrice() {
        // Order stays disabled until a successful response selects a tile. Every error branch
        // below leaves it disabled.
        btnOrder.setEnabled(false);
        // The user id is read on the UI thread before the worker starts.
        final String user_id = map.globalApplicationClass.userResponse.user.id;
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                calculatePriceResponse = map.globalApplicationClass.api.CalculatePrice(user_id, map.globalApplicationClass.newServiceHolder);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Each known error code gets its own toast; any other code shows the connection
                // error.
                if (calculatePriceResponse.response.equals("ok")) {
                    ShowPrices(calculatePriceResponse);
                } else if (calculatePriceResponse.response.equals("invalid-voucher")) {
                    new Toast(map, R.string.toast_invalid_voucher, true);
                } else if (calculatePriceResponse.response.equals("group-not-found")) {
                    new Toast(map, R.string.hint_service_not_available, true);
                } else if (calculatePriceResponse.response.equals("no-destination")) {
                    new Toast(map, R.string.toast_no_destination, true);
                } else {
                    new Toast(map, R.string.toast_connection_error, true);
                }
            }
        }, map);
    }

    private void ShowPrices(CalculatePriceResponse prices) {
        // The first address is the pickup and the last is the destination, so a single address
        // fills both lines. An empty list leaves both lines as they were.
        if (prices.addresses.size() > 0) {
            CalculatePriceResponse.Address from = prices.addresses.get(0);
            CalculatePriceResponse.Address to = prices.addresses.get(prices.addresses.size() - 1);
            tvPickup.setText(from.street + " " + from.house_no + ", " + from.city);
            tvDestination.setText(to.street + " " + to.house_no + ", " + to.city);
        }

        // Old tiles are removed first, so repricing replaces them instead of stacking new ones
        // below.
        layoutServiceTypes.removeAllViews();
        serviceTypeItems.clear();
        ServiceTypeItemSelector selected = null;
        for (CalculatePriceServiceType serviceType : prices.serviceTypes) {
            final ServiceTypeItemSelector item = new ServiceTypeItemSelector().Create(map, serviceType);
            item.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectServiceType(item);
                }
            });
            item.imgServiceInfo.setVisibility(serviceType.pricing_details_available ? View.VISIBLE : View.GONE);
            item.imgServiceInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapServiceTypeDetails.Show(item.serviceType);
                }
            });
            layoutServiceTypes.addView(item.getView());
            serviceTypeItems.add(item);
            // The first tile is the default until a tile's id equals the holder's
            // services_types_id. With types 1, 2, 3 and holder id 2, tile 2 is selected; with
            // holder id 9, tile 1 stays selected.
            if (selected == null || serviceType.id == map.globalApplicationClass.newServiceHolder.services_types_id) {
                selected = item;
            }
        }
        // With no service types nothing is selected and Order stays disabled.
        if (selected != null) {
            // Selecting the default also writes its id and price into the holder, so Order sends a
            // priced type even without a tap.
            SelectServiceType(selected);
            btnOrder.setEnabled(true);
        }

        map.mapObjects.ShowAddressMarkers(prices);
        // The ETA from the response replaces the "[min]" placeholder in the pickup_eta string.
        map.markerStartAddress.Show(map.getString(R.string.pickup_eta).replace("[min]", prices.eta));
    }

    /**
     * The chosen type and its price (the discounted one when a discount applies) go into
     * newServiceHolder.
     */
    private void SelectServiceType(ServiceTypeItemSelector selected) {
        NewServiceHolder holder = map.globalApplicationClass.newServiceHolder;
        holder.services_types_id = selected.serviceType.id;
        // With discount_applied, price 10 and price_w_discount 8, the holder gets 8.
        holder.price = selected.serviceType.discount_applied ? selected.serviceType.price_w_discount : selected.serviceType.price;
        for (ServiceTypeItemSelector item : serviceTypeItems) {
            // Tiles are compared by reference, so only the tapped tile ends up selected.
            item.SetSelected(item == selected);
        }
    }

    /**
     * Creates the ride; once it exists the active-service holder shows it.
     */
    private void Order() {
        // The button is disabled during the request so a second tap cannot send a second order. It
        // is re-enabled when any answer arrives.
        btnOrder.setEnabled(false);
        map.dialogLoading.ShowDialog(map);
        final String user_id = map.globalApplicationClass.userResponse.user.id;
        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                newServiceResponse = map.globalApplicationClass.api.NewService(user_id, map.globalApplicationClass.newServiceHolder);
            }
        }, new Runnable() {
            @Override
            public void run() {
                map.dialogLoading.CloseDialog();
                btnOrder.setEnabled(true);

                if (newServiceResponse.response.equals("ok")) {
                    Hide();
                    // The holder is cleared only after a successful order; on errors it keeps the
                    // ride so the user can correct it and retry.
                    map.globalApplicationClass.newServiceHolder.Clear();
                    map.mapActiveServiceHolder.Refresh();
                } else if (newServiceResponse.response.equals("invalid-voucher")) {
                    new Toast(map, R.string.toast_invalid_voucher, true);
                } else if (newServiceResponse.response.equals("invalid-card")) {
                    new Toast(map, R.string.toast_invalid_card, true);
                } else if (newServiceResponse.response.equals("service-active")) {
                    new Toast(map, R.string.toast_service_active, true);
                } else if (newServiceResponse.response.equals("group-not-found")) {
                    new Toast(map, R.string.hint_service_not_available, true);
                } else if (newServiceResponse.response.equals("no-destination")) {
                    new Toast(map, R.string.toast_no_destination, true);
                } else {
                    new Toast(map, R.string.toast_connection_error, true);
                }
            }
        }, map);
    }
}
