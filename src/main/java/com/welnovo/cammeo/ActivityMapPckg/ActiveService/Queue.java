/*
 * Drives the bottom panel shown on the map while a service request waits to be accepted. Show()
 * makes the panel visible, moves the my-location button above it, pads the map, and starts a
 * thread that posts a status-message update to the UI every 5 seconds. Each update reads
 * wrapper.serviceStatusResponse for the ETA and advances message_counter. The arrow image
 * collapses or expands the panel with slide animations, and the cancel button confirms, calls the
 * cancel API in a BackgroundWorker, and on "ok" opens ActivityCancelReason. Hide() sets the panel
 * GONE, which ends the update loop; a later Show() also ends any earlier loop through the shows
 * counter.
 */
package com.welnovo.cammeo.ActivityMapPckg.ActiveService;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.ActivityCancelReason;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogConfirm;
import com.welnovo.cammeo.Dialogs.DialogLoading;
import com.welnovo.cammeo.GlobalApplicationClass;
import com.welnovo.cammeo.R;

public class Queue {
    private MapActiveServiceHolder wrapper;
    private LinearLayout layoutRootServiceAccepting;
    private ImageView imgCloseOpen;
    private Button btnCancelService;
    /**
     * Filled by the first runnable given to BackgroundWorker and read by the second, so the
     * completion step sees the result of the request it follows.
     */
    private SimpleResponse cancelServiceResponse;
    public TextView tvMessage;
    /**
     * Index into the searching_for_vehicle_messages array used by showMessage; Show() resets it to
     * 0 so each showing starts from the first message.
     */
    public  int message_counter = 0;
    /**
     * Generation counter for the message loop: each Show() increments it and its thread keeps the
     * value it got, so only the newest thread passes the show == shows check. It is volatile so
     * the loop thread sees increments made on another thread.
     */
    private volatile int shows = 0;

    /**
     * Looks up every view from holder.map, so the map's layout must already contain these ids; the
     * panel starts GONE until Show() is called.
     */
    public Queue(final MapActiveServiceHolder holder) {
        this.wrapper = holder;
        layoutRootServiceAccepting = holder.map.findViewById(R.id.layoutRootServiceAccepting);
        layoutRootServiceAccepting.setVisibility(View.GONE);

        imgCloseOpen = holder.map.findViewById(R.id.imgServiceAcceptingClose);
        btnCancelService = holder.map.findViewById(R.id.btnAcceptingServiceCancel);
        tvMessage = holder.map.findViewById(R.id.tvServiceAcceptingMessage);
        message_counter = 0;


        btnCancelService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DialogConfirm().ShowDialog(
                        holder.map,
                        holder.map.getString(R.string.dialog_cancel_service_title),
                        holder.map.getString(R.string.dialog_cancel_service_message),
                        new Runnable() {
                            @Override
                            public void run() {
                                // The confirm can arrive after the status was cleared; without a
                                // status or its service there is nothing to cancel, so nothing is
                                // shown or disabled.
                                if (wrapper.serviceStatusResponse == null || wrapper.serviceStatusResponse.service == null) {
                                    return;
                                }

                                // Blocks a second cancel while the request runs; the completion
                                // runnable enables it again whatever the response.
                                btnCancelService.setEnabled(false);
                                // The loading dialog lives on the map and is created on first use,
                                // so a later cancel reuses the same instance.
                                if (holder.map.dialogLoading == null)
                                    holder.map.dialogLoading = new DialogLoading();
                                holder.map.dialogLoading.ShowDialog(holder.map);

                                if (wrapper.serviceStatusResponse != null &&
                                        wrapper.serviceStatusResponse.service != null) {
                                    //send request to cancel service
                                    new BackgroundWorker(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Sends the user id together with the service's
                                            // countries_groups_id and services_id taken from the
                                            // current status response.
                                            cancelServiceResponse = holder.map.globalApplicationClass.api
                                                    .CancelService(wrapper.map.globalApplicationClass.userResponse.user.id,
                                                            wrapper.serviceStatusResponse.service.countries_groups_id,
                                                            wrapper.serviceStatusResponse.service.services_id);
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs for every response, so the loading dialog is
                                            // closed and the button re-enabled even when no toast
                                            // is shown.
                                            holder.map.dialogLoading.CloseDialog();
                                            btnCancelService.setEnabled(true);

                                            // "connection-error" and "invalid-user_id" both show
                                            // the connection-error toast; a response string not
                                            // listed here shows nothing and leaves the screen as
                                            // it was.
                                            if (cancelServiceResponse.response.equals("connection-error")) {
                                                new Toast(wrapper.map, R.string.toast_connection_error, true);
                                            } else if (cancelServiceResponse.response.equals("invalid-user_id")) {
                                                new Toast(wrapper.map, R.string.toast_connection_error, true);
                                            } else if (cancelServiceResponse.response.equals("invalid-services_id")) {
                                                new Toast(wrapper.map, R.string.toast_service_canceled_or_finished, true);
                                            } else if (cancelServiceResponse.response.equals("cannot_cancel_after_timeout")) {
                                                new Toast(wrapper.map, R.string.toast_service_cancel_timeout, true);
                                            } else if (cancelServiceResponse.response.equals("ok")) {
                                                new Toast(wrapper.map, R.string.toast_service_cancel_ok, false);
                                                // The ids are read from
                                                // wrapper.serviceStatusResponse when the response
                                                // arrives, not when the confirm was tapped.
                                                holder.map.startActivity(new Intent(
                                                        holder.map, ActivityCancelReason.class)
                                                        .putExtra("countries_groups_id", wrapper.serviceStatusResponse.service.countries_groups_id)
                                                        .putExtra("services_id", wrapper.serviceStatusResponse.service.services_id)
                                                );
                                            }
                                        }
                                    }, holder.map);
                                }
                            }
                        }, null);

            }
        });

        //Open- Close service canceling layout
        imgCloseOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A visible cancel button means the panel is expanded, so this tap collapses it;
                // otherwise it expands it.
                if (btnCancelService.getVisibility() == View.VISIBLE) {
                    // Collapse slides the panel and the button down; only the panel's end runnable
                    // hides the button, flips the arrow to point up and recomputes the map
                    // padding.
                    AnimateLayoutEntry(GlobalApplicationClass.DIRECTION_UP_BOTTOM, GlobalApplicationClass.ANIM_LENGTH_BOTTOM_UP, layoutRootServiceAccepting, new Runnable() {
                        @Override
                        public void run() {
                            btnCancelService.setVisibility(View.GONE);
                            imgCloseOpen.setImageResource(R.drawable.ic_arrow_top_dark);
                            setMapPadding();
                        }
                    });

                    AnimateLayoutEntry(GlobalApplicationClass.DIRECTION_UP_BOTTOM, GlobalApplicationClass.ANIM_LENGTH_BOTTOM_UP, btnCancelService, null);
                } else {
                    // Expand slides both views up from half their height; when the panel's
                    // animation ends, the button is shown again, the arrow points down and the
                    // padding is redone.
                    AnimateLayoutEntry(GlobalApplicationClass.DIRECTION_BOTTOM_UP, GlobalApplicationClass.ANIM_LENGTH_BOTTOM_UP, layoutRootServiceAccepting, new Runnable() {
                        @Override
                        public void run() {
                            btnCancelService.setVisibility(View.VISIBLE);
                            imgCloseOpen.setImageResource(R.drawable.ic_arrow_bottom_dark);
                            setMapPadding();
                        }
                    });

                    AnimateLayoutEntry(GlobalApplicationClass.DIRECTION_BOTTOM_UP, GlobalApplicationClass.ANIM_LENGTH_BOTTOM_UP, btnCancelService, null);
                }
            }
        });

    }

    /**
     * Offsets are RELATIVE_TO_SELF, so 0.5f means half the view's own height: for a 200 px view,
     * bottom-up starts 100 px lower and ends in place, and up-bottom ends 100 px lower. An
     * animation_type other than the two directions builds nothing, so the view is untouched and
     * animationEndRunnable never runs.
     */
    public void AnimateLayoutEntry(int animation_type, int animation_duration, final View view,
                                    final Runnable animationEndRunnable) {
        TranslateAnimation transition = null;
        //layout entry animation
        if (animation_type == GlobalApplicationClass.DIRECTION_BOTTOM_UP) {
            transition = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f
            );
        }
        //layout out animation
        else if (animation_type == GlobalApplicationClass.DIRECTION_UP_BOTTOM) {
            transition = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f
            );
        }

        if (transition != null) {
            // The view stays INVISIBLE until onAnimationEnd makes it VISIBLE again, and only then
            // does the end runnable run, so a runnable that sets GONE has the last word.
            view.setVisibility(View.INVISIBLE);

            //define animation properties for specific view
            transition.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.VISIBLE);
                    if (animationEndRunnable != null)
                        animationEndRunnable.run();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            transition.setDuration(animation_duration);

            //start it
            view.startAnimation(transition);
        }
    }



    /**
     * Also true while the panel is collapsed, because collapsing keeps the layout VISIBLE and only
     * hides the cancel button.
     */
    public boolean isVisible() {
        return layoutRootServiceAccepting != null && layoutRootServiceAccepting.getVisibility() == View.VISIBLE;
    }

    /**
     * eta replaces every "[min]" in the chosen message, as done by showMessage.
     */
    public void Show(final String eta) {

        message_counter = 0;
        layoutRootServiceAccepting.setVisibility(View.VISIBLE);
        btnCancelService.setVisibility(View.VISIBLE);
        imgCloseOpen.setImageResource(R.drawable.ic_arrow_bottom_dark);

        //readjust my location button position
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                wrapper.map.globalApplicationClass.dpToPx(48),
                wrapper.map.globalApplicationClass.dpToPx(48)
        );
        // Anchors the 48 dp my-location button above the panel at the parent's end edge; the
        // margins passed to setMargins are raw pixels, not dp.
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.layoutRootServiceAccepting);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.setMargins(0, 0, 32, 32);
        wrapper.map.imgMyLocation.setLayoutParams(layoutParams);

        //readjust map padding bottom
        setMapPadding();

        //show message in layout
        showMessage(eta);

        //cycle status messages each 5 sec
        final int show = ++shows;
        // The first post runs at once and shows message 0 again with the latest ETA before
        // advancing, so message 0 stays up for about one full 5-second period.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loop ends after Hide() sets the layout to GONE, once a later Show() has started
                // its own loop, or once the map is destroyed; collapsing the panel keeps the
                // layout VISIBLE, so cycling continues while collapsed.
                while (layoutRootServiceAccepting.getVisibility() == View.VISIBLE && show == shows
                        && !wrapper.map.isDestroyed()) {
                    try {
                        // Views are only changed on the UI thread; this thread just posts work and
                        // sleeps.
                        wrapper.map.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    // With no status response yet, the tick shows nothing new and
                                    // message_counter does not move, so cycling resumes where it
                                    // was once a status arrives.
                                    if (wrapper.serviceStatusResponse != null) {
                                        //display new eta
                                        showMessage(wrapper.serviceStatusResponse.eta);

                                        // Wraps message_counter back to 0 after the last entry, so
                                        // with 4 messages it goes 0,1,2,3,0; showMessage always
                                        // indexes inside the array.
                                        if (message_counter < wrapper.map.getResources().getTextArray(R.array.searching_for_vehicle_messages).length - 1) {
                                            message_counter++;
                                        } else {
                                            message_counter = 0;
                                        }
                                    }
                                } catch (Exception ex) {
                                    Log.e("CammeoAPI", ex.getMessage());
                                }
                            }
                        });

                        //sleep thread
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                        Log.e("CammeoAPI", ex.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * A null eta makes String.replace throw a NullPointerException; inside the loop's posted
     * runnable that is caught and logged, but a direct call from Show() is not guarded.
     */
    private void showMessage(String eta) {
        String message = wrapper.map.getResources().getTextArray(R.array.searching_for_vehicle_messages)[message_counter].toString();
        message = message.replace("[min]", eta);
        tvMessage.setText(message);

    }

    /**
     * The 100 ms delay lets an animation or layout change settle so getHeight() returns the
     * panel's final size. For example, a 300 px panel gives a bottom padding of 316 px. The
     * Handler is bound to the calling thread's looper, so callers must be on the UI thread.
     */
    private void setMapPadding() {
        //readjust map padding bottom
        //NOTE: get height after 100ms for correct result detection after animation/size change finished
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing is padded when the map is not ready yet, and no retry is scheduled.
                if (wrapper.map.googleMap != null) {
                    wrapper.map.googleMap.setPadding(0, 0, 0,
                            layoutRootServiceAccepting.getHeight() + 16);
                }
            }
        }, 100);
    }

    /**
     * The update loop stops at its next visibility check, which can come up to 5 seconds later;
     * the my-location button and the map padding are left unchanged.
     */
    public void Hide() {
        layoutRootServiceAccepting.setVisibility(View.GONE);
    }
}
