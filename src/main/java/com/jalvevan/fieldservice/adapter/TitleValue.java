/*
 * Title row; a null or empty label makes it a separator instead.
 */
package com.jalvevan.fieldservice.adapter;

public class TitleValue extends TextValue {
    private boolean Separator;

    public TitleValue(String label1) {
        super(label1, "", false);
        Separator = label1 == null || label1.isEmpty();
    }

    public boolean isSeparator() {
        return Separator;
    }

}
