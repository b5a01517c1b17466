/*
 * Callback for a task's result: the input plus the output, or the failure.
 */
package com.jalvevan.fieldservice.client;

public interface FSTaskHandler<T, K> {
    void handleOk(int action, K in, T out);

    void handleError(int action, K in, Exception exception);
}
