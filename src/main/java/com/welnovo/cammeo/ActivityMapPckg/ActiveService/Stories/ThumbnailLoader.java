/*
 * Downloads one image on a background thread started by the constructor, decodes it with
 * BitmapFactory and posts the result to the main looper. The listener set through
 * setOnLoadingFinished receives it there. Any exception during the download gives the listener
 * null instead of a bitmap.
 */
package com.welnovo.cammeo.ActivityMapPckg.ActiveService.Stories;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image on its own thread as soon as it is constructed and hands the Bitmap, or null
 * when the download or decoding fails, to the listener on the UI thread.
 */
public class ThumbnailLoader {

    public interface OnLoadingFinished {
        void onLoadingFinished(Bitmap bitmap);
    }

    private OnLoadingFinished onLoadingFinished;

    public ThumbnailLoader(Context context, final String imageUrl) {
        final Handler uiHandler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(imageUrl);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read only when the posted result runs. So a listener set
                        // on the UI thread right after construction is still called. With none
                        // set, the bitmap is dropped.
                        if (onLoadingFinished != null) {
                            onLoadingFinished.onLoadingFinished(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    public void setOnLoadingFinished(OnLoadingFinished onLoadingFinished) {
        this.onLoadingFinished = onLoadingFinished;
    }

    private static Bitmap download(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            InputStream stream = connection.getInputStream();
            // decodeStream returns null for bytes that are not an image, so the listener cannot
            // tell that case from a failed download.
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            Log.e("Cammeo", "Thumbnail download failed: " + e.getMessage());
            return null;
        } finally {
            // connection is still null when building or opening the URL throws, so there is
            // nothing to disconnect then.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
