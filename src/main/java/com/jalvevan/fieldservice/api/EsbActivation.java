package com.jalvevan.fieldservice.api;

/**
 * Local record of the serials of an ESB device change: the replaced one and the one in use.
 */
public class EsbActivation {
    private String id;
    /**
     * Matches EsbTransaction as stored: oldSerial there sits in serialNumber, newSerial in
     * newSerialNumber.
     */
    private String oldSerial;
    private String newSerial;

    /**
     * All fields start null until set.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOldSerial() {
        return oldSerial;
    }

    public void setOldSerial(String oldSerial) {
        this.oldSerial = oldSerial;
    }

    public String getNewSerial() {
        return newSerial;
    }

    public void setNewSerial(String newSerial) {
        this.newSerial = newSerial;
    }
}
