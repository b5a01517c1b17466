/*
 * Holds the views of one chat row; avatar and name are set only for other users' messages.
 */
package com.jalvevan.fieldservice.adapter;

import android.view.View;
import android.widget.TextView;

class ChatMessageViewHolder {
    public View avatar;
    public TextView name;
    public TextView messageBody;
    public TextView messageTime;
}
