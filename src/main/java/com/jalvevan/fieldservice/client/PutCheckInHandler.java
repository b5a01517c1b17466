package com.jalvevan.fieldservice.client;

import com.jalvevan.fieldservice.api.CheckIn;

/**
 * Callback for a check-in the server accepted.
 */
public interface PutCheckInHandler extends BasicHandler {
    /**
     * Only check-ins the server accepted reach this method.
     */
    void handlePutCheckInOk(int action, CheckIn checkIn);
}
