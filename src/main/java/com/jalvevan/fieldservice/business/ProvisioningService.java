package com.jalvevan.fieldservice.business;

/**
 * Service of a provisioning record; its id is the service kind, such as "CM", "STB" or "MTA".
 */
public class ProvisioningService {
    String id;

    /**
     * Compare the id with equals; the kinds are plain text.
     */
    public String getId() {
        return id;
    }
}
