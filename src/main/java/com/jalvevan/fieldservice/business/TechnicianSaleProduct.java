package com.jalvevan.fieldservice.business;

import java.util.ArrayList;
import java.util.List;

/**
 * Product offered in a technician sale, from the PRODUCTOS lookup table. When multiple is false
 * only one of its items can be chosen.
 */
public class TechnicianSaleProduct {
    private final String id;
    private final String name;
    private final boolean multiple;
    private final String price;
    private final List<TechnicianSaleProductItem> items;

    public TechnicianSaleProduct(String id, String name, boolean multiple, String price) {
        // This constructor gives every product its own empty list, so items is never null here.
        this(id, name, multiple, price, new ArrayList<>());
    }

    public TechnicianSaleProduct(String id, String name, boolean multiple, String price, List<TechnicianSaleProductItem> items) {
        this.id = id;
        this.name = name;
        this.multiple = multiple;
        this.price = price;
        // Stored without copying: later changes to the caller's list show up here, and a null list
        // stays null.
        this.items = items;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public String getPrice() {
        return price;
    }

    /**
     * The list itself, so items can be added to it.
     */
    public List<TechnicianSaleProductItem> getItems() {
        return items;
    }
}
