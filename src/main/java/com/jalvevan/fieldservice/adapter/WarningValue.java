/*
 * Row showing a message as its value, with an empty label and editing off.
 */
package com.jalvevan.fieldservice.adapter;

public class WarningValue extends TextValue {
    public WarningValue(String message) {
        super("", message, false);
    }
}
