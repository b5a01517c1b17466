/*
 * Callback pair for a work order list request, tagged with the caller's action code.
 */
package com.jalvevan.fieldservice.client;

import com.jalvevan.fieldservice.business.WOList;

public interface WoGetListHandler {

	public void handleGetWoListOk(int action, WOList workOrders);
	public void handleGetWoListError(int action, Exception ex);
	
}
