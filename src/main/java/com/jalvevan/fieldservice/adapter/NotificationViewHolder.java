/*
 * Plain holder for the text and avatar views of one message row.
 */
package com.jalvevan.fieldservice.adapter;

import android.view.View;
import android.widget.TextView;

class NotificationViewHolder {

    public TextView messageBody;
    public TextView messageTime;
    public View avatar;
    public TextView name;

}
