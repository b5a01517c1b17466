/*
 * Stores the boolean as its string form in TextValue, but reads it back from the checkbox in the
 * bound view.
 */
package com.jalvevan.fieldservice.adapter;

import android.widget.CheckBox;

import com.jalvevan.fieldservice.R;

public class BooleanValue extends TextValue {
    public BooleanValue(String label, boolean value, boolean editable)
    {
        super(label, String.valueOf(value), editable);
    }
    public Boolean getValue() {
        // Requires a bound view; returns the on-screen state, not the constructor value.
        return ((CheckBox) this.getView().findViewById(R.id.edit_text1)).isChecked();
    }
    @Override
    public String getValue1() {
        return String.valueOf(this.getValue());
    }
    public void setValue(Boolean value) {
        super.setValue1(String.valueOf(value));
    }
    public String toString(String FalseValue, String TrueValue)
    {
        // For label "Done" and a checked box this gives "Done " followed by TrueValue.
        return(this.getValue() ? this.getLabel1() + " " + TrueValue : this.getLabel1() + " " + FalseValue);
    }
}
