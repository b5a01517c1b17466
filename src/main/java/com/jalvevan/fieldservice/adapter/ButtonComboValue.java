/*
 * Non-editable TextValue that also carries a button listener, a background resource and a set of
 * choices given as parallel arrays of stored values and shown descriptions. The descriptions feed
 * a spinner, and getSpinnerValue maps the chosen description back to its value. setComponentValue
 * selects a spinner entry from either a value or a description.
 */
package com.jalvevan.fieldservice.adapter;

import android.view.View;
import android.widget.Spinner;

import com.jalvevan.fieldservice.R;

import java.util.HashMap;

public class ButtonComboValue extends TextValue {
    private View.OnClickListener ocl;  // The onClick event for the button.
    private int BackgroundResource;

    private String[] comboValues;
    private String[] comboDescriptions;

    private Spinner spinner;
    private HashMap<String, String> spinnerMap;
    private String[] spinnerArray;

    public ButtonComboValue(String Label, String Value, View.OnClickListener ocl, int BackgroundResource, String[] comboValues, String[] comboDescriptions)
    {
        super(Label, Value, false);
        this.ocl = ocl;
        this.BackgroundResource = BackgroundResource;
        setComboValues(comboValues, comboDescriptions);
    }

    public View.OnClickListener getOcl() {
        return ocl;
    }

    public int getBackgroundResource() {
        return BackgroundResource;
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
     * The arrays must be parallel and non-null, since spinnerArray is sized by values but filled
     * by descriptions. Example: values {"1", "2"} and descriptions {"Low", "High"} give
     * spinnerArray {"Low", "High"} and a map Low→1, High→2. Duplicate descriptions keep the last
     * value.
     */
    private void setComboValues(String[] comboValues, String[] comboDescriptions) {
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
        // Needs setSpinner first; the selected item's text is looked up as a description, so a
        // description missing from the map yields null.
        String selection = spinner.getSelectedItem().toString();
        return spinnerMap.get(selection);
    }

    public String[] getSpinnerArray() { return spinnerArray; }

    @Override
    public void setComponentValue(String value)
    {
        if (this.getView() != null) {
            // This spinner is found in the bound view, not the one given to setSpinner.
            Spinner spinner = this.getView().findViewById(R.id.spinner);
            if ((value != null) && (spinner != null)) {
                int selected = -1;

                // The value could be the int of the key (sent on comboValues) or the description.
                // Let try to get the spinner selected index using both options:

                // If comboValues IS NOT NULL then search for the value as KEY
                if (comboValues != null) {
                    for (int i = 0; i < comboValues.length; i++) {
                        if (comboValues[i].equals(value)) {
                            selected = i;
                            break;
                        }
                    }
                }

                // If the value was not found in the comboValues Array then search it on comboDescriptions
                if ((selected == -1) && (comboDescriptions != null)){
                    for (int i = 0; i < comboDescriptions.length; i++) {
                        if (comboDescriptions[i].equals(value)) {
                            selected = i;
                            break;
                        }
                    }
                }
                // Example: with the arrays above, "2" matches a value and selects index 1, while
                // "High" misses the values and matches the descriptions, also index 1.
                spinner.setSelection(selected);
            }
        }
    }
}
