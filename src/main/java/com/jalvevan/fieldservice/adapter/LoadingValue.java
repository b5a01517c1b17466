/*
 * A read-only TextValue with only a label and an empty value.
 */
package com.jalvevan.fieldservice.adapter;

public class LoadingValue extends TextValue {

    public LoadingValue(String label) {
        super(label, "", false);
    }
}
