/*
 * Immutable pair of flags recording whether an open order and whether an in-transit order were
 * found.
 */
package com.jalvevan.fieldservice.client;

public class ActiveOrderData {

    private final boolean openFound;
    private final boolean inTransitFound;

    public ActiveOrderData(boolean openFound, boolean inTransitFound) {
        this.openFound = openFound;
        this.inTransitFound = inTransitFound;
    }

    public boolean isInTransitFound() {
        return inTransitFound;
    }

    public boolean isOpenFound() {
        return openFound;
    }

}
