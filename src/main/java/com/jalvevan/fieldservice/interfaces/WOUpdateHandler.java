/*
 * Callback for a WO update result: on success it receives the previous WO and the returned WO, and
 * on failure only the response.
 */
package com.jalvevan.fieldservice.interfaces;

import com.jalvevan.fieldservice.business.WO;

public interface WOUpdateHandler {
    void onWoUpdateOkResponse(int id, WO oldWo, WO response);

    void onWoUpdateErrorResponse(int id, WO response);
}
