package com.jalvevan.fieldservice.client;

import com.jalvevan.fieldservice.business.DLOObject;

/**
 * Callback for a maintenance command that did not fail.
 */
public interface MaintenanceHandler extends BasicHandler {
    /**
     * The action code comes first, so one handler can be shared by several commands.
     */
    void handleMaintenanceOk(int action, DLOObject dloObject);
}
