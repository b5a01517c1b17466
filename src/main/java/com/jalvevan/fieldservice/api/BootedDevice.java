package com.jalvevan.fieldservice.api;

/**
 * Device booted by a customer; hsn is matched against the device id.
 */
public class BootedDevice {
    /**
     * No setters: these fields are only read, and startDate stays unparsed text.
     */
    private String hsn;
    private String tsn;
    private String startDate;
    private String status;

    public String getHsn() {
        return hsn;
    }

    public String getTsn() {
        return tsn;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStatus() {
        return status;
    }
}
