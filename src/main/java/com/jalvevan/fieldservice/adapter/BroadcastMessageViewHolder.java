/*
 * Groups the container and three text views of one broadcast message row, filled in by getView.
 */
package com.jalvevan.fieldservice.adapter;

import android.view.ViewGroup;
import android.widget.TextView;

class BroadcastMessageViewHolder {

    public ViewGroup container;
    public TextView title;
    public TextView description;
    public TextView footer;
}
