/*
 * Callback run when a downloaded image is announced by broadcast.
 */
package com.jalvevan.fieldservice.client;

public interface ImageBroadcastHandler {
    void handleImageDownloaded();
}
