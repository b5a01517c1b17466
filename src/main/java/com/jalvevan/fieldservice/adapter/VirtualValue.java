/*
 * Row that carries a view id and a Consumer of View instead of a label or value. The super call
 * leaves id, label and value null and editing off.
 */
package com.jalvevan.fieldservice.adapter;

import android.view.View;

public class VirtualValue extends TextValue {
    private final int viewID;
    private final Consumer<View> consumer;

    public VirtualValue(int viewID, Consumer<View> consumer) {
        super(null, null, null, false);
        this.viewID = viewID;
        this.consumer = consumer;
    }

    public int getViewID() {
        return viewID;
    }

    public Consumer<View> getConsumer() {
        return consumer;
    }
}
