/*
 * Callback for reporting a failed action by its numeric code and exception.
 */
package com.jalvevan.fieldservice.client;

public interface BasicHandler {

	void handleError(int action, Exception error);
	
}
