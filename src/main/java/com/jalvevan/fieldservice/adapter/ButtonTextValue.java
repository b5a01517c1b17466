/*
 * Non-editable TextValue with its own button label, click listener and background resource,
 * created with the barcode flag on. It can also hold parallel value and description arrays for a
 * spinner, mapping a chosen description back to its value. It keeps an externalLabel flag and can
 * enable or disable the button in the bound view.
 */
package com.jalvevan.fieldservice.adapter;

import android.view.View;
import android.widget.Spinner;

import com.jalvevan.fieldservice.R;

import java.util.HashMap;

public class ButtonTextValue extends TextValue {
    private View.OnClickListener ocl;  // The onClick event for the button.
    private int BackgroundResource;

    private String[] comboValues;
    private String[] comboDescriptions;

    private Spinner spinner;
    private HashMap<String, String> spinnerMap;
    private String[] spinnerArray;
    private String ButtonLabel;
    private boolean externalLabel = false;

    public ButtonTextValue(String Label, String Value, String ButtonLabel, View.OnClickListener ocl, int BackgroundResource)
    {
        super(Label, Value, false);
        this.ocl = ocl;
        this.BackgroundResource = BackgroundResource;
        this.ButtonLabel = ButtonLabel;
        // Every instance starts with the barcode flag set.
        this.setBarcode(true);
    }

    public View.OnClickListener getOcl() {
        return ocl;
    }

    public int getBackgroundResource() {
        return BackgroundResource;
    }

    public String getButtonLabel() {
        return ButtonLabel;
    }

    public void setButtonLabel(final String buttonLabel) {
        ButtonLabel = buttonLabel;
    }

    public void setOcl(final View.OnClickListener ocl) {
        this.ocl = ocl;
    }

    public String[] getComboValues() {
        return comboValues;
    }
    public String[] getComboDescriptions() {
        return comboDescriptions;
    }

    /**
     * Arrays must be parallel and non-null. Until this is called, getSpinnerArray returns null and
     * getSpinnerValue has no map to use. Example: values {"A"} and descriptions {"Alpha"} give
     * spinnerArray {"Alpha"} and map Alpha→A.
     */
    public void setComboValues(String[] comboValues, String[] comboDescriptions) {
        this.comboValues = comboValues;
        this.comboDescriptions = comboDescriptions;

        spinnerArray = new String[comboValues.length];
        spinnerMap = new HashMap<>();
        for(int i=0; i<comboDescriptions.length; i++ ) {
            spinnerMap.put(comboDescriptions[i], comboValues[i]);
            spinnerArray[i] = comboDescriptions[i];
        }
    }

    public void setSpinner(Spinner spinner) {
        this.spinner = spinner;
    }

    public String getSpinnerValue() {
        // Needs setSpinner first; an unknown description yields null.
        String selection = spinner.getSelectedItem().toString();
        return spinnerMap.get(selection);
    }

    public String[] getSpinnerArray() { return spinnerArray; }

    public void setExternalLabel(boolean fromExternalProvider){
        this.externalLabel = fromExternalProvider;
    }

    public boolean getExternalLabel(){
        return externalLabel;
    }

    /**
     * Does nothing when no view is bound or the view has no edit_button.
     */
    public void setButtonEnabled (boolean value){
        if (this.getView() != null) {
            View button = this.getView().findViewById(R.id.edit_button);
            if (button  != null) {
                button.setEnabled(value);
            }
        }
    }
}
