package com.jalvevan.fieldservice.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvevan.fieldservice.R;

/* 
 * A ButtonLabelValue is a class that may be used to create and manage a combination of 
 *  a LabelValue and a simple non-editable Button (an onClick Button). 
 *  The action of the button is customized via the passed OnClickListener 
 */
public class ButtonLabelValue extends TextValue {
    private final View.OnClickListener onClickListener;  // The onClick event for the button.
    private final int backgroundResource;

    public ButtonLabelValue(String label, String value, View.OnClickListener onClickListener, int backgroundResource)
    {
        super(label, value, false);
        this.onClickListener = onClickListener;
        this.backgroundResource = backgroundResource;
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        // The view is filled as soon as it is attached, so the label, text and listener are ready
        // without another call.
        updateValuesToView();
    }

    private void updateValuesToView() {
        if (this.getView() != null) {
            // Update the Label Text
            TextView textView = this.getView().findViewById(R.id.edit_text1);
            textView.setText(this.getLabel1());
            // Update the Text on the button
            Button button = this.getView().findViewById(R.id.edit_button);
            button.setText(this.getValue1());
            button.setBackgroundResource(backgroundResource);
            button.setOnClickListener(onClickListener);
        }
    }

    /**
     * Returns the button so callers can change it further, or null while no view is attached.
     */
    public Button setButtonValue(String value){
        Button button;
        if(this.getView() != null) {
            button = this.getView().findViewById(R.id.edit_button);
            button.setText(value);
            return button;
        } else {
            return null;
        }
    }
}
