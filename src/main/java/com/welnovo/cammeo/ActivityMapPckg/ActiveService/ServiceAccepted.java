package com.welnovo.cammeo.ActivityMapPckg.ActiveService;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.Service;
import com.welnovo.cammeo.GlobalApplicationClass;
import com.welnovo.cammeo.R;

/**
 * The panel of a ride a driver has taken: driver, car and ETA. It first opens at full height; back
 * shrinks it to its normal height at the bottom of the map.
 */
public class ServiceAccepted {

    /** Bottom margin of the panel when it is shown in full, resting on the bottom edge. */
    public static final int LAYOUT_MARGIN_FULL = 0;

    private MapActiveServiceHolder wrapper;
    private View layoutRoot;
    private TextView tvDriver, tvCar, tvEta;
    private boolean fullHeight = false;

    public ServiceAccepted(final MapActiveServiceHolder holder) {
        this.wrapper = holder;
        layoutRoot = holder.map.findViewById(R.id.layoutRootServiceAccepted);
        tvDriver = holder.map.findViewById(R.id.tvServiceAcceptedDriver);
        tvCar = holder.map.findViewById(R.id.tvServiceAcceptedCar);
        tvEta = holder.map.findViewById(R.id.tvServiceAcceptedEta);

        holder.map.findViewById(R.id.btnServiceAcceptedDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Details open only while a ride is known. Before the first poll, or after the
                // ride ends, the button does nothing.
                if (wrapper.serviceStatusResponse != null && wrapper.serviceStatusResponse.service != null) {
                    wrapper.map.mapServiceDetails.Show(wrapper.serviceStatusResponse.service);
                }
            }
        });
    }

    /**
     * True from Show until Hide, also while the entry animation keeps the panel invisible.
     */
    public boolean isVisible() {
        return layoutRoot.getVisibility() != View.GONE;
    }

    public boolean isFullHeight() {
        return fullHeight;
    }

    public void SetService(Service service, String eta) {
        tvDriver.setText(service.worker);
        // car_model "Golf" with car_number 123 shows "Golf (123)". A missing number shows as 0.
        tvCar.setText(service.car_model + " (" + service.car_number + ")");
        // The "[min]" placeholder becomes eta; for example, "5" gives the text with 5 in its
        // place.
        tvEta.setText(wrapper.map.getString(R.string.driver_arrives_in).replace("[min]", eta));
    }

    /**
     * Shows the panel at its normal height with the given bottom margin, sliding in with animate.
     */
    public void Show(int margin, boolean animate) {
        // Layout and visibility are set before the animation starts from them.
        SetHeight(ViewGroup.LayoutParams.WRAP_CONTENT, margin);
        fullHeight = false;
        if (animate) {
            wrapper.map.globalApplicationClass.AnimateLayoutEntry(GlobalApplicationClass.DIRECTION_BOTTOM_UP,
                    GlobalApplicationClass.ANIM_LENGTH_BOTTOM_UP, layoutRoot, null);
        }
    }

    /**
     * Shows the panel over the whole map, as it opens when a driver takes the ride.
     */
    public void ShowFullHeight() {
        // The panel fills the map and rests on its bottom edge. isFullHeight reports true until
        // Show or Hide.
        SetHeight(ViewGroup.LayoutParams.MATCH_PARENT, LAYOUT_MARGIN_FULL);
        fullHeight = true;
    }

    private void SetHeight(int height, int margin) {
        // The cast requires the panel's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutRoot.getLayoutParams();
        params.height = height;
        params.bottomMargin = margin;
        layoutRoot.setLayoutParams(params);
        // Visible from here on, which is what isVisible reports, even before any animation runs.
        layoutRoot.setVisibility(View.VISIBLE);
    }

    public void Hide() {
        // Once hidden, isFullHeight reports false, so the next ShowFullHeight starts fresh.
        fullHeight = false;
        layoutRoot.setVisibility(View.GONE);
    }
}
