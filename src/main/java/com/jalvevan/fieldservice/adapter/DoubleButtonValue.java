/*
 * A read-only TextValue with a second value and a click listener that callers store and read back
 * through setOcl and getOcl.
 */
package com.jalvevan.fieldservice.adapter;

import android.view.View;
import android.widget.TextView;

import com.jalvevan.fieldservice.R;

public class DoubleButtonValue extends TextValue {

    private String Value2;
    private View.OnClickListener ocl;

    public DoubleButtonValue(String label1, String value1, String value2, View.OnClickListener ocl) {
        super(label1, value1, false);
        Value2 = value2;
        this.ocl = ocl;
    }

    public View.OnClickListener getOcl() {
        return ocl;
    }

    public void setOcl(View.OnClickListener ocl) {
        this.ocl = ocl;
    }


    /**
     * A null or empty value is replaced, and the replacement is stored: "0" when the inherited
     * isNumber flag is set, "" otherwise. The first call can therefore change Value2.
     */
    public String getValue2() {
        if (Value2 == null || Value2.isEmpty()) {
            if (isNumber)
                Value2 = "0";
            else
                Value2 = "";
        }
        return Value2;
    }

    public void setValue2(String value2) {
        Value2 = value2;
    }

    /**
     * Writes only into edit_text2 of the displayed row; Value2 is not changed.
     */
    public void setComponentValue2(String value) {
        if(getView() != null) {
            TextView view;
            view = (TextView) getView().findViewById(R.id.edit_text2);
            if (view != null)
                view.setText(value);
        }
    }


}
