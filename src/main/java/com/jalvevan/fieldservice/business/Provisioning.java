/*
 * Holds one provisioning record with ids, an activation status, a service, an inventory and a
 * nested list of further Provisioning records. Several getters create and store a default on first
 * read: getProvisioning an empty list, getId an empty string and getInventory a new
 * ProvisioningInventory. Callers can therefore add to or fill these without null checks.
 * getServiceId returns the text "undefined" when there is no service or the service has no id.
 */
package com.jalvevan.fieldservice.business;

import java.util.ArrayList;

public class Provisioning {
    /**
     * These fields have package access, so code in the same package can read them directly and see
     * null where the getters would supply a default.
     */
    String id;
    String externalId;
    String activationStatus;
    String accountId;
    String accountPlanId;
    ProvisioningService service;
    ProvisioningInventory inventory;

    public ArrayList<Provisioning> getProvisioning() {
        if (provisioning == null){
            this.provisioning = new ArrayList<>();
        }
        return this.provisioning;
    }

    public void setProvisioning(ArrayList<Provisioning> provisioning) {
        this.provisioning = provisioning;
    }

    /**
     * Child records of the same type, so Provisioning objects can form a tree.
     */
    ArrayList<Provisioning> provisioning;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getId() {
        if (this.id == null){
            this.id = "";
        }
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getActivationStatus() {
        return activationStatus;
    }

    public void setActivationStatus(String activationStatus) {
        this.activationStatus = activationStatus;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountPlanId() {
        return accountPlanId;
    }

    public void setAccountPlanId(String accountPlanId) {
        this.accountPlanId = accountPlanId;
    }

    public ProvisioningService getService() {
        return service;
    }

    public void setService(ProvisioningService service) {
        this.service = service;
    }

    public ProvisioningInventory getInventory() {
        if (inventory == null){
            this.inventory = new ProvisioningInventory();
        }
        return inventory;
    }

    public void setInventory(ProvisioningInventory inventory) {
        this.inventory = inventory;
    }



    public String getServiceId() {
        if (this.getService() != null && this.getService().getId() != null) {
            return this.getService().getId();
        } else {
            return "undefined";
        }
    }
}
