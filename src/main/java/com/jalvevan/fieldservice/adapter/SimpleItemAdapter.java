/*
 * Binds a list of SimpleItem rows into a RecyclerView, using the same data_item layout for
 * separators and data rows. Separator rows hide the value and shade the container. Data rows show
 * the value, or "-" when it is null, in either a resource colour or the text colours the view
 * started with. Because holders are recycled, each bind resets visibility, size, typeface and
 * background in both branches, so nothing leaks from the previous row. The context is held weakly
 * and read again on each bind.
 */
package com.jalvevan.fieldservice.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvevan.fieldservice.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class SimpleItemAdapter extends RecyclerView.Adapter<SimpleItemAdapter.ViewHolder> {

    private final static String TAG = "dlo-fs-adapter";

    private final WeakReference<Context> contextWeakReference;
    private List<SimpleItem> dataSet;

    /**
     * Keeps the caller's list by reference, so later changes to it show up on the next rebind;
     * every row is redrawn.
     */
    public void refreshData(List<SimpleItem> dataSet) {
        this.dataSet = dataSet;
        this.notifyDataSetChanged();
    }

    public SimpleItemAdapter(Context context, List<SimpleItem> dataSet) {
        this.contextWeakReference = new WeakReference<>(context);
        this.dataSet = dataSet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflate the custom layout
        View dataItem = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.data_item, viewGroup, false);
        // Return a new holder instance
        return new ViewHolder(dataItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        SimpleItem simpleItem = dataSet.get(position);
        assignViewDataFromValue(viewHolder, simpleItem);
    }

    private void assignViewDataFromValue(ViewHolder viewHolder, SimpleItem item) {
        // A null title shows as "-".
        viewHolder.textTitle.setText((item.getTitle() != null)? item.getTitle() : "-");
        if(item.isSeparator()) {
            viewHolder.textValue.setVisibility(View.GONE);
            viewHolder.textValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            viewHolder.textValue.setTypeface(null, Typeface.BOLD);
            // The context comes out of the weak reference each time a separator is bound.
            viewHolder.container.setBackgroundColor(contextWeakReference.get().getColor(R.color.darker_gray));
        } else {
            viewHolder.textValue.setVisibility(View.VISIBLE);
            viewHolder.textValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            viewHolder.textValue.setTypeface(null, Typeface.NORMAL);
            viewHolder.container.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.textValue.setText((item.getValue() != null)? item.getValue() : "-");
            // The colour is a colour resource id; -1 keeps the default colours.
            if(item.getColor() >= 0) {
                viewHolder.textValue.setTextColor(contextWeakReference.get().getColor(item.getColor()));
            } else {
                viewHolder.textValue.setTextColor(viewHolder.defaultColors);
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textTitle;
        private final TextView textValue;
        private final View container;
        /**
         * Captured before any bind changes the colour, so a recycled holder that showed a custom
         * colour can return to the layout's own colours.
         */
        private final ColorStateList defaultColors;

        public ViewHolder(View dataItem) {
            super(dataItem);
            textTitle = (TextView) dataItem.findViewById(R.id.textTitle);
            textValue = (TextView) dataItem.findViewById(R.id.textValue);
            container = dataItem.findViewById(R.id.itemContainer);
            defaultColors = textValue.getTextColors();
        }
    }

}
