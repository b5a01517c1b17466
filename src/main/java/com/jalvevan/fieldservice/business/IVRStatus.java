/*
 * Bean of four String fields read and written by plain accessors; only getVisitStatus adds logic.
 */
package com.jalvevan.fieldservice.business;

public class IVRStatus {
    private String callsMade;
    private String lastAction;
    private String lastOrder;
    private String visitStatus;

    public String getCallsMade() {
        return callsMade;
    }
    public void setCallsMade(String callsMade) {
        this.callsMade = callsMade;
    }
    public String getLastAction() {
        return lastAction;
    }
    public void setLastAction(String lastAction) {
        this.lastAction = lastAction;
    }
    public String getLastOrder() {
        return lastOrder;
    }
    public void setLastOrder(String lastOrder) {
        this.lastOrder = lastOrder;
    }
    /**
     * Returns an empty string instead of null, so IVRTask.getVisitStatus can compare it and hand
     * it back for display without a null check.
     */
    public String getVisitStatus() {
        if (visitStatus == null)
            return "";
        else
            return visitStatus;
    }
    public void setVisitStatus(String visitStatus) {
        this.visitStatus = visitStatus;
    }
}
