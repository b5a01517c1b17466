/*
 * Holds optical line readings for one ONT as deserialized from JSON keys that contain spaces, such
 * as "OLT Rx Power (RSSI)", and keeps every reading as raw text. The only logic is
 * isOntRxPowerValid. It turns the ONT receive power string into a number and checks it against a
 * fixed window, logging parse failures under TAG.
 */
package com.jalvevan.fieldservice.api;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class OLTMeasures {

    private static final String TAG = "dlo-fs-ftth";
    /**
     * Each annotation must match the incoming JSON key exactly, including spaces, parentheses and
     * capitals.
     */
    @SerializedName("Part Number")
    private String partNumber;
    @SerializedName("Serial Number")
    private String serialNumber;
    @SerializedName("CPE Management IP")
    private String cpeManagementIp;

    @SerializedName("Uptime")
    private String uptime;


    @SerializedName("Software Ver")
    private String softwareVer;
    @SerializedName("OLT Rx Power (RSSI)")
    private String oltRxPower;
    @SerializedName("Fiber Distance")
    private String fiberDistance;
    @SerializedName("ONT Rx Power")
    private String ontRxPower;
    @SerializedName("ONT Tx Power")
    private String ontTxPower;
    @SerializedName("ONT Operational State")
    private String ontOperationalState;

    public OLTMeasures() {
    }

    public String getOntOperationalState() {
        return ontOperationalState;
    }

    public void setOntOperationalState(String ontOperationalState) {
        this.ontOperationalState = ontOperationalState;
    }

    public String getUptime() {
        return uptime;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCpeManagementIp() {
        return cpeManagementIp;
    }

    public void setCpeManagementIp(String cpeManagementIp) {
        this.cpeManagementIp = cpeManagementIp;
    }

    public String getSoftwareVer() {
        return softwareVer;
    }

    public void setSoftwareVer(String softwareVer) {
        this.softwareVer = softwareVer;
    }

    public String getOltRxPower() {
        return oltRxPower;
    }

    public void setOltRxPower(String oltRxPower) {
        this.oltRxPower = oltRxPower;
    }

    public String getFiberDistance() {
        return fiberDistance;
    }

    public void setFiberDistance(String fiberDistance) {
        this.fiberDistance = fiberDistance;
    }

    public String getOntRxPower() {
        return ontRxPower;
    }

    public void setOntRxPower(String ontRxPower) {
        this.ontRxPower = ontRxPower;
    }

    public String getOntTxPower() {
        return ontTxPower;
    }

    public void setOntTxPower(String ontTxPower) {
        this.ontTxPower = ontTxPower;
    }

    /**
     * Returns true only for a reading from -27 to -8 inclusive. Null, empty or unparseable text
     * gives false. For example, "-19.5 dBm" passes, "-7 dBm" and "-30" fail, and "low" is logged
     * and rejected.
     */
    public boolean isOntRxPowerValid() {
        if (ontRxPower != null && !ontRxPower.isEmpty()) {
            try {
                // Units are matched case-insensitively. "dbm" must be stripped before "db", or
                // "-20dBm" would leave "-20m" and fail to parse.
                String raw = ontRxPower.toLowerCase().replace("dbm", "").replace("db", "").trim();
                BigDecimal av = new BigDecimal(raw);

                return av.doubleValue() >= -27 && av.doubleValue() <= -8;
            } catch (Exception e) {
                Log.e(TAG, "error parsing ont rx", e);
            }
        }
        return false;
    }
}
