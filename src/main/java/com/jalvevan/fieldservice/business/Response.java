package com.jalvevan.fieldservice.business;

import com.jalvevan.fieldservice.beans.MaintenanceResult;

/**
 * Answer of the DLO commands: the same JSON as MaintenanceResult.
 */
public class Response extends MaintenanceResult {

    public DLOObject getDLOObject() {
        // Returns the same object getDloobject gives; nothing is parsed or checked.
        return getDloobject();
    }
}
