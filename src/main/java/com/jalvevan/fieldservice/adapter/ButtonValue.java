package com.jalvevan.fieldservice.adapter;

import android.view.View;

/* 
 * A ButtonValue is a class that may be used to create and manage a simple
 * non-editable Button (an onClick Button). The action of the button is customized
 * via the passed OnClickListener 
 */
public class ButtonValue extends TextValue {
    private View.OnClickListener ocl;  // The onClick event for the button.
    private int BackgroundResource;
    /**
     * -1 means no drawable was chosen.
     */
    private int drawable = -1;
    public ButtonValue(String Label, View.OnClickListener ocl, int BackgroundResource) {
        super(Label, "", false);
        this.ocl = ocl;
        this.BackgroundResource = BackgroundResource;
    }

    public View.OnClickListener getOcl() {
        return ocl;
    }

    public int getBackgroundResource() {
        return BackgroundResource;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public ButtonValue drawable(int drawable) {
        this.drawable = drawable;
        return this;
    }
    public int getDrawable() { return drawable; }
}
