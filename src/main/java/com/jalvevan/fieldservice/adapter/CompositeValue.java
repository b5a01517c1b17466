/*
 * A read-only TextValue that carries a second label and up to four more values for a row with
 * several fields. The setComponentValue methods write text straight into the displayed row when
 * getView() is non-null. For the first two fields they choose the label view instead of the edit
 * view when the matching label is empty. They change only what is shown; the stored fields keep
 * their constructor values unless the deprecated setters are called.
 */
package com.jalvevan.fieldservice.adapter;

import android.widget.TextView;

import com.jalvevan.fieldservice.R;

public class CompositeValue extends TextValue {

    private String Label2;
    private String Value2;
    private String Value3;
    private String Value4;

    public String getLabel2() {
        // A null or empty second label comes back as "", so setComponentValue2 can call isEmpty
        // without a null check.
        if (Label2 == null || Label2.isEmpty()) {
            return "";
        }
        return Label2;
    }

    public String getValue2() {
        return Value2;
    }

    @Deprecated
    public void setValue2(String value2) {
        Value2 = value2;
    }

    public String getValue3() {
        return Value3;
    }

    @Deprecated
    public void setValue3(String value3) {
        Value3 = value3;
    }

    public String getValue4() {
        return Value4;
    }

    @Deprecated
    public void setValue4(String value4) {
        Value4 = value4;
    }

    @Deprecated
    public void setValue5(String value5) {
        Value5 = value5;
    }

    public String getValue5() {
        return Value5;
    }

    private String Value5;

    /**
     * Every constructor passes editable false to the parent.
     */
    public CompositeValue(String label1, String value1, String label2, String value2) {
        super(label1, value1, false);

        Label2 = label2;
        Value2 = value2;
    }

    public CompositeValue(String label1, String value1, String hint1, String label2, String value2, String value3, String value4) {
        super(label1, value1, hint1, false);
        Label2 = label2;
        Value2 = value2;
        Value3 = value3;
        Value4 = value4;
    }
    public CompositeValue(String label1, String value1, String hint1, String label2, String value2) {
        super(label1, value1, hint1, false);
        Label2 = label2;
        Value2 = value2;
    }

    public void setComponentValue(String value) {
        if(getView() != null) {
            TextView view;
            // With no first label the text goes in the label_text1 slot; otherwise it goes in
            // edit_text1.
            if (getLabel1().isEmpty())
                view = (TextView) getView().findViewById(R.id.label_text1);
            else
                view = (TextView) getView().findViewById(R.id.edit_text1);

            if (view != null) {
                view.setText(value);
            }
        }
    }

    public void setComponentValue2(String value) {
        if(getView() != null) {
            TextView view;
            if (getLabel2().isEmpty())
                view = (TextView) getView().findViewById(R.id.label_text2);
            else
                view = (TextView) getView().findViewById(R.id.edit_text2);

            if (view != null)
                view.setText(value);
        }
    }

    /**
     * The third and fourth values always go to edit_text3 and edit_text4, with no label check.
     */
    public void setComponentValue3(String value) {
        if(getView() != null) {
            TextView view = (TextView) getView().findViewById(R.id.edit_text3);
            if (view != null)
                view.setText(value);
        }
    }

    public void setComponentValue4(String value) {
        if(getView() != null) {
            TextView view = (TextView) getView().findViewById(R.id.edit_text4);
            if (view != null)
                view.setText(value);
        }
    }
}
