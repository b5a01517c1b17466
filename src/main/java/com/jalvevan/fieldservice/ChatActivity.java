/*
 * Shows the chat thread of one work order and keeps it current from three sources. A one-off Realm
 * read on resume fills the ChatMessageAdapter, a Realm change listener appends inserted
 * WorkOrderMessage rows, and server polls through FSGetChatMessagesTask run every 15 seconds while
 * the screen is resumed. The time window fromTs to toTs bounds both the Realm read and the polls,
 * and each answered poll moves fromTs past the newest timestamp it received. Unread rows found by
 * the Realm read are collected and marked read five seconds later on a worker thread. Typed text
 * is shown locally at once, then sent through FSPutChatTask.
 */
package com.jalvevan.fieldservice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalvevan.fieldservice.adapter.ChatMessageAdapter;
import com.jalvevan.fieldservice.api.ChatMessage;
import com.jalvevan.fieldservice.api.ChatMessageRequest;
import com.jalvevan.fieldservice.api.ChatMessages;
import com.jalvevan.fieldservice.client.FSGetChatMessagesTask;
import com.jalvevan.fieldservice.client.FSPutChatTask;
import com.jalvevan.fieldservice.client.GetChatMessageHandler;
import com.jalvevan.fieldservice.client.PutChatMessageHandler;
import com.jalvevan.fieldservice.dao.RealmProvider;
import com.jalvevan.fieldservice.dao.WorkOrderMessage;

import io.realm.OrderedCollectionChangeSet;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatActivity extends FSActivity implements GetChatMessageHandler, PutChatMessageHandler {

	private static final String TAG = "dlo-fs";
	/**
	 * The no-argument constructor binds each handler to the looper of the thread that builds the
	 * activity. handler carries the poll runnable and unreadHandler the mark-read runnable, so
	 * onPause can cancel each one separately.
	 */
	final Handler handler = new Handler();
	final Handler unreadHandler = new Handler();
	private Runnable runnable;
	private Runnable unreadRunnable;
	private Realm uiThreadRealm;
	private RealmResults<WorkOrderMessage> workOrderMessageListener;
	/**
	 * Keyed and valued by message id. The map is filled on a worker thread in refreshFromDb and
	 * drained in markUnreadAsRead, and both writers hold its lock.
	 */
	private final Map<String, String> unread = new HashMap<>();
	private EditText editText;
	private ChatMessageAdapter chatMessageAdapter;
	private ListView messagesView;
	private boolean startedFromNotifications;
	private String username;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Epoch milliseconds. fromTs is the inclusive lower bound for the Realm read and for polls;
	 * toTs is the upper bound of the last poll request.
	 */
	private long fromTs;
	private long toTs;

	/**
	 * Each request carries one of these codes, and the reply callbacks switch on it.
	 */
	private static final int ACTION_GET_FIRST_CHAT = 1000;
	private static final int ACTION_PUT_CHAT = 1001;
	private static final int ACTION_GET_FIRST_MANUAL = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Decides which screen goBack opens.
		startedFromNotifications = getIntent().getBooleanExtra("fromNotification", false);
		setWorkOrderSkipIfNotFound(true);
		setContentView(R.layout.activity_chat);
		setToolbar();
		prepareHeader();

		editText = findViewById(R.id.editText);

		final SharedPreferences myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
		// Falls back to an empty string when no username is stored. The adapter uses it, and so
		// does the insert listener to spot the user's own messages.
		username = myPrefs.getString(Constants.SETTINGS_USERNAME, "");
		chatMessageAdapter = new ChatMessageAdapter(this, username);
		messagesView = findViewById(R.id.messages_view);
		messagesView.setAdapter(chatMessageAdapter);
		runnable = this::refresh;

		// Only the Done key sends; returning false for any other action leaves it to the default
		// handling.
		editText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				sendMessage(v);
				return true;
			}
			return false;
		});

		unreadRunnable = this::markUnreadAsRead;
		// now is 5 seconds ahead of the clock, and fromTs starts 100,000,000 ms (about 27.8 hours)
		// before that. For example, a clock of 1,000,000,000 gives toTs 1,000,005,000 and fromTs
		// 900,005,000.
		final long now = new Date().getTime() + 5000;
		fromTs = now - 100000000;
		toTs = now;

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		// Hides the spinner at once and asks only for the span from the last poll's toTs to now.
		// ACTION_GET_FIRST_MANUAL keeps the reply from scheduling another poll.
		swipeRefreshLayout.setOnRefreshListener(() -> {
			swipeRefreshLayout.setRefreshing(false);
			Utilities.executeTask(new FSGetChatMessagesTask(getApplicationContext(), ACTION_GET_FIRST_MANUAL, getWo2Id(), this, toTs, new Date().getTime()));
		});

		// This UI-thread Realm must stay open for the async query and its listener; onDestroy
		// closes it.
		uiThreadRealm = RealmProvider.getInstance();
		addChangeListenerToRealm(uiThreadRealm);
		setWorkOrderSkipIfNotFound(true);
	}

	private void markUnreadAsRead() {
		// Each call starts a new single-thread executor and opens its own Realm, which
		// try-with-resources closes. The read flags are set and the map is cleared under the same
		// lock, so addUnread blocks until the drain ends and no id is lost in between.
		Executors.newSingleThreadExecutor().execute(() -> {
			if (unread.size() > 0) {
				try (Realm realm = RealmProvider.getInstance()) {
					realm.executeTransaction(tsRealm -> {
						synchronized (unread) {
							for (Map.Entry<String, String> entry : unread.entrySet()) {
								Log.d(TAG, "*** marking message as read: " + entry.getKey());
								final WorkOrderMessage workOrderMessage = realm.where(WorkOrderMessage.class).equalTo("id", entry.getKey()).findFirst();
								workOrderMessage.setRead(true);
							}
							unread.clear();
						}
					});
				}
			}
		});
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Pending work is cancelled here; onResume starts it again through refreshFromDb.
		handler.removeCallbacks(runnable);
		unreadHandler.removeCallbacks(unreadRunnable);
	}

	private void addChangeListenerToRealm(Realm realm) {
		// The query has no time bound, so it watches every message of this work order; inserts are
		// delivered to the listener on this thread.
		workOrderMessageListener = realm.where(WorkOrderMessage.class).equalTo("woId", getWo2Id()).findAllAsync();
		workOrderMessageListener.addChangeListener((results, changeSet) -> {
			// Query results are updated in real time with fine grained notifications.
			// Only insertions are of interest here.
			final OrderedCollectionChangeSet.Range[] insertionRanges = changeSet.getInsertionRanges();
			if (insertionRanges.length > 0) {
				final List<ChatMessage> chatMessages = new ArrayList<>();
				boolean messageFromCurrentUser = false;
				for (OrderedCollectionChangeSet.Range range : insertionRanges) {
					Log.v("QUICKSTART", "Inserted range: " + range.startIndex + " to " + (range.startIndex + range.length - 1));
					// Each inserted index becomes a ChatMessage. The flag turns true once any
					// inserted message carries the current username.
					for (int i = range.startIndex; i < range.startIndex + range.length; i++) {
						final ChatMessage chatMessage = new ChatMessage(results.get(i));
						chatMessages.add(chatMessage);
						if (!messageFromCurrentUser && username.equals(chatMessage.getUsername())) {
							messageFromCurrentUser = true;
						}
					}
				}
				if (chatMessages.size() > 0) refreshAdapter(chatMessages, messageFromCurrentUser);
			}
		});
	}

	private void refreshAdapter(final List<ChatMessage> chatMessages, final boolean messageFromCurrentUser) {
		// The list scrolls to its last row only when the adapter's add returns true.
		if (chatMessageAdapter.add(chatMessages, messageFromCurrentUser)) {
			messagesView.setSelection(messagesView.getCount() - 1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is removed before its Realm is closed.
		if (workOrderMessageListener != null) workOrderMessageListener.removeAllChangeListeners();
		uiThreadRealm.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The dialog shown here is hidden once the Realm read posts its result back to the main
		// thread.
		showProgressDialog();
		refreshFromDb();
	}

	private void refreshFromDb() {
		final ExecutorService executorService = Executors.newSingleThreadExecutor();
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		executorService.execute(() -> {
			// This Realm instance is opened on the worker thread and closed once the messages are
			// copied.
			final Realm realm = RealmProvider.getInstance();
			// Only rows at or after fromTs are read. On the first resume that is the 27.8-hour
			// window; after polls, fromTs has moved past the newest received message, so later
			// resumes read only newer rows.
			final RealmResults<WorkOrderMessage> workOrderMessages = realm.where(WorkOrderMessage.class)
					.equalTo("woId", getWo2Id())
					.greaterThanOrEqualTo("from", new Date(fromTs))
					.findAll();

			final List<ChatMessage> chatMessages = new ArrayList<>();
			for (int i = 0; i < workOrderMessages.size(); i++) {
				if (workOrderMessages.get(i) == null) continue;
				final WorkOrderMessage workOrderMessage = workOrderMessages.get(i);
				if (!workOrderMessage.isRead()) {
					addUnread(workOrderMessage.getId());
				}
				chatMessages.add(new ChatMessage(workOrderMessage));
			}
			realm.close();
			// The adapter update, hiding the dialog and the first poll all run on the main looper
			// in that order. The poll chain therefore starts only after the database read is done.
			uiHandler.post(() -> {
				if (chatMessages.size() > 0) refreshAdapter(chatMessages, false);
				hideProgressDialog();
				refresh();
			});
			// Mark-read runs 5 seconds later, and only if this read found unread rows.
			if (unread.size() > 0) {
				unreadHandler.postDelayed(unreadRunnable, 5 * 1000);
			}
		});
	}

	private void addUnread(String messageId) {
		synchronized (unread) {
			unread.put(messageId, messageId);
		}
	}

	private void refresh() {
		// Each poll asks for fromTs up to 5 seconds past the current time.
		toTs = new Date().getTime() + 5000;
		Utilities.executeTask(new FSGetChatMessagesTask(getApplicationContext(), ACTION_GET_FIRST_CHAT, getWo2Id(), this, fromTs, toTs));
	}

	public void sendMessage(View v) {
		String text = editText.getText().toString();
		// Empty text is ignored. The field is cleared before the task starts, so pressing Done
		// again does not resend the same text.
		if (text.length() > 0) {
			editText.getText().clear();
			showLocalMessage(text);
			Utilities.executeTask(new FSPutChatTask(getApplicationContext(), ACTION_PUT_CHAT, this), new ChatMessageRequest(getWo2Id(), "text/plain", text));
		}
	}

	private void showLocalMessage(String text) {
		// A placeholder with msgID "TEMP" and the device time lets the user see the text before
		// the server answers.
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setTs(new Date().getTime());
		chatMessage.setMsgID("TEMP");
		chatMessage.setUsername(username);
		chatMessage.setMessage(text);
		chatMessageAdapter.add(chatMessage);
		messagesView.setSelection(messagesView.getCount() - 1);
	}

	@Override
	public void handleGetChatMessageOk(int action, ChatMessages chatMessages) {
		// A reply with no message list leaves fromTs unchanged but still reschedules the poll
		// below.
		if (chatMessages.getMessages() != null) {
			long max = fromTs;
			for (int i = 0; i < chatMessages.getMessages().size(); i++) {
				final ChatMessage chatMessage = chatMessages.getMessages().get(i);
				// fromTs becomes the newest timestamp plus 1, so the next inclusive query leaves
				// out a message it has already received. For example, if the newest ts is 1000,
				// fromTs becomes 1001; a message at fromTs itself moves it too.
				if (chatMessage.getTs() >= max) { // avoid duplicated messages
					max = chatMessage.getTs() + 1;
				}
			}
			fromTs = max;
		}
		if (action != ACTION_GET_FIRST_MANUAL && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
			// A manual pull never schedules a poll, nor does a reply that comes while the screen
			// is paused (onResume polls again); a pending poll is replaced, so at most one poll
			// chain runs at a time.
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 15 * 1000);
		}
	}

	@Override
	public void handleError(int action, final Exception ex) {
		// Every failed request shows a dialog, whether it was a poll, a manual pull or a send;
		// only a failed ACTION_GET_FIRST_CHAT is retried.
		new DialogBuilder(this).setMessage(ex).buildErrorDialog();
		// A failed poll is tried again like an answered one.
		if (action == ACTION_GET_FIRST_CHAT && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 15 * 1000);
		}
	}

	@Override
	public void handlePutChatMessageOk(int action, ChatMessages chatMessages) {
		// The server's answer to a send is added with the own-user flag set to true.
		if (chatMessageAdapter.add(chatMessages, true)) {
			messagesView.setSelection(messagesView.getCount() - 1);
		}
	}

	@Override
	protected void setTitleWithoutWo() {
		// do not set title here!!
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home button and the hardware back key both go through goBack.
		if (item.getItemId() == android.R.id.home) {
			goBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		// When opened from a notification, the new intent clears the task. The chosen screen
		// becomes its root: WorkOrderActivity with wo's object id when wo is set, otherwise
		// MainActivity.
		if (startedFromNotifications) {
			Intent intent;
			if (wo != null) {
				intent = new Intent(this, WorkOrderActivity.class);
				intent.putExtra("EXTRA_WOID", wo.getObjectId());
			} else {
				intent = new Intent(this, MainActivity.class);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		} else {
			finish();
		}
	}
}
