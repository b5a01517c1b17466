/*
 * Spinner-backed form value built on TextValue, working on the spinner with id edit_text1 inside
 * its view. values and onChangeListener apply directly when the view exists; otherwise they park
 * the adapter or listener in fields. Whatever creates the view later must call assignAdapter and
 * assignChangeListener(Spinner), and each of these clears its parked field afterwards.
 * getSpinnerValue and the two setters read the spinner from the view, so they need the view to
 * exist.
 */
package com.jalvevan.fieldservice.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalvevan.fieldservice.R;
import com.jalvevan.fieldservice.interfaces.ObjectConsumer;

import java.lang.reflect.Array;
import java.util.List;

public class SpinnerValue extends TextValue {

    private ArrayAdapter adapter;

    private ObjectConsumer<?> changeListener;

    public SpinnerValue(String label, String text) {
        super(label, text, Boolean.TRUE);
    }

    /**
     * elementClass fixes the runtime element type of the array, so values must all be instances of
     * it or toArray throws ArrayStoreException.
     */
    public <T> SpinnerValue values(Context context, List<?> values, Class<T> elementClass) {
        // Array.newInstance gives the array a runtime element type of elementClass, which is what
        // lets the unchecked cast to T[] hold.
        T [] elements = (T []) Array.newInstance(elementClass, values.size());
        ArrayAdapter<T> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, values.toArray(elements));
        if(super.getView() != null) {
            Spinner spinner = (Spinner) super.getView().findViewById(R.id.edit_text1);
            spinner.setAdapter(adapter);
        } else {
            this.adapter = adapter;
        }
        return this;
    }

    public <T> SpinnerValue onChangeListener(ObjectConsumer<T> listener) {
        if(super.getView() != null) {
            Spinner spinner = (Spinner) super.getView().findViewById(R.id.edit_text1);
            assignChangeListener(spinner, listener);
        } else {
            this.changeListener = listener;
        }
        return this;
    }

    private <T> void assignChangeListener(Spinner spinner, ObjectConsumer<T> listener) {
        if(listener != null) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The selected item is cast to T without a check, so a wrong type only fails
                    // where the listener uses it.
                    listener.accept((T) spinner.getSelectedItem());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // Nothing selected is reported as null.
                    listener.accept(null);
                }
            });
        }
        // Clears the parked listener even when a listener was passed in directly.
        this.changeListener = null;
    }

    public <T> T getSpinnerValue() {
        Spinner spinner = (Spinner) super.getView().findViewById(R.id.edit_text1);
        return (T) spinner.getSelectedItem();
    }

    public ArrayAdapter getAdapter() {
        return this.adapter;
    }

    public void assignAdapter(Spinner spinner) {
        spinner.setAdapter(this.adapter);
        // Parks nothing after this call, so calling it a second time gives the spinner a null
        // adapter.
        this.adapter = null;
    }

    public void setSpinnerValue(String val) {
        Spinner spinner = (Spinner) super.getView().findViewById(R.id.edit_text1);
        // getPosition matches val with equals against the adapter's items, so the items must be
        // equal strings; a value that is not present gives -1.
        int listIndex = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(val);
        spinner.setSelection(listIndex);
    }

    public void setInitialSpinnerValue(String val) {
        Spinner spinner = (Spinner) super.getView().findViewById(R.id.edit_text1);
        int listIndex = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(val);
        // Same lookup, but the selection change is not animated.
        spinner.setSelection(listIndex, false);
    }

    public void assignChangeListener(Spinner spinner) {
        assignChangeListener(spinner, this.changeListener);
    }
}
