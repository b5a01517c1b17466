/*
 * Checks each edit in a text field and drops it unless the old text followed by the new characters
 * parses as a number within the range. Returning null keeps the edit, and returning "" discards
 * it.
 */
package com.jalvevan.fieldservice.adapter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Implement validation for numerical range checks
 */
public class InputFilterMinMax implements InputFilter {

    private Double min, max;

    public InputFilterMinMax(Double min, Double max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Double.parseDouble(min);
        this.max = Double.parseDouble(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try
        {
            // For example, with a range of 1 to 100, text "12" and a typed "5" give 125, so the
            // "5" is dropped. Text that does not parse, such as a lone "-", is dropped too.
            Double input = Double.parseDouble(dest.toString() + source.toString());
            if (isInRange(min, max, input))
                return null;
        }
        catch (NumberFormatException nfe) { }
        return "";
    }

    private boolean isInRange(double a, double b, double c) {
        // The bounds may be given in either order; both ends count as in range.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
