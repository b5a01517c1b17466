/*
 * A TextValue with a second value, hint and editable flag for a row with two inputs. getValue2 and
 * getHint2 turn null into "" and store it, so getValue2 never returns null. setEditable sets both
 * editable flags, while setEditable2 changes only the second. The decimal and double-line flags
 * are only stored here for callers to read.
 */
package com.jalvevan.fieldservice.adapter;

import android.widget.TextView;

import com.jalvevan.fieldservice.R;

public class DoubleValue extends TextValue {

    private String Value2;
    private String Hint2;
    private Boolean isNumber2;
    private boolean Editable2;
    private boolean isDecimal;

    /**
     * The second field starts with the same editable flag; editable must be non-null because it is
     * unboxed into Editable2.
     */
    public DoubleValue(String label1, String hint1, String value1, String hint2, String value2, Boolean editable) {
        super(label1, value1, editable);
        Editable2 = editable;

        setValue2(value2);
        setHint1(hint1);
        setHint2(hint2);
    }

    @Override
    public void setValue1(String value1) {
        super.setValue1(value1);
    }

    /**
     * Always returns false, whatever isNumber2 holds; getIsNumber2 returns the stored flag, which
     * can be null.
     */
    public boolean IsNumber2(){
        return false;
    }

    public String getValue2() {
        if (Value2 == null)
            Value2 = "";

        return Value2;
    }

    public void setValue2(String value2) {
        Value2 = value2;
    }

    public String getHint2() {
        if (Hint2 == null)
            Hint2 = "";

        return Hint2;
    }

    public void setHint2(String hint2) {
        Hint2 = hint2;
    }

    public Boolean getIsNumber2() {
        return isNumber2;
    }

    public void setIsNumber2(Boolean value) {
        isNumber2 = value;
    }

    private boolean doubleLine;
    public boolean isDoubleLine() {
        return doubleLine;
    }
    public void setDoubleLine(boolean doubleLine) {
        this.doubleLine = doubleLine;
    }

    public void setComponentValue2(String value) {
        if(getView() != null) {
            TextView view;
            view = (TextView) getView().findViewById(R.id.edit_text2);
            if (view != null)
                view.setText(value);
        }
    }

    /**
     * The decimal flag can only be turned on; nothing here turns it off.
     */
    public void setDecimal()
    {
        isDecimal=true;
    }

    public boolean IsDecimal()
    {
        return isDecimal;
    }

    /**
     * True when the second value is empty; isValue2Set returns the opposite.
     */
    public boolean isEmpty2(){
        return getValue2() == null || getValue2().isEmpty();
    }

    @Override
    public void setEditable(Boolean editable) {
        super.setEditable(editable);
        setEditable2(editable);
    }

    public void setEditable2(boolean b) {
        Editable2 = b;
    }

    public boolean isEditable2() {
        return Editable2;
    }

    public boolean isValue2Set() {
        return getValue2() != null && !getValue2().isEmpty();
    }
}
