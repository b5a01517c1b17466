/*
 * Node in a tree of provisioning records. Each node can carry a ProvisioningInventory, a
 * ProvisioningService, a list of child nodes and a list of GenericAttribute code/value pairs,
 * along with identity, status and error fields. Some getters create empty objects on their first
 * call, so reading can change state, while other helpers test the raw fields so they do not create
 * anything. The status helpers compare activationStatus with plain strings, and hasPendingChildren
 * checks only the direct children.
 */
package com.jalvevan.fieldservice.business;

import java.util.ArrayList;
import java.util.List;

public class DLOObject {

    /**
     * Parent link, set only through setFather; adding a node to a parent's provisioning list does
     * not fill it in.
     */
    private DLOObject father;

    private ProvisioningInventory inventory;
    private ProvisioningService service;
    private ArrayList<DLOObject> provisioning;

    private String oclass;
    private String Id;
    private String externalId;
    private String activationStatus;
    private ArrayList<GenericAttribute> genericAttribute;

    // Error attributes
    private String message;
    private String errorType;
    private String errorCode;

    public DLOObject() {
        super();
    }

    public String getOclass() {
        return oclass;
    }

    public void setOclass(String oclass) {
        this.oclass = oclass;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getActivationStatus() {
        return activationStatus;
    }

    public void setActivationStatus(String activationStatus) {
        this.activationStatus = activationStatus;
    }

    /**
     * Creates and stores an empty inventory on the first call, so after any call getInventoryId
     * and getInventoryModel see a non-null inventory.
     */
    public ProvisioningInventory getInventory() {
        if (inventory == null)
            inventory = new ProvisioningInventory();
        return inventory;
    }

    public void setInventory(ProvisioningInventory inventory) {
        this.inventory = inventory;
    }

    /**
     * Never returns null: a missing list is replaced by a new empty one stored in the field, so
     * callers can add to the returned list directly.
     */
    public ArrayList<GenericAttribute> getGenericAttribute() {
        if (this.genericAttribute == null)
            genericAttribute = new ArrayList<>();

        return this.genericAttribute;
    }

    public void setGenericAttribute(ArrayList<GenericAttribute> genericAttribute) {
        this.genericAttribute = genericAttribute;
    }

    /**
     * Exact match: returns the value of the first attribute whose code equals the given one, or
     * null when none does; calling it creates the list if it is absent.
     */
    public String getGenericAttribute(String code) {
        for (int i = 0; i < getGenericAttribute().size(); i++) {
            if (getGenericAttribute().get(i).getCode().equals(code)) {
                return getGenericAttribute().get(i).getValue();
            }
        }
        return null;
    }

    /**
     * Prefix match, unlike getGenericAttribute(String): collects every attribute whose code starts
     * with the given text, in list order, so "X" matches both "X" and "X1". Returns null rather
     * than an empty list when there are no attributes or no match, and it reads the field
     * directly, so it never creates the list.
     */
    public List<GenericAttribute> getGenericAttributeArray(String code) {
        List<GenericAttribute> genericAttributeArray = null;
        if (this.genericAttribute != null) {
            for (int i = 0; i < this.genericAttribute.size(); i++) {
                if (this.genericAttribute.get(i).getCode().startsWith(code)) {
                    if (genericAttributeArray == null)
                        genericAttributeArray = new ArrayList<>();
                    genericAttributeArray.add(this.genericAttribute.get(i));
                }
            }
        }
        return genericAttributeArray;
    }

    public DLOObject getFather() {
        return father;
    }

    public void setFather(DLOObject father) {
        this.father = father;
    }

    public ProvisioningService getService() {
        return service;
    }

    public void setService(ProvisioningService service) {
        // A null argument is replaced by a new ProvisioningService, so getService is non-null
        // after any call to this setter; before the first call it can still return null.
        if (service == null)
            service = new ProvisioningService();
        this.service = service;
    }

    /**
     * Creates and stores an empty child list when none exists, so children can be appended to the
     * returned list.
     */
    public ArrayList<DLOObject> getProvisioning() {
        if (this.provisioning == null)
            provisioning = new ArrayList<>();

        return provisioning;
    }

    public void setProvisioning(ArrayList<DLOObject> provisioning) {
        this.provisioning = provisioning;
    }

    /**
     * Returns "undefined" rather than null when there is no service or the service id is null.
     */
    public String getServiceId() {
        if (this.getService() != null && this.getService().getId() != null)
            return this.getService().getId();
        else
            return "undefined";
    }

    /**
     * Reads the field instead of getInventory, so it returns null without creating an inventory;
     * otherwise it returns the inventory's address field.
     */
    public String getInventoryId() {
        if (inventory != null)
            return inventory.address;
        return null;
    }

    /**
     * Returns null when the model is missing or is an empty string, so callers need only one null
     * check.
     */
    public String getInventoryModel() {
        String model = null;
        if (inventory != null && inventory.getModel() != null && !inventory.getModel().isEmpty())
            model = inventory.getModel();

        return model;
    }

    /**
     * A non-null status other than NEW, DELETED or ACTIVATING counts as active, including unknown
     * values. A null status is neither active nor pending.
     */
    public boolean isActive() {
        return (activationStatus != null && !"NEW".equals(activationStatus) && !"DELETED".equals(activationStatus) && !"ACTIVATING".equals(activationStatus));
    }

    public boolean isPending() {
        return "NEW".equals(activationStatus);
    }

    /**
     * Looks only one level down, not at grandchildren, and returns false without creating the list
     * when it is null.
     */
    public boolean hasPendingChildren() {
        if (this.provisioning != null)
            for (int i = 0; i < this.provisioning.size(); i++)
                if (this.provisioning.get(i).isPending())
                    return true;
        return false;

    }
}
