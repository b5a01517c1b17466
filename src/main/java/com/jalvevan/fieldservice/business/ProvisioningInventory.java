/*
 * Read-only device record: seven package-private fields with getters and no setters, so only code
 * in the same package, or reflection, can set them.
 */
package com.jalvevan.fieldservice.business;

/**
 * Device of a provisioning record. address is package-private because DLOObject reads it
 * directly.
 */
public class ProvisioningInventory {
    String address;
    String serial;
    String model;
    String cardId;
    String chipId;
    String family;
    String status;

    public String getAddress() {
        return address;
    }

    public String getSerial() {
        return serial;
    }

    public String getModel() {
        return model;
    }

    public String getCardId() {
        return cardId;
    }

    public String getChipId() {
        return chipId;
    }

    public String getFamily() {
        return family;
    }

    public String getStatus() {
        return status;
    }
}
