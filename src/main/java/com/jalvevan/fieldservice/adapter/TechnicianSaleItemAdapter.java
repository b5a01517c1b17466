/*
 * Edits a caller-owned list of sale lines in a RecyclerView. Each row has a product spinner, a
 * delete button and a checkbox list of the chosen product's sub-items. Binding builds the spinner
 * choices with a placeholder first, selects the line's stored category and draws its checkboxes.
 * Choosing a different product stores its id as the category, clears the chosen sub-items and
 * redraws. Checkbox changes write straight into the line's map from sub-item id to name, and
 * delete removes the line from the shared list before the optional callback runs.
 */
package com.jalvevan.fieldservice.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvevan.fieldservice.R;
import com.jalvevan.fieldservice.business.TechnicianSaleProduct;
import com.jalvevan.fieldservice.business.TechnicianSaleProductItem;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TechnicianSaleItemAdapter extends RecyclerView.Adapter<TechnicianSaleItemAdapter.ViewHolder> {

    private static final String TAG = "dlofs";

    private final List<TechnicianSaleProduct> products;

    private final List<TechnicianSaleItem> items;

    /**
     * Index 0 is the placeholder with an empty value, and product i sits at i + 1; three products
     * give an array of four.
     */
    private SpinnerItem<String>[] getProductsList() {
        SpinnerItem<String>[] spinnerItems = new SpinnerItem[this.products.size() + 1];
        spinnerItems[0] = new SpinnerItem<>("", "-- Seleccione un producto --");
        for(int i = 0; i < this.products.size(); i++) {
            spinnerItems[i + 1] = new SpinnerItem<>(this.products.get(i).getId(), this.products.get(i).getName());
        }
        return spinnerItems;
    }

    private final LayoutInflater inflater;

    private final Runnable onItemDeleteHandler;

    public TechnicianSaleItemAdapter(Context context, List<TechnicianSaleProduct> products, List<TechnicianSaleItem> items, Runnable whenItemIsDeleted) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.products = products;
        this.items = items;
        this.onItemDeleteHandler = whenItemIsDeleted;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.technician_sale_item, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        try {
            // Any exception while binding is logged, leaving the row partly bound.
            final TechnicianSaleItem item = this.items.get(position);
            SpinnerItem<String>[] data = getProductsList();
            SpinnerItemAdapter adapter = new SpinnerItemAdapter(viewHolder.itemView.getContext(),
                    android.R.layout.simple_spinner_item, data);
            // The listener is attached before the adapter and selection, so the initial selection
            // also goes through it. A line with a null category that lands on the placeholder gets
            // "" as its category and an empty sub-item list.
            viewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        SpinnerItem<String> selectedItem = data[i];
                        // Only a real change of product clears the ticked sub-items; reselecting
                        // the stored product on a rebind keeps them.
                        if(item.category == null || !item.category.equals(selectedItem.getValue())) {
                            item.category = selectedItem.getValue();
                            item.subcategory.clear();
                            drawViewHolderItems(item, viewHolder);
                        }
                    } catch(Exception e) {
                        Log.e(TAG, "error", e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    item.category = null;
                }
            });
            viewHolder.spinner.setAdapter(adapter);
            // Falls back to the placeholder at index 0 when the category is null, empty or not
            // among the products.
            viewHolder.spinner.setSelection(getDataPosition(data, item.category));
            viewHolder.buttonDelete.setOnClickListener(view -> {
                // Finds the line by identity instead of the bound position, because positions
                // captured at bind time go stale once earlier rows are removed. TechnicianSaleItem
                // has no equals, so indexOf matches the same object.
                int itemIndex = items.indexOf(item);
                if(itemIndex >= 0) {
                    items.remove(itemIndex);
                    notifyItemRemoved(itemIndex);
                }
                // Runs even when the line was already gone from the list.
                if(onItemDeleteHandler != null) {
                    onItemDeleteHandler.run();
                }
            });
            drawViewHolderItems(item, viewHolder);
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
    }

    private void drawViewHolderItems(TechnicianSaleItem item, ViewHolder viewHolder) {
        // A null, empty or unknown category gives no product, so the list is just cleared.
        TechnicianSaleProduct technicianSaleProduct = getProduct(item.category);
        // Clears the old checkboxes first, so a redraw never duplicates rows.
        viewHolder.subcategoryList.removeAllViews();
        if(technicianSaleProduct != null) {
            for(TechnicianSaleProductItem subItem : technicianSaleProduct.getItems()) {
                View view = inflater.inflate(R.layout.raw_item, viewHolder.subcategoryList, false);
                TextView textView = view.findViewById(R.id.txtName);
                textView.setText(subItem.getName() + " - " + subItem.getPrice());
                // The stored state is set before the listener is attached, so this setChecked does
                // not write back into the map.
                boolean checked = item.subcategory.containsKey(subItem.getId());
                ((CheckBox) view.findViewById(R.id.checkBox)).setChecked(checked);
                ((CheckBox) view.findViewById(R.id.checkBox)).setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // A true tag marks a programmatic uncheck that must be ignored
                    Object tag = buttonView.getTag();
                    if(tag != null && (boolean) tag) return;
                    // Single-choice products: ticking one box unticks the rest, tagging each so
                    // its own listener ignores the change, and drops their sub-items.
                    if(!technicianSaleProduct.isMultiple()) {
                        for(int i = 0; i < viewHolder.subcategoryList.getChildCount(); i++) {
                            CheckBox cb = viewHolder.subcategoryList.getChildAt(i).findViewById(R.id.checkBox);
                            if(cb == buttonView) {
                                // Ticking a box that is not in the map adds its sub-item; any
                                // other change removes it.
                                if(isChecked && !item.subcategory.containsKey(subItem.getId())) {
                                    item.subcategory.put(subItem.getId(), subItem.getName());
                                } else {
                                    item.subcategory.remove(subItem.getId());
                                }
                            } else {
                                cb.setTag(true);
                                cb.setChecked(false);
                                cb.setTag(false);
                                // Child i is matched to the product's i-th item, which holds
                                // because children are added in the same order as getItems().
                                item.subcategory.remove(technicianSaleProduct.getItems().get(i).getId());
                            }
                        }
                    } else {
                        // Multiple-choice products toggle each sub-item on its own.
                        if(isChecked && !item.subcategory.containsKey(subItem.getId())) {
                            item.subcategory.put(subItem.getId(), subItem.getName());
                        } else {
                            item.subcategory.remove(subItem.getId());
                        }
                    }
                });
                viewHolder.subcategoryList.addView(view);
            }
        }
    }

    /**
     * Linear search by id; a null or empty id returns null without scanning.
     */
    private TechnicianSaleProduct getProduct(String productId) {
        if(productId != null && !productId.isEmpty())
            for(TechnicianSaleProduct product : this.products) {
                if(productId.equals(product.getId()))
                    return product;
            }
        return null;
    }

    /**
     * Returns the index of the first entry whose value equals the given value, or 0.
     */
    private int getDataPosition(SpinnerItem<String>[] data, String value) {
        if(value != null && !value.isEmpty())
            for(int i = 0; i < data.length; i++) {
                if(value.equals(data[i].getValue())) {
                    return i;
                }
            }
        return 0;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Spinner spinner;
        private final View buttonDelete;
        private final ViewGroup subcategoryList;

        public ViewHolder(View itemView) {
            super(itemView);
            spinner = itemView.findViewById(R.id.spinner_category);
            buttonDelete = itemView.findViewById(R.id.button_delete_item);
            subcategoryList = itemView.findViewById(R.id.subcategory_list);
        }
    }

    /**
     * category holds a product id. It is "" once the placeholder is chosen, and null before any
     * selection or after onNothingSelected. The TreeMap keeps sub-items in id order.
     */
    public static class TechnicianSaleItem {
        private String category;
        private final Map<String, String> subcategory;

        public TechnicianSaleItem() {
            this.subcategory = new TreeMap<>();
        }

        public String getCategory() {
            return this.category;
        }

        /**
         * Returns the live map, so the caller sees the checkbox edits made by the adapter.
         */
        public Map<String, String> getSubcategories() {
            return this.subcategory;
        }

    }

}
