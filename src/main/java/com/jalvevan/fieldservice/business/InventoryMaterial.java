/*
 * Plain mutable bean for one material row: each of its four string fields has a getter and a
 * setter, and no setter checks for null or empty values.
 */
package com.jalvevan.fieldservice.business;

/**
 * Row of the local "materials" table (MATERIALES lookup table).
 */
public class InventoryMaterial {
    private String subcategory;
    private String code;
    private String description;
    private String unit;

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * Unit is stored as plain text; no conversion happens here.
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }
}
