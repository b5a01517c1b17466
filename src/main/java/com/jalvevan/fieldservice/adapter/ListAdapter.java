/*
 * Adapts a list of TextValue rows for the work-order activity, handing each row's view to
 * SimpleWOActivity.getViewByValue. The list is kept without copying, so changes made by the caller
 * show up after a refresh, and convertView is never reused.
 */
package com.jalvevan.fieldservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalvevan.fieldservice.SimpleWOActivity;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter {
    private final ArrayList<TextValue> CVs;
    private final SimpleWOActivity context;

    public ListAdapter(SimpleWOActivity context, ArrayList<TextValue> CVs) {
        this.context = context;
        this.CVs = CVs;
    }

    @Override
    public int getCount() {
        return CVs.size();
    }

    @Override
    public Object getItem(int position) {
        return CVs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return SimpleWOActivity.getViewByValue(context, CVs.get(position), inflater);
    }
}
