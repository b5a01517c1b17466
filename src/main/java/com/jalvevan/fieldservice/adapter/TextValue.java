/*
 * Models one list row: a label, a value, a hint and display flags such as number, barcode, email,
 * colour and delete. Once setView binds an inflated row view, setLabel1, setEnabled,
 * setComponentValue, getComponentValue and setComponentColor find widgets by id in that view. With
 * no view bound they do nothing, and getComponentValue returns null. The stored value and the
 * widget text are kept apart: setValue1 never touches the view, and setComponentValue never
 * changes the stored value.
 */
package com.jalvevan.fieldservice.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvevan.fieldservice.R;

public class TextValue {

    private String Id;
    private String Label1;
    private String Value1;
    Boolean isNumber = false;
    private Boolean Editable;
    private String Hint1;
    /**
     * The bound row view. It is null until setView is called, and each method that touches widgets
     * checks it first.
     */
    private View view;
    private boolean Barcode;
    private Object linkedObject;
    private Object linkedObject2;
    private View.OnClickListener onDeleteClickListener;
    private boolean email;

    private int Length = 0;
    private int color = Color.WHITE;
    private boolean isReadOnly = false;
    private int startVisibility = View.VISIBLE;
    private boolean startHidden;

    /**
     * Id starts as an empty string here and in the hint constructor, so getId does not return null
     * for rows built this way.
     */
    public TextValue(String Label1, String value1, Boolean editable) {
        Id = "";
        this.Label1 = Label1;
        Value1 = value1;
        Editable = editable;
    }

    public TextValue(String Label1, String value1, Boolean editable, String Hint) {
        Id = "";
        this.Label1 = Label1;
        Hint1 = Hint;
        Value1 = value1;
        Editable = editable;
    }

    public TextValue(String id, String Label1, String value1, Boolean editable) {
        Id = id;
        this.Label1 = Label1;
        Value1 = value1;
        Editable = editable;
    }

    public String getLabel1() {
        // A null label reads as "", so callers can set widget text without a null check.
        return Label1 == null ? "" : Label1;
    }

    public void setLabel1(String label1) {
        this.Label1 = label1;
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.label_text1)).setText(getLabel1());
        }
    }

    /**
     * Normalises and writes back: a null or empty value becomes "0" for number rows and ""
     * otherwise, so getPureValue1 returns the normalised text after this call. Example: with
     * isNumber true and Value1 null, this returns "0" and Value1 is left as "0".
     */
    public String getValue1() {
        if (Value1 == null || Value1.isEmpty())
            if (isNumber) Value1 = "0";
            else Value1 = "";
        return Value1;
    }

    public String getPureValue1() {
        // Raw stored value, which may still be null or empty if getValue1 has not run.
        return Value1;
    }

    public void setValue1(String value1) {
        Value1 = value1;
    }

    public Boolean isEditable() {
        return Editable;
    }

    public void setEditable(Boolean editable) {
        Editable = editable;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public Boolean IsInteger() {
        return isNumber;
    }

    public void setIsNumber(Boolean isNumber) {
        this.isNumber = isNumber;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public String getHint1() {
        // A null hint is replaced by "" and kept.
        if (Hint1 == null) Hint1 = "";
        return Hint1;
    }

    public void setHint1(String hint1) {
        Hint1 = hint1;
    }

    public int getLength() {
        return Length;
    }

    public void setLength(int length) {
        Length = length;
    }

    public boolean isBarcode() {
        return Barcode;
    }

    public void setBarcode(boolean barcode) {
        Barcode = barcode;
    }

    /**
     * Enables or disables each input the row layout may hold: edit_text1 to edit_text5, button1,
     * edit_button and the root view. Ids missing from the layout give null and are skipped.
     */
    public void setEnabled(boolean enabled) {
        if (getView() != null) {
            TextView editText = ((TextView) getView().findViewById(R.id.edit_text1));
            if (editText != null)
                editText.setEnabled(enabled);
            editText = ((TextView) getView().findViewById(R.id.edit_text2));
            if (editText != null)
                editText.setEnabled(enabled);
            editText = ((TextView) getView().findViewById(R.id.edit_text3));
            if (editText != null)
                editText.setEnabled(enabled);
            editText = ((TextView) getView().findViewById(R.id.edit_text4));
            if (editText != null)
                editText.setEnabled(enabled);
            editText = ((TextView) getView().findViewById(R.id.edit_text5));
            if (editText != null)
                editText.setEnabled(enabled);

            ImageButton button = getView().findViewById(R.id.button1);
            if (button != null)
                button.setEnabled(enabled);

            View editButton = getView().findViewById(R.id.edit_button);
            if (editButton != null)
                editButton.setEnabled(enabled);

            getView().setEnabled(enabled);
        }
    }

    /**
     * Writes only edit_text1, and only when it is a TextView.
     */
    public void setComponentValue(String value) {
        if (getView() != null) {
            View view = (getView().findViewById(R.id.edit_text1));
            if (view instanceof TextView)
                ((TextView) view).setText(value);
        }
    }

    public String getComponentValue() {
        if (getView() != null) {
            View view = (getView().findViewById(R.id.edit_text1));
            if (view instanceof TextView)
                return "" + ((TextView) view).getText();
        }
        return null;
    }

    public boolean isEmpty() {
        // getValue1 never returns null and turns an empty number value into "0", so this is never
        // true for number rows. For other rows it is true when the value is null or empty.
        return getValue1() == null || getValue1().isEmpty();
    }

    public void setLinkedObject(Object linkedObject) {
        this.linkedObject = linkedObject;
    }

    public Object getLinkedObject() {
        return linkedObject;
    }

    public void setLinkedObject2(Object linkedObject) {
        this.linkedObject2 = linkedObject;
    }

    public Object getLinkedObject2() {
        return linkedObject2;
    }

    public boolean isDelete() {
        // A row counts as deletable once a delete listener is set.
        return onDeleteClickListener != null;
    }

    public View.OnClickListener getOnDeleteClickListener() {
        return onDeleteClickListener;
    }

    public void setOnDeleteClickListener(View.OnClickListener onDeleteClickListener) {
        this.onDeleteClickListener = onDeleteClickListener;
    }

    /**
     * Returns this so calls can be chained, as setReadOnly and asEmail also do.
     */
    public TextValue setColor(int color) {
        this.color = color;
        return this;
    }

    public int getColor() {
        return color;
    }

    public TextValue setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
        return this;
    }

    public int getStartVisibility() {
        return startVisibility;
    }

    public void setStartHidden() {
        startHidden = true;
    }

    public boolean isStartHidden() {
        return startHidden;
    }

    /**
     * Sets the text colour of edit_text1 only; the color field read by getColor is left unchanged.
     */
    public void setComponentColor(int color) {
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.edit_text1)).setTextColor(color);
        }

    }

    public TextValue asEmail() {
        email = true;
        return this;
    }

    public boolean isEmail() {
        return email;
    }
}
