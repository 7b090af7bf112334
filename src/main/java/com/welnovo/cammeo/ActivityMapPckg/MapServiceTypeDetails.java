/*
 * Shows one service type's name and tariff in its own panel, and hides it from its close button or
 * when MapEndLayout hides. Only the exact VISIBLE state counts as visible.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.view.View;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.CalculatePriceServiceType;
import com.welnovo.cammeo.ActivityMap;
import com.welnovo.cammeo.R;

/**
 * The tariff of one service type, opened from its tile's details icon.
 */
public class MapServiceTypeDetails {

    private ActivityMap map;
    private View layoutRoot;
    private TextView tvName, tvPrices;

    public MapServiceTypeDetails(ActivityMap map) {
        this.map = map;
        layoutRoot = map.findViewById(R.id.layoutServiceTypeDetails);
        tvName = map.findViewById(R.id.tvServiceTypeDetailsName);
        tvPrices = map.findViewById(R.id.tvServiceTypeDetailsPrices);

        map.findViewById(R.id.btnServiceTypeDetailsClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Close();
            }
        });
    }

    public boolean isVisible() {
        return layoutRoot.getVisibility() == View.VISIBLE;
    }

    public void Show(CalculatePriceServiceType serviceType) {
        tvName.setText(serviceType.name);
        // The tariff arguments go into the service_type_tariff string in this order: start price,
        // price per km, price per minute, minimum price and currency. The numbers are turned into
        // text with String.valueOf.
        tvPrices.setText(map.getString(R.string.service_type_tariff, String.valueOf(serviceType.price_start),
                String.valueOf(serviceType.price_per_km), String.valueOf(serviceType.price_per_minute),
                String.valueOf(serviceType.price_min), serviceType.currency));
        layoutRoot.setVisibility(View.VISIBLE);
    }

    public void Close() {
        // Closing has no animation, and closing a panel that is already gone changes nothing.
        layoutRoot.setVisibility(View.GONE);
    }
}
