/*
 * ArrayAdapter over a fixed SpinnerItem array that shows each item's label in black, both in the
 * closed spinner and in its drop-down. It answers count and item from its own reference to the
 * array, and item ids are positions. The resource layout's root must be a TextView, because both
 * view methods cast to one.
 */
package com.jalvevan.fieldservice.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SpinnerItemAdapter extends ArrayAdapter<SpinnerItem> {

    private SpinnerItem[] values;

    public SpinnerItemAdapter(@NonNull Context context, int resource, @NonNull SpinnerItem[] objects) {
        super(context, resource, objects);
        this.values = objects;
    }

    @Override
    public int getCount() {
        return values.length;
    }

    @Override
    public SpinnerItem getItem(int position) {
        return values[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        textView.setTextColor(Color.BLACK);
        // Overwrites the text the base adapter just wrote, so the label is shown instead of the
        // item's toString.
        textView.setText(values[position].getLabel());
        return textView;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        textView.setTextColor(Color.BLACK);
        textView.setText(values[position].getLabel());
        return textView;
    }

}
