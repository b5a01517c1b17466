/*
 * Immutable row model that is either a separator heading or a title/value pair. The one-argument
 * constructor makes a separator with no value; the others make data rows. A data row's colour is
 * -1 for none, or a colour resource id that SimpleItemAdapter resolves when binding.
 */
package com.jalvevan.fieldservice.adapter;

public class SimpleItem {

    private final String title;
    private final String value;
    /**
     * Either a colour resource id or -1; it is not an ARGB value.
     */
    private final int color;
    private final boolean separator;

    public SimpleItem(String title) {
        this.title = title;
        this.value = null;
        this.color = -1;
        this.separator = true;
    }

    public SimpleItem(String title, String value) {
        this.title = title;
        this.value = value;
        this.color = -1;
        this.separator = false;
    }

    public SimpleItem(String title, String value, int color) {
        this.title = title;
        this.value = value;
        this.color = color;
        this.separator = false;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public int getColor() {
        return color;
    }

    public boolean isSeparator() {
        return separator;
    }

}
