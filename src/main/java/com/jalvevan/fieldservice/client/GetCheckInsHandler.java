package com.jalvevan.fieldservice.client;

/**
 * Callback carrying the activity of the last check-in as a raw string.
 */
public interface GetCheckInsHandler extends BasicHandler {
    void handleGetCheckInsOk(int action, String lastActivity);
}
