package com.jalvevan.fieldservice.api;

/**
 * ESB transaction sent to ESB/create and returned, as a JSON string, by create and retrieve. A
 * change carries the replaced device in oldSerialNumber; stored locally, serialNumber then holds
 * the old serial and newSerialNumber the new one.
 */
public class EsbTransaction {
    private String id;
    private String version;
    private String planId;
    private String customParam1;
    private String customParam2;
    private String key;
    private String office;
    private String telephone;
    /**
     * Integer, not int, so the port can be left null.
     */
    private Integer port;
    private String serialNumber;
    private String newSerialNumber;
    /**
     * No getter; isChange is the only thing here that reads it.
     */
    private String oldSerialNumber;
    private String status;

    public void setId(String id) {
        this.id = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public void setCustomParam1(String customParam1) {
        this.customParam1 = customParam1;
    }

    public void setCustomParam2(String customParam2) {
        this.customParam2 = customParam2;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getNewSerialNumber() {
        return newSerialNumber;
    }

    public void setNewSerialNumber(String newSerialNumber) {
        this.newSerialNumber = newSerialNumber;
    }

    public void setOldSerialNumber(String oldSerialNumber) {
        this.oldSerialNumber = oldSerialNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * A device change: it names the serial it replaces.
     */
    public boolean isChange() {
        // Only null is tested, so an empty string still counts as a change.
        return oldSerialNumber != null;
    }

    /**
     * Saved before the ESB answered, so it has no status yet.
     */
    public boolean isNew() {
        // Any status, even an empty string, makes the transaction not new.
        return status == null;
    }

    public boolean isCompleted() {
        // Exact, case-sensitive match; the constant goes first so a null status gives false.
        return "Completed".equals(status);
    }
}
