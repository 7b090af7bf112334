package com.welnovo.cammeo.ActivityMapPckg;

import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import com.welnovo.cammeo.ActivityMap;
import com.welnovo.cammeo.R;

/**
 * The label over the pickup marker (the pickup ETA) while the end layout is shown; ActivityMap
 * moves it with the marker when the camera moves.
 */
public class MarkerStartAddress {

    private TextView tvMarker;

    public MarkerStartAddress(ActivityMap map) {
        tvMarker = map.findViewById(R.id.tvMarkerStartAddress);
    }

    public boolean isVisible() {
        return tvMarker.getVisibility() == View.VISIBLE;
    }

    public View getView() {
        return tvMarker;
    }

    public void Show(String text) {
        tvMarker.setText(text);
        tvMarker.setVisibility(View.VISIBLE);
    }

    public void Hide() {
        tvMarker.setVisibility(View.GONE);
    }

    /**
     * Centres the label just above the given screen point.
     */
    public void setPosition(Point point) {
        // The label is centred on x and its bottom edge sits on y. For point (200, 500) and a 100
        // by 40 label it goes to (150, 460). Before layout the size is 0, so its top-left corner
        // lands on the point.
        tvMarker.setX(point.x - tvMarker.getWidth() / 2f);
        tvMarker.setY(point.y - tvMarker.getHeight());
    }
}
