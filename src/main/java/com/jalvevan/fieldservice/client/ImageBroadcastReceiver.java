/*
 * Forwards image-download broadcasts to the handler given at construction, without passing on
 * which image arrived.
 */
package com.jalvevan.fieldservice.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ImageBroadcastReceiver extends BroadcastReceiver {

    private final static String TAG = "dlo-fs-image";

    private final ImageBroadcastHandler handler;

    public ImageBroadcastReceiver(ImageBroadcastHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String imageUiidReceived = intent.getStringExtra("uuid");
        Log.i(TAG, "onReceive: BroadcastReceived");
        // Intents without a "uuid" extra are ignored, and the value itself is only logged.
        if (imageUiidReceived != null) {
            Log.i(TAG, "onReceive: BroadcastReceived extra = " + imageUiidReceived);
            handler.handleImageDownloaded();
        }
    }
}
