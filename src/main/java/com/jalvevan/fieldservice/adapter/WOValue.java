/*
 * Row wrapping a WO and a click handler that takes a Long. Label and value start null, so
 * getLabel1 and getValue1 return "" for it.
 */
package com.jalvevan.fieldservice.adapter;

import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.interfaces.ObjectConsumer;

public class WOValue extends TextValue {
    private WO wo;
    private final ObjectConsumer<Long> onClickEvent;

    public WOValue(WO wo, ObjectConsumer<Long> event) {
        super(null, null, false);
        setWo(wo);
        onClickEvent = event;
    }


    public WO getWo() {
        return wo;
    }

    public void setWo(WO wo) {
        this.wo = wo;
    }

    public ObjectConsumer<Long> getOnClickEvent() {
        return onClickEvent;
    }
}
