/*
 * Keeps chat messages in timestamp order for a list view and draws each one either as the current
 * user's bubble or as another user's bubble with a name and a coloured avatar. A batch is sorted
 * first, then placeholder messages with ID "TEMP" can be dropped, then indexOf skips any message
 * whose ID is already present and finds where each new one goes. Listeners are notified only when
 * the batch changed the list, while the single-message add always notifies. Avatar colours live in
 * a static map shared by every adapter instance, so a name keeps its colour across adapters.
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

public class ChatMessageAdapter extends BaseAdapter {
    /**
     * Stays in timestamp order only when filled through the batch add; the single add appends at
     * the end with no ordering or duplicate check.
     */
    List<ChatMessage> messages = new ArrayList<ChatMessage>();
    Context context;
    private final String currentUser;
    /**
     * A yyyyMMdd string sorts in the same order as the calendar day, so formatTs can compare days
     * as plain strings.
     */
    private final SimpleDateFormat todayChecker;
    private final SimpleDateFormat yesterdayFormatter;
    private final SimpleDateFormat todayFormatter;

    public ChatMessageAdapter(Context context, String currentUser) {
        this.context = context;
        this.currentUser = currentUser;
        this.todayChecker = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        this.yesterdayFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        this.todayFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    /**
     * Appends without sorting or an ID check and always notifies, so it can create duplicates or
     * break the order.
     */
    public void add(ChatMessage message) {
        this.messages.add(message);
        notifyDataSetChanged();
    }

    /**
     * A null wrapper or null inner list returns false and leaves the adapter untouched.
     */
    public boolean add(ChatMessages messages, boolean removeTemp){
        if(messages == null || messages.getMessages() == null) {
            return false;
        }
        return add(messages.getMessages(), removeTemp);
    }

    public boolean add(List<ChatMessage> messages, boolean removeTemp){
        // The caller's list is reordered in place, not copied.
        messages = sorted(messages);
        boolean atLeastOneItemAdded = false;
        if(removeTemp){
            for (int i =0; i < this.messages.size(); i++){
                final ChatMessage chatMessage = this.messages.get(i);
                if("TEMP".equals(chatMessage.getMsgID())){
                    // The index steps back so the element that shifts into slot i is checked next;
                    // without this, two TEMP entries in a row would leave the second one behind.
                    this.messages.remove(i--);
                    Log.d("dlo-fs", "*** temp removed");
                }
            }
        }
        for(ChatMessage message : messages){
            // A message whose ID already exists gets index >= 0 and is skipped, so re-sending a
            // batch adds nothing.
            final IndexAndPosition indexAndposition = indexOf(this.messages, message);
            if(indexAndposition.index == -1){
                // The position equals the size when the list is empty or every stored timestamp is
                // smaller, so the message goes on the end.
                if(indexAndposition.position == this.messages.size()){
                    this.messages.add(message);
                } else {
                    this.messages.add(indexAndposition.position, message);
                }
                atLeastOneItemAdded = true;
            }
        }
        if(atLeastOneItemAdded){
            notifyDataSetChanged();
        }
        return atLeastOneItemAdded;
    }

    /**
     * Holds either a match (index >= 0, position -1) or a miss (index -1, position = insertion
     * slot).
     */
    private static class IndexAndPosition {

        private final int index;
        private final int position;

        private IndexAndPosition(int index, int position) {
            this.index = index;
            this.position = position;
        }
    }

    /**
     * Position ends one past the last element with a smaller timestamp, so equal timestamps insert
     * before existing ones. Example: timestamps [10, 20, 20, 30] and a new 20 give position 1,
     * since only 10 is smaller.
     */
    private IndexAndPosition indexOf(List<ChatMessage> list, ChatMessage message){
        int position = 0;
        for (int i =0; i < list.size(); i++){
            // An ID match wins over ordering: the scan returns at the first equal ID even if a
            // position was already found.
            if(list.get(i).getMsgID().equals(message.getMsgID())){
                return new IndexAndPosition(i,-1);
            }
            if(list.get(i).getTs() < message.getTs()){
                position =i+1;
            }
        }
        return new IndexAndPosition(-1,position);

    }

    /**
     * Compares each slot with every later one and swaps whenever the later timestamp is smaller,
     * for example [30, 10, 20] becomes [10, 30, 20] and then [10, 20, 30]. The order of equal
     * timestamps can change: [20a, 20b, 10] ends as [10, 20b, 20a].
     */
    private List<ChatMessage> sorted(List<ChatMessage> messages){
        // Sort chat messages by timestamp, in place
        for (int i = 0; i < messages.size()-1; i++){
            for (int j = i+1; j < messages.size(); j++){
                if(messages.get(j).getTs() < messages.get(i).getTs()){
                    ChatMessage tmpMessage = messages.get(i);
                    messages.set(i, messages.get(j));
                    messages.set(j, tmpMessage);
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
        // The row position doubles as the ID, so IDs shift when a message is inserted earlier in
        // the list.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Each call builds a new holder and inflates a new layout, ignoring the convertView passed
        // in, so rows are never recycled.
        ChatMessageViewHolder viewHolder = new ChatMessageViewHolder();
        LayoutInflater messageInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ChatMessage message = messages.get(i);

        // currentUser must be non-null; messages from anyone else take the second layout.
        if (currentUser.equals(message.getUsername())) {
            convertView = messageInflater.inflate(R.layout.my_message, null);
            viewHolder.messageBody = (TextView) convertView.findViewById(R.id.message_body);
            viewHolder.messageTime = (TextView) convertView.findViewById(R.id.message_time);
            convertView.setTag(viewHolder);
            viewHolder.messageBody.setText(message.getMessage());
            viewHolder.messageTime.setText(formatTs(message.getTs()));
        } else {
            convertView = messageInflater.inflate(R.layout.their_message, null);
            viewHolder.avatar = convertView.findViewById(R.id.avatar);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.messageBody = (TextView) convertView.findViewById(R.id.message_body);
            viewHolder.messageTime = (TextView) convertView.findViewById(R.id.message_time);
            convertView.setTag(viewHolder);

            viewHolder.name.setText(message.getUsername());
            viewHolder.messageBody.setText(message.getMessage());
            viewHolder.messageTime.setText(formatTs(message.getTs()));

            // The avatar's background must be a GradientDrawable for this cast; it is tinted with
            // the colour chosen for the sender's name.
            GradientDrawable drawable = (GradientDrawable) viewHolder.avatar.getBackground();
            drawable.setColor(Color.parseColor(getAvatarColorBasedOnName(message.getUsername())));
        }
        return convertView;
    }

    /**
     * Static, so names and their colour slots are shared by every adapter in the process; access
     * is synchronized.
     */
    private static final TreeMap<String, Integer> userAssign = new TreeMap<>();
    private static final String TAG = "dlo-fs";
    private String getAvatarColorBasedOnName(String name){
        Integer newColor;
        synchronized (userAssign){
            if(userAssign.containsKey(name)){
                newColor = userAssign.get(name);
            } else {
                // A new name gets the count of names already seen, modulo 7, so the first name
                // gets 0, the third gets 2 (their_3) and the eighth wraps back to 0.
                newColor = userAssign.keySet().size() % 7;
                userAssign.put(name, newColor);
            }
        }
        // Slots 1 to 6 map to their_2 through their_7; slot 0 and any other value fall to their_1.
        switch(newColor){
            case 1:
                return "#"+Integer.toHexString(ContextCompat.getColor(context, R.color.their_2));
            case 2:
                return "#"+Integer.toHexString(ContextCompat.getColor(context, R.color.their_3));
            case 3:
                return "#"+Integer.toHexString(ContextCompat.getColor(context, R.color.their_4));
            case 4:
                return "#"+Integer.toHexString(ContextCompat.getColor(context, R.color.their_5));
            case 5:
                return "#"+Integer.toHexString(ContextCompat.getColor(context, R.color.their_6));
            case 6:
                return "#"+Integer.toHexString(ContextCompat.getColor(context, R.color.their_7));
            case 0:
            default:
                return "#"+Integer.toHexString(ContextCompat.getColor(context, R.color.their_1));

        }
    }
    /**
     * Paints the avatar with the their_1 colour; the name argument is not read.
     */
    private void setAvatarColorBasedOnName(View avatar, TextView name){
        avatar.setBackgroundColor(context.getColor(R.color.their_1));
    }
    private String formatTs(long ts) {
        Date msgDate = new Date(ts);
        final String msgDayStr = todayChecker.format(msgDate);
        final String nowStr = todayChecker.format(new Date());
        // Any earlier calendar day, not just yesterday, shows the full date and time; today and
        // later days show only HH:mm.
        if(msgDayStr.compareTo(nowStr) < 0){
            return yesterdayFormatter.format(msgDate);
        }
        return todayFormatter.format(msgDate);
    }
}
