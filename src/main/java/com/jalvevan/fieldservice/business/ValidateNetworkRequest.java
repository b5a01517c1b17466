/*
 * Write-only request body: four string setters fill it and there are no getters.
 */
package com.jalvevan.fieldservice.business;

/**
 * Body of the network resource feasibility check (general/NRF).
 */
public class ValidateNetworkRequest {
    private String servingTermID;
    private String city;
    /**
     * Coordinates are held as text, not numbers, so the caller chooses their formatting.
     */
    private String latitude;
    private String longitude;

    public void setServingTermID(String servingTermID) {
        this.servingTermID = servingTermID;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
