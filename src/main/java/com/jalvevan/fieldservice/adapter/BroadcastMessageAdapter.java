/*
 * Feeds a list view with broadcast messages kept newest first. Batches go through add(List), which
 * sorts the batch by timestamp. Each message then replaces the entry with the same id or is
 * inserted before the first older one, and the view is notified once. getView inflates a row
 * showing dispatch, message text and a footer with the formatted time and sender, with a different
 * background for read and unread messages.
 */
package com.jalvevan.fieldservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvevan.fieldservice.R;
import com.jalvevan.fieldservice.api.BroadcastMessage;
import com.jalvevan.fieldservice.api.BroadcastMessages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BroadcastMessageAdapter extends BaseAdapter {

    /**
     * Day key used only to tell whether a timestamp falls on an earlier calendar day than now.
     */
    private final SimpleDateFormat todayChecker;
    private final SimpleDateFormat yesterdayFormatter;
    private final SimpleDateFormat todayFormatter;

    private static final String TAG = "dlo-fs";
    Context context;
    /**
     * Ordered by timestamp descending when filled through add(List); indexOf relies on that order
     * to find insertion points.
     */
    List<BroadcastMessage> messages = new ArrayList<BroadcastMessage>();

    public BroadcastMessageAdapter(Context context) {
        this.context = context;
        this.todayChecker = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        this.yesterdayFormatter = new SimpleDateFormat("dd/MM/yyyy hh:mm", Locale.getDefault());
        this.todayFormatter = new SimpleDateFormat("hh:mm", Locale.getDefault());
    }

    /**
     * Add a message to the adapter.
     */
    public void add(BroadcastMessage object) {
        // Appends at the end with no id check or ordering, unlike add(List).
        messages.add(object);
        notifyDataSetChanged();
    }

    public boolean add(BroadcastMessages arrayInput) {
        if (arrayInput == null || arrayInput.getMessages() == null) {
            return false;
        }
        return add(arrayInput.getMessages());
    }

    public boolean add(List<BroadcastMessage> arrayInput) {
        // Any non-empty input sets updated, even when every message only replaces an existing
        // entry; empty input returns false without a notify.
        boolean updated = false;

        List<BroadcastMessage> sorted = sorted(arrayInput);

        for (BroadcastMessage message : sorted) {
            final IndexAndPosition index = indexOf(messages, message);
            if (index.index == -1) {  // messages doesn't contain this message
                // An insertion position equal to the size means the message is older than every
                // entry, so it goes at the end.
                if (index.position == messages.size()) {
                    messages.add(message);
                } else {
                    try {
                        messages.add(index.position, message);
                    } catch (Exception e) {
                        messages.add(message);
                    }
                }
            } else {
                try {
                    messages.set(index.index, message);
                } catch (Exception e) {
                    messages.add(message);
                }
            }
            updated = true;
        }
        if (updated) {
            notifyDataSetChanged();
        }
        return updated;
    }

    /**
     * Returns (index, -1) as soon as an entry has the same id; otherwise (-1, position), where
     * position is one past the last entry with a strictly newer timestamp. Example: timestamps
     * [50, 40, 30] and a new one at 35 give position 2, so it lands before 30; a new message at 40
     * gets position 1 and goes before the existing 40.
     */
    private IndexAndPosition indexOf(List<BroadcastMessage> list, BroadcastMessage message) {
        int position = 0;
        // messages are sorted from most recent to least recent
        for (int i = 0; i < list.size(); i++) {
            // Entries' ids must be non-null, since equals is called on them.
            if (list.get(i).getMsgID().equals(message.getMsgID())) {
                return new IndexAndPosition(i, -1);
            }
            if (list.get(i).getTs() > message.getTs()) {
                position = i + 1;
            }
        }
        return new IndexAndPosition(-1, position);
    }

    /**
     * Exchange sort, quadratic in size, that reorders the caller's list in place by timestamp
     * descending and returns that same list. Example: [10, 30, 20] becomes [30, 10, 20] after the
     * first pass and [30, 20, 10] after the second.
     */
    private List<BroadcastMessage> sorted(List<BroadcastMessage> list) {
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = i + 1; j < list.size(); j++) {
                if (list.get(j).getTs() > list.get(i).getTs()) {
                    BroadcastMessage tempValue = list.get(i);
                    list.set(i, list.get(j));
                    list.set(j, tempValue);
                }
            }
        }
        return list;
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int i) {
        return this.messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes when messages are inserted above.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call and the passed-in view is not reused; the holder
        // only lives for this call.
        BroadcastMessageViewHolder holder = new BroadcastMessageViewHolder();

        LayoutInflater messageInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BroadcastMessage message = messages.get(i);

        View rowView = messageInflater.inflate(R.layout.article_item, null);
        rowView.setTag(message);

        holder.container = rowView.findViewById(R.id.notification_content);
        holder.title = rowView.findViewById(R.id.notification_title);
        holder.description = rowView.findViewById(R.id.notification_description);
        holder.footer = rowView.findViewById(R.id.notification_footer);
        // A null dispatch shows the literal "dispatch" as title.
        holder.title.setText(message.getDispatch() == null ? "dispatch" : message.getDispatch());
        holder.description.setText(message.getMessage());
        holder.footer.setText(context.getString(R.string.broadcast_footer, formatTs(message.getTs()), message.getSender()));
        if (message.isRead()) {
            holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.their_message));
        } else {
            holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.their_message_unread));
        }
        return rowView;
    }

    private String formatTs(long ts) {
        Date when = new Date(ts);
        // Days are compared as yyyyMMdd strings, which sort like dates. An earlier day gets date
        // and time, while today or a later day gets only the 12-hour time. Example: a message from
        // the previous evening shows "dd/MM/yyyy hh:mm", one from this morning "hh:mm".
        if (todayChecker.format(when).compareTo(todayChecker.format(new Date())) < 0) {
            return yesterdayFormatter.format(when);
        } else {
            return todayFormatter.format(when);
        }
    }

    /**
     * Result of indexOf: the index of an entry with the same id, or -1, plus the insertion
     * position used when index is -1.
     */
    private static class IndexAndPosition {
        private final int index;
        private final int position;

        private IndexAndPosition(int index, int position) {
            this.index = index;
            this.position = position;
        }
    }

}
