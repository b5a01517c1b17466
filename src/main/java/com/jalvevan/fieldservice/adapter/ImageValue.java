package com.jalvevan.fieldservice.adapter;

/**
 * Value that also carries a UUID alongside its text.
 */
public class ImageValue extends TextValue {

    private String uuid;

    public ImageValue(String label1, String value1, String valueUUID, Boolean editable) {
        super(label1, value1, editable);
        setUuid(valueUUID);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
