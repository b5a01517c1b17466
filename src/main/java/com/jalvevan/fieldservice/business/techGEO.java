/*
 * Snapshot of a technician's position built from an Android Location. Latitude, longitude and
 * altitude are stored as the text of their double values, and measDate as the current wall-clock
 * time in epoch milliseconds at construction. The deprecated constructor reads the technician from
 * the "USERNAME" entry of the private "myPrefs" preferences, with an empty string as default, and
 * throws when no location is given. The other constructor takes the technician as an argument.
 */
package com.jalvevan.fieldservice.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.Date;

@SuppressWarnings("unused")
public class techGEO {
    private String alt;
    private String latitude;
    private String longitude;
    private Long measDate;
    private String technician;

    @Deprecated
    public techGEO(Context context, Location lastLoc) throws Exception {

        if (lastLoc != null) {
            setLatitude(String.valueOf(lastLoc.getLatitude()));
            setLongitude(String.valueOf(lastLoc.getLongitude()));
            setAlt(String.valueOf(lastLoc.getAltitude()));
            SharedPreferences myPrefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
            setTechnician(myPrefs.getString("USERNAME", ""));
            // Stamps the time of construction, not the Location's own fix time.
            setMeasDate(new Date().getTime());
        } else {
            throw new Exception("GEO not available.");
        }

    }

    public techGEO(String technician, Location loc) {

        // No null check here: a null loc throws NullPointerException on the first getter call.
        setLatitude(String.valueOf(loc.getLatitude()));
        setLongitude(String.valueOf(loc.getLongitude()));
        setAlt(String.valueOf(loc.getAltitude()));
        setTechnician(technician);
        setMeasDate((new Date()).getTime());

    }

    public String getAlt() {
        return alt;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    @SuppressWarnings("unused")
    public Long getMeasDate() {
        return measDate;
    }

    public void setMeasDate(Long measDate) {
        this.measDate = measDate;
    }

    public String getTechnician() {
        return technician;
    }

    @SuppressWarnings("unused")
    public void setTechnician(String technician) {
        this.technician = technician;
    }

}
