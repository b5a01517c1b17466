/*
 * Read-only pair with no setters.
 */
package com.jalvevan.fieldservice.business;

/**
 * Code/value pair of a DLO object.
 */
public class GenericAttribute {
    private String code;
    private String value;

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    /**
     * Code A with value 1 prints A=1; a null field prints as null.
     */
    @Override
    public String toString() {
        return code + "=" + value;
    }
}
