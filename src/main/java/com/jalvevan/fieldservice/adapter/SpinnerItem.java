package com.jalvevan.fieldservice.adapter;

/**
 * Spinner entry: the value it stands for and the label shown.
 */
public class SpinnerItem<T> {
    private final T value;
    private final String label;

    /**
     * Both fields are final, so an item never changes once built.
     */
    public SpinnerItem(T value, String label) {
        this.value = value;
        this.label = label;
    }

    public T getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
