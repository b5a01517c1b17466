package com.jalvevan.fieldservice.client;

/**
 * Callback carrying check-ins as a raw string.
 */
public interface GetCheckInsHandler extends BasicHandler {
    void handleGetCheckInsOk(int action, String checkins);
}
