package com.jalvevan.fieldservice.business;

/**
 * Extra field of a service, drawn in fieldOrder. type: 1 text limited to len characters,
 * 2 boolean, 3 big text, 4 combo whose options are the comma-separated rexp, 5 number.
 */
public class DynamicData {
    private String fieldLabel;
    private String fieldValue;
    /**
     * A primitive long, so an absent order reads as 0 and sorts first.
     */
    private long fieldOrder;
    private int type;
    /**
     * An absent length reads as 0.
     */
    private int len;
    private String rexp;

    public String getFieldLabel() {
        return fieldLabel;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public long getFieldOrder() {
        return fieldOrder;
    }

    public int getType() {
        return type;
    }

    public int getLen() {
        return len;
    }

    /**
     * Options are split on commas, so an option cannot itself contain a comma.
     */
    public String getRexp() {
        return rexp;
    }
}
