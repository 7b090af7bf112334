/*
 * Drives the promotional banner image at the bottom of the map screen and places the my-location
 * button around it. LoadBanner fetches the banner data through a BackgroundWorker, loads its image
 * with ThumbnailLoader and shows it once a bitmap arrives. A tap logs the click through the API
 * and opens ActivityWebView with the banner's URL. setBannerVisibility moves imgMyLocation: above
 * the banner when it is shown, to the bottom-end corner when it is gone, and above the destination
 * layout whenever mapEndLayout is visible. getBannerResponse and banner_loaded are shared between
 * loading, clicking and hiding.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welnovo.cammeo.API.Responses.GetBannerResponse;
import com.welnovo.cammeo.ActivityMap;
import com.welnovo.cammeo.ActivityMapPckg.ActiveService.Stories.ThumbnailLoader;
import com.welnovo.cammeo.ActivityWebView;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.R;

public class MapBottomBanner {

    /**
     * Written by the background fetch and read by the click listener. It is set to null when the
     * banner is hidden with GONE, and that disables clicks.
     */
    private GetBannerResponse getBannerResponse;
    /**
     * Becomes true once any fetch returns "ok", even one without a banner, and then blocks further
     * fetches.
     */
    private boolean banner_loaded = false;
    private ActivityMap map;
    private ImageView imgBanner;

    public MapBottomBanner(final ActivityMap map) {
        this.map = map;
        this.imgBanner = map.findViewById(R.id.imgPickupBanner);
        // Starts hidden, so the my-location button sits at the bottom until an image has loaded.
        this.setBannerVisibility(View.GONE);
        this.imgBanner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Acts only when a banner was loaded and the country group is known, because the
                // log call needs countries_groups_id.
                if (getBannerResponse != null && getBannerResponse.response.equals("ok") && getBannerResponse.banner != null
                        && MapBottomBanner.this.map != null && MapBottomBanner.this.map.getAvailableCarsResponse != null && MapBottomBanner.this.map.getAvailableCarsResponse.currentGroup != null) {
                    new BackgroundWorker(new Runnable() {
                        public void run() {
                            MapBottomBanner.this.map.globalApplicationClass.api.LogBannerClick(MapBottomBanner.this.map.globalApplicationClass.userResponse.user.id, getBannerResponse.banner.id, MapBottomBanner.this.map.getAvailableCarsResponse.currentGroup.countries_groups_id);
                        }
                    }, new Runnable() {
                        public void run() {
                            // Passes both titles, the web-content type and the banner's
                            // click_action_url to the web view.
                            MapBottomBanner.this.map.startActivity(new Intent(MapBottomBanner.this.map, ActivityWebView.class).putExtra("title1", getBannerResponse.banner.title1).putExtra("title2", getBannerResponse.banner.title2).putExtra("type", ActivityWebView.TYPE_WEB_CONTENT).putExtra("url", getBannerResponse.banner.click_action_url));
                        }
                    }, map);
                }
            }
        });
    }

    public boolean isVisible() {
        return imgBanner != null && imgBanner.getVisibility() == View.VISIBLE;
    }

    /**
     * Builds a 48dp square layout for the button. setMargins takes raw pixels, so 32 is not
     * converted from dp. A visibility of INVISIBLE matches neither branch and leaves the params
     * without rules.
     */
    public void setMyLocationMargins() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.map.globalApplicationClass.dpToPx(48), this.map.globalApplicationClass.dpToPx(48));
        if (imgBanner.getVisibility() == View.VISIBLE) {
            params.addRule(RelativeLayout.ABOVE, R.id.imgPickupBanner);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.setMargins(0, 0, 32, 0);
        } else if (imgBanner.getVisibility() == View.GONE) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.setMargins(0, 0, 32, 32);
        }
        this.map.imgMyLocation.setLayoutParams(params);
    }

    public void LoadBanner(final int countries_groups_id) {
        // For example, a "connection-error" reply leaves banner_loaded false and a non-ok
        // response, so the next call fetches again. After an "ok" reply, no call fetches again.
        if (!this.banner_loaded && (this.getBannerResponse == null || !this.getBannerResponse.response.equals("ok"))) {
            new BackgroundWorker(new Runnable() {
                public void run() {
                    getBannerResponse = MapBottomBanner.this.map.globalApplicationClass.api.GetBanner(MapBottomBanner.this.map.globalApplicationClass.userResponse.user.id, countries_groups_id);
                }
            }, new Runnable() {
                public void run() {
                    // Any exception here, such as a null getBannerResponse, is swallowed and
                    // leaves the banner as it was.
                    try {
                        MapBottomBanner.this.banner_loaded = getBannerResponse.response.equals("ok");
                        if (getBannerResponse.response.equals("ok") && getBannerResponse.banner != null) {
                            new ThumbnailLoader(MapBottomBanner.this.map, getBannerResponse.banner.banner_url).setOnLoadingFinished(new ThumbnailLoader.OnLoadingFinished() {
                                public void onLoadingFinished(Bitmap bitmap) {
                                    // A failed image load returns a null bitmap and leaves the
                                    // banner hidden.
                                    if (bitmap != null) {
                                        imgBanner.setImageBitmap(bitmap);
                                        setBannerVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            // Returning here skips the hide below, so the banner is not hidden
                            // while its image is still loading.
                            return;
                        }
                        setBannerVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                }
            }, this.map);
        }
    }

    public void setBannerVisibility(int visibility) {
        // Builds a new 48dp layout for imgMyLocation on every call and applies it at the end.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.map.globalApplicationClass.dpToPx(48), this.map.globalApplicationClass.dpToPx(48));
        if (this.imgBanner == null) {
            this.imgBanner = this.map.findViewById(R.id.imgPickupBanner);
        }

        // An open destination layout hides the banner whatever visibility was asked for. The
        // button goes above that layout with a 16px bottom margin, and getBannerResponse is kept.
        if (this.map.mapEndLayout.isVisible()) {
            params.addRule(RelativeLayout.ABOVE, R.id.layoutMapDestinationRoot);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.setMargins(0, 0, 32, 16);
            this.imgBanner.setVisibility(View.GONE);
        } else {
            if (visibility == View.VISIBLE) {
                params.addRule(RelativeLayout.ABOVE, R.id.imgPickupBanner);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.setMargins(0, 0, 32, 0);
            } else if (visibility == View.GONE) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.setMargins(0, 0, 32, 32);
                // Clearing the response makes later taps do nothing until a new response is
                // stored.
                this.getBannerResponse = null;
            }
            this.imgBanner.setVisibility(visibility);
        }
        this.map.imgMyLocation.setLayoutParams(params);
    }
}
