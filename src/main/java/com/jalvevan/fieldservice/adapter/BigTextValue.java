/*
 * A TextValue built from the same label, value and editable flag.
 */
package com.jalvevan.fieldservice.adapter;

public class BigTextValue extends TextValue {
    public BigTextValue(String label, String value, Boolean editable)
    {
        super(label, value, editable);
    }
}
