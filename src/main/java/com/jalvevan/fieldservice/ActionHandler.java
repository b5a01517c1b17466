package com.jalvevan.fieldservice;

import com.jalvevan.fieldservice.business.Response;
import com.jalvevan.fieldservice.client.WOActionTask;

/**
 * Callbacks of a WOActionTask; subtaskId is the id given with the handler.
 */
public interface ActionHandler {
    /**
     * subtaskId is the id the caller gave with the handler, so one handler can tell its tasks
     * apart.
     */
    void onActionOk(WOActionTask task, int subtaskId, Response response);

    void onActionError(int subtaskId, String error);
}
