/*
 * A read-only TextValue with an empty label and an empty value.
 */
package com.jalvevan.fieldservice.adapter;

public class MapValue extends TextValue {
    public MapValue() {
        super("","", false);
    }
}
