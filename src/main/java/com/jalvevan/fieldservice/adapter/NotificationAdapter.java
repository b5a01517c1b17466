/*
 * Keeps a list of chat messages ordered by timestamp and renders each one as a list row. Messages
 * from the current user use one layout; everyone else's use another layout that adds a name and a
 * coloured avatar. Batches come in through add, which sorts them, can first drop placeholder
 * entries whose id is "TEMP", and inserts each message whose id is not yet held after the last
 * held message with a smaller timestamp. Avatar colours come from a static map shared by every
 * instance, so a name keeps its colour slot for the life of the process.
 */
package com.jalvevan.fieldservice.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvevan.fieldservice.R;
import com.jalvevan.fieldservice.api.ChatMessage;
import com.jalvevan.fieldservice.api.ChatMessages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class NotificationAdapter extends BaseAdapter {

    private static final String TAG = "dlo-fs";

    Context context;
    /**
     * Batch adds keep this in ascending timestamp order, but the single-message add appends
     * without checking order or duplicates.
     */
    List<ChatMessage> messages = new ArrayList<>();
    /**
     * Formats only the calendar day as fixed-width digits, so comparing two of these strings
     * compares their days.
     */
    private final SimpleDateFormat todayChecker;
    private final SimpleDateFormat yesterdayFormatter;
    private final SimpleDateFormat todayFormatter;
    private final String currentUser;

    /**
     * currentUser is compared with equals in getView, so it must be non-null.
     */
    public NotificationAdapter(Context context, String currentUser) {
        this.context = context;
        this.currentUser = currentUser;
        this.todayChecker = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        this.yesterdayFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        this.todayFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    /**
     * Appends at the end and refreshes at once, with no sorting or id check.
     */
    public void add(ChatMessage message) {
        this.messages.add(message);
        notifyDataSetChanged();
    }

    /**
     * Returns false and leaves the list alone when the wrapper or its message list is null.
     */
    public boolean add(ChatMessages chatMessages, boolean removeLast) {
        if(chatMessages != null && chatMessages.getMessages() != null) {
            return add(chatMessages.getMessages(), removeLast);
        }
        return false;
    }

    /**
     * Returns true only when at least one message was inserted, and refreshes the view only in
     * that case.
     */
    public boolean add(List<ChatMessage> chatMessages, boolean removeLast) {
        boolean listChanged = false;
        // The caller's list is reordered in place and the same list is returned.
        List<ChatMessage> messages = sorted(chatMessages);
        if(removeLast) {
            for(int i = 0; i < this.messages.size(); i++) {
                if("TEMP".equals(this.messages.get(i).getMsgID())) {
                    this.messages.remove(i);
                    Log.d(TAG, "*** temp removed");
                    // Steps back so the element that shifted into this index is checked too;
                    // otherwise a second consecutive "TEMP" entry would be skipped.
                    i--;
                }
            }
        }
        // Example: held timestamps 10, 20, 30 and an incoming message with timestamp 25 and a new
        // id give position 2, so it lands between 20 and 30.
        for(ChatMessage message : messages) {
            IndexAndPosition indexAndPosition = indexOf(this.messages, message);
            if(indexAndPosition.index == -1) {
                if(indexAndPosition.position == this.messages.size())
                    this.messages.add(message);
                else
                    this.messages.add(indexAndPosition.position, message);
                listChanged = true;
            }
        }
        if(listChanged) {
            notifyDataSetChanged();
        }
        return listChanged;
    }

    /**
     * Scans the whole list and returns (i, -1) for the first id match. Otherwise it returns (-1,
     * pos), where pos is one past the last element with a strictly smaller timestamp. With held
     * timestamps 10, 20, 20 and an incoming 20, pos is 1, so the newcomer goes before the equal
     * ones.
     */
    private IndexAndPosition indexOf(List<ChatMessage> messages, ChatMessage message) {
        int pos = 0;
        for(int i = 0; i < messages.size(); i++) {
            if(messages.get(i).getMsgID().equals(message.getMsgID()))
                return new IndexAndPosition(i, -1);
            if(messages.get(i).getTs() < message.getTs()) {
                pos = i + 1;
            }
        }
        return new IndexAndPosition(-1, pos);
    }

    /**
     * Swap sort in ascending timestamp order, O(n²), not stable. Example: 30, 10, 20 first swaps
     * to 10, 30, 20 and then to 10, 20, 30.
     */
    private List<ChatMessage> sorted(List<ChatMessage> messages) {
        for(int i = 0; i < messages.size() - 1; i++) {
            for(int j = i + 1; j < messages.size(); j++) {
                if(messages.get(j).getTs() < messages.get(i).getTs()) {
                    ChatMessage temp = messages.get(i);
                    messages.set(i, messages.get(j));
                    messages.set(j, temp);
                }
            }
        }
        return messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id, so ids shift whenever a message is inserted ahead of
        // others.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new view is inflated on every call; the recycled view passed in is replaced, and the
        // holder is only attached as its tag.
        ChatMessageViewHolder holder = new ChatMessageViewHolder();
        LayoutInflater messageInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ChatMessage message = messages.get(i);

        if(currentUser.equals(message.getUsername())) {
            view = messageInflater.inflate(R.layout.my_message, null);
            holder.messageBody = view.findViewById(R.id.message_body);
            holder.messageTime = view.findViewById(R.id.message_time);
            view.setTag(holder);
            holder.messageBody.setText(message.getMessage());
            holder.messageTime.setText(formatTs(message.getTs()));
        } else {
            // The avatar's background must be a GradientDrawable, because it is cast to one to set
            // the colour.
            view = messageInflater.inflate(R.layout.their_message, null);
            holder.avatar = view.findViewById(R.id.avatar);
            holder.name = view.findViewById(R.id.name);
            holder.messageBody = view.findViewById(R.id.message_body);
            holder.messageTime = view.findViewById(R.id.message_time);
            view.setTag(holder);
            holder.name.setText(message.getUsername());
            holder.messageBody.setText(message.getMessage());
            holder.messageTime.setText(formatTs(message.getTs()));
            ((GradientDrawable) holder.avatar.getBackground())
                    .setColor(Color.parseColor(getAvatarColorBasedOnName(message.getUsername())));
        }
        return view;
    }

    /**
     * Maps each name to a slot from 0 to 6 and is shared by all adapters; access is synchronized
     * on the map itself.
     */
    private final static TreeMap<String, Integer> userAssign = new TreeMap<>();

    /**
     * A new name gets a slot equal to the number of names seen so far, mod 7, so the eighth
     * distinct name reuses slot 0. Slot 0 maps to their_1, and slots 1 to 6 map to their_2 to
     * their_7. The result is "#" plus the hex form of the resolved colour int, which
     * Color.parseColor reads back in getView.
     */
    private String getAvatarColorBasedOnName(String name) {
        int val = 0;
        synchronized (userAssign) {
            if(userAssign.containsKey(name)) {
                val = userAssign.get(name);
            } else {
                val = userAssign.keySet().size() % 7;
                userAssign.put(name, val);
            }
        }
        String color = null;
        switch (val) {
            case 1:
                color = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.their_2));
                break;
            case 2:
                color = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.their_3));
                break;
            case 3:
                color = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.their_4));
                break;
            case 4:
                color = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.their_5));
                break;
            case 5:
                color = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.their_6));
                break;
            case 6:
                color = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.their_7));
                break;
            default:
                color = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.their_1));
                break;
        }
        return color;
    }

    private void setAvatarColorBasedOnName(View avatar, TextView username) {
        avatar.setBackgroundColor(context.getColor(R.color.their_1));
    }

    /**
     * Timestamps from earlier calendar days show date and time; today or future ones show only the
     * time, on the 24-hour clock.
     */
    private String formatTs(long ts) {
        Date stamp = new Date(ts);
        String stampDate = todayChecker.format(stamp);
        String currentDate = todayChecker.format(new Date());
        // Earlier days sort lower as strings, so any earlier day gets the date and time, not just
        // yesterday.
        if(stampDate.compareTo(currentDate) < 0) {
            return yesterdayFormatter.format(stamp);
        }
        return todayFormatter.format(stamp);
    }

    /**
     * index is -1 when the id was not found, and position is -1 when it was.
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
