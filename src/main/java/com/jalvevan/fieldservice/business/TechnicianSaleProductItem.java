/*
 * Immutable value: the constructor sets all four final fields once and the getters return them as
 * given, with no setters.
 */
package com.jalvevan.fieldservice.business;

/**
 * Item of a technician sale product; productId is the id of its product.
 */
public class TechnicianSaleProductItem {
    private final String id;
    private final String name;
    /**
     * Price is kept as text, as on the product, so no numeric parsing happens here.
     */
    private final String price;
    private final String productId;

    public TechnicianSaleProductItem(String id, String name, String price, String productId) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.productId = productId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }
}
