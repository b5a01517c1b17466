/*
 * A TextValue backed by a drop-down. It keeps display strings (Values), an optional parallel list
 * of IDs (IdValues), an index Position into them and an ArrayAdapter for a Spinner. setValues
 * fills or refills the adapter and finds the current value in it, and setValue1 moves Position to
 * the matching display string. When the value is editable, getValue1 returns the ID or display
 * string at Position; otherwise it returns the stored text. Original is true only right after
 * construction, because any later setValue1 clears it.
 */
package com.jalvevan.fieldservice.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalvevan.fieldservice.R;

import java.util.ArrayList;
import java.util.List;

public class ComboValue extends TextValue {
    private AdapterView.OnItemSelectedListener onItemSelectedListener = null;
    ArrayAdapter<String> dataAdapter = null;
    private String[] Values;
    private String[] IdValues;

    public int getPosition() {
        return Position;
    }

    /**
     * -1 means nothing is selected; setValues with a non-null array resets it to at least 0.
     */
    private int Position = -1;
    private final Context context;
    Boolean Original;
    public Boolean isOriginal() {
        return Original;
    }
    /**
     * setValues runs before setValue1 so that setValue1 has Values to search. Original is set last
     * because setValue1 clears it.
     */
    public ComboValue(Context context, String label1, String value1, String[] values, String[] idValues, AdapterView.OnItemSelectedListener onItemSelectListener, Boolean editable) {
        super(label1, value1, editable);
        this.context = context;
        setValues(values, idValues);
        setOnItemSelectedListener(onItemSelectListener);
        this.setValue1(value1);
        Original = true;
    }

    public String[] getValues(){
        return Values;
    }

    public void setValues(String[] values, String[] idValues){
        this.Values = values;
        this.IdValues = idValues;
        if(values != null){
            if(dataAdapter == null){
                List<String> liststr = new ArrayList<String>();

                // The default is the first entry, and a later match overrides it; with duplicate
                // strings the last match wins. For example, Values {"A","B"} with value "B" gives
                // Position 1.
                Position = 0;
                for (int j = 0; j < Values.length; ++j) {
                    liststr.add(Values[j]);
                    if (Values[j].equals(super.getValue1()))
                        Position = j;
                }

                dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, liststr);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            } else {
                // The existing adapter is refilled rather than replaced, so a spinner already
                // bound to it shows the new entries.
                dataAdapter.clear();
                Position = 0;
                for (int j = 0; j < Values.length; ++j) {
                    dataAdapter.add(Values[j]);
                    if (Values[j]!=null && super.getValue1() != null && Values[j].equals(super.getValue1()))
                        Position = j;
                }

                if (Position>=0)
                {
                    // Pushes the new selection to the row's spinner, but only if the row's view
                    // exists.
                    View view = getView();
                    if(view!=null)
                    {
                        Spinner spinner = (Spinner) view.findViewById(R.id.edit_text1);

                        if (spinner!=null)
                        {
                            spinner.setSelection(Position);
                        }
                    }
                }

                dataAdapter.notifyDataSetChanged();
            }
        }
    }

    public AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
        return onItemSelectedListener;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public ArrayAdapter<String> getDataAdapter(){
        return dataAdapter;
    }

    @Override    public String getValue1(){
        // When editable: Position -1 gives "", missing IdValues gives the display string, and a
        // Position past the end of IdValues gives null. For example, Values {"Low","High"},
        // IdValues {"1","2"} and Position 1 give "2".
        if(!isEditable()) {
            return super.getValue1();
        } else {
            if (Position == -1) {
                return "";
            } else {
                if ((IdValues == null)) {
                    return Values[Position];
                }
                if (Position >= IdValues.length) {
                    return null;
                }
                return IdValues[Position];
            }
        }
    }


    public void setValue1(String value)
    {
        super.setValue1(value);
        Original = false;

        // Only editable combos with values move Position; a value with no match leaves Position
        // where it was.
        if (isEditable() && Values!=null) {
            for (int j = 0; j < Values.length; ++j) {

                if (Values[j].equals(value)) {
                    Position = j;
                    return;
                }
            }
        }
    }
    /**
     * Returns the display string at Position whether or not the combo is editable.
     */
    public String getDescription(){
        if(Position==-1)
            return "";

        return Values[Position];
    }


    public void setComponentValue(String value) {
        if(getView() != null){
            Spinner spinner = (Spinner) getView().findViewById(R.id.edit_text1);
            if(spinner != null){
                // Looks the value up among the spinner's display strings, not the IDs; an unknown
                // value leaves the selection alone and Position is not updated.
                final int position = ((ArrayAdapter) spinner.getAdapter()).getPosition(value);
                if(position>=0)
                    spinner.setSelection(position);
            }
        }
    }

    @Override
    public void setEnabled(boolean b) {
        if(getView() != null) {
            Spinner spinner = (Spinner) getView().findViewById(R.id.edit_text1);
            if (spinner != null)
                spinner.setEnabled(b);
        }

    }

    private Spinner spinner;

    public void setSpinner(Spinner spinner)
    {
        this.spinner = spinner;
    }

    public Spinner getSpinner()
    {
        return spinner;
    }

    /**
     * Reads the spinner given to setSpinner, not the one found through getView().
     */
    public String getSpinnerValue() {
        if(spinner!=null) {

            return (String) spinner.getSelectedItem();
        }
        else
            return "";
    }
}
