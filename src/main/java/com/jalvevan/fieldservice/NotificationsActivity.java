/*
 * Shows broadcast messages from the local Realm store and polls the server for newer ones.
 * onCreate wires the list, swipe-to-refresh and a Realm change listener. onResume reads stored
 * messages whose "from" date is at or after fromTs on a worker thread, shows them, then calls
 * refresh() to start polling. Each successful automatic poll advances fromTs and schedules the
 * next poll 15 seconds later, and Realm inserts or changes reach the adapter through the listener.
 * Tapping an unread row queues its id in unread, and markUnreadAsRead flags it read in a Realm
 * transaction.
 */
package com.jalvevan.fieldservice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalvevan.fieldservice.adapter.BroadcastMessageAdapter;
import com.jalvevan.fieldservice.api.BroadcastMessage;
import com.jalvevan.fieldservice.api.BroadcastMessages;
import com.jalvevan.fieldservice.client.FSGetBroadcastMessagesTask;
import com.jalvevan.fieldservice.client.GetBroadcastMessageHandler;
import com.jalvevan.fieldservice.dao.GeneralMessage;
import com.jalvevan.fieldservice.dao.RealmProvider;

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

public class NotificationsActivity extends FSActivity implements
		GetBroadcastMessageHandler {

	private static final String TAG = "dlo-fs";
	private ListView messagesView;
	private Realm uiThreadRealm;
	private RealmResults<GeneralMessage> generalMessageListener;
	private BroadcastMessageAdapter broadcastMessageAdapter;
	private boolean startedFromNotifications;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Built on the thread that creates the activity, the main thread, so the runnable poll and its
	 * reposts run there.
	 */
	final Handler handler = new Handler();
	private Runnable runnable;
	/**
	 * Upper bound of the poll window; refresh() resets it to now plus 5 seconds before each poll.
	 */
	private long toTs;
	/**
	 * Lower bound shared by the Realm query in refreshFromDb and by each poll; only
	 * handleGetBroadcastMessageOk moves it forward.
	 */
	private long fromTs;
	private static final int ACTION_GET_BROADCASTS = 1000;
	private static final int ACTION_GET_FIRST_MANUAL = 1002;
	/**
	 * Used as a set of message ids, with each key mapped to itself; every access takes the map's
	 * own lock because the UI thread and the worker thread both touch it.
	 */
	private final Map<String, String> unread = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setWorkOrderSkip();
		startedFromNotifications = getIntent().getBooleanExtra(
				"fromNotification", false);
		setWorkOrderSkipIfNotFound(true);

		setContentView(R.layout.activity_notifications);
		setToolbar();
		prepareHeader();
		broadcastMessageAdapter = new BroadcastMessageAdapter(this);

		messagesView = (ListView) findViewById(R.id.messages_view);
		messagesView.setAdapter(broadcastMessageAdapter);
		// The row's BroadcastMessage is read from the view tag; any exception, such as a cast or
		// null failure, is swallowed and the tap does nothing.
		messagesView.setOnItemClickListener((parent, view, position, id) -> {
			if (view != null) {
				try {
					BroadcastMessage bm = (BroadcastMessage) view.getTag();
					if (!bm.isRead()) {
						addUnread(bm.getMsgID());
						markUnreadAsRead();
					}
				}catch(Exception e) {}
			}
		});

		runnable = this::refresh;
		// Initial window: toTs is now plus 5 s and fromTs is 100,000,000 ms (about 27.8 hours)
		// before that.
		toTs = new Date().getTime() + 5000;
		fromTs = toTs - 100000000;
		swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		// The spinner is dismissed at once. The manual fetch covers toTs up to now, and its action
		// code stops the result from scheduling another poll.
		swipeRefreshLayout.setOnRefreshListener(() -> {
			swipeRefreshLayout.setRefreshing(false);

			Utilities.executeTask(new FSGetBroadcastMessagesTask(
					getApplicationContext(), ACTION_GET_FIRST_MANUAL, this,
					toTs, new Date().getTime()));
		});
		// This UI-thread Realm lives as long as the activity and is closed in onDestroy after its
		// listeners are removed.
		uiThreadRealm = RealmProvider.getInstance();
		addChangeListenerToRealm(uiThreadRealm);
	}

	/**
	 * Each call starts its own single-thread executor. The worker opens and closes its own Realm,
	 * looks up every queued id inside one transaction while holding the map lock, sets it read and
	 * then empties the queue.
	 */
	private void markUnreadAsRead() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			if(unread.size() > 0) {
				try(Realm instance = RealmProvider.getInstance()) {
					instance.executeTransaction(r -> {
						synchronized (unread) {
							for(Map.Entry<String, String> u : unread.entrySet()) {
								Log.d(TAG, "*** marking message as read: " + u.getKey());
								GeneralMessage m = instance.where(GeneralMessage.class).equalTo("id", u.getKey()).findFirst();
								m.setRead(true);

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
		handler.removeCallbacks(runnable);
	}

	/**
	 * Builds an async query over all GeneralMessage rows. Its listener runs on the UI thread,
	 * copies inserted rows and then changed rows into BroadcastMessage objects, and passes them to
	 * the adapter in one batch.
	 */
	private void addChangeListenerToRealm(Realm instance) {

		generalMessageListener = instance
				.where(GeneralMessage.class)
				.findAllAsync();
		generalMessageListener
				.addChangeListener((generalMessages, changeSet) -> {
					OrderedCollectionChangeSet.Range[] insertRanges = changeSet
							.getInsertionRanges();
					OrderedCollectionChangeSet.Range[] changeRanges = changeSet
							.getChangeRanges();

					List<BroadcastMessage> msgs = new ArrayList<>();
					for (OrderedCollectionChangeSet.Range range : insertRanges) {
						// The logged end index is inclusive: a range starting at 3 with length 2
						// prints "3 to 4".
						Log.v(TAG, "Inserted range: " + range.startIndex
								+ " to "
								+ (range.length + range.startIndex - 1));
						for (int i = range.startIndex; i < range.startIndex
								+ range.length; i++) {
							BroadcastMessage bm = new BroadcastMessage(
									generalMessages.get(i));

							msgs.add(bm);
						}
					}
					for (OrderedCollectionChangeSet.Range range : changeRanges) {
						Log.v(TAG, "Change range: " + range.startIndex + " to "
								+ (range.length + range.startIndex - 1));
						for (int i = range.startIndex; i < range.startIndex
								+ range.length; i++) {
							BroadcastMessage bm = new BroadcastMessage(
									generalMessages.get(i));

							msgs.add(bm);
						}
					}

					if (msgs.size() > 0) {
						refreshAdapter(msgs);
					}
				});
	}

	/**
	 * The list jumps to the top only when the adapter reports that the batch was accepted.
	 */
	private void refreshAdapter(List<BroadcastMessage> msgs) {
        if (broadcastMessageAdapter.add(msgs)) {
			messagesView.setSelection(0);
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Listeners are removed before the Realm they depend on is closed.
		if (generalMessageListener != null) {
			generalMessageListener.removeAllChangeListeners();
		}
		uiThreadRealm.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The dialog is hidden in the UI-thread callback posted by refreshFromDb.
		showProgressDialog();
		refreshFromDb();
	}

	private void refreshFromDb() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler uiHandler = new Handler(Looper.getMainLooper());

		executor.execute(() -> {

			// This worker-thread realm is closed once the messages are copied.
			Realm instance = RealmProvider.getInstance();
			RealmResults<GeneralMessage> all = instance.where(GeneralMessage.class).greaterThanOrEqualTo("from", new Date(fromTs)).findAll();
			// Rows are copied into plain BroadcastMessage objects because Realm objects are
			// confined to their thread and become invalid once the Realm is closed.
			List<BroadcastMessage> broadcastMessageList = new ArrayList<>();
			for(int i = 0; i < all.size(); i++) {
				if(all.get(i) != null) {
					broadcastMessageList.add(new BroadcastMessage(all.get(i)));
				}
			}
			instance.close();
			uiHandler.post(() -> {
				if(broadcastMessageList.size() > 0) {
					refreshAdapter(broadcastMessageList);
				}
				hideProgressDialog();

				// Starts the poll chain after the stored messages are shown.
				refresh();
			});
		});
	}

	private void addUnread(String msgId) {
		synchronized(unread) {
			unread.put(msgId, msgId);
		}
	}

	private void refresh() {
		toTs = new Date().getTime() + 5000;
		Log.d(TAG, "*** doing refresh from " + fromTs + " to " + toTs);
		Utilities.executeTask(new FSGetBroadcastMessagesTask(getApplicationContext(),
				ACTION_GET_BROADCASTS, this, fromTs, toTs));
	}

	@Override
	public void handleGetBroadcastMessageOk(int action, BroadcastMessages bm) {
		if (bm.getMessages() != null) {
			// fromTs moves to one past the largest message ts that is not less than it. For
			// example, with fromTs 100 and message ts values 150 and 120, it becomes 151. If no
			// message is as new, it is left unchanged.
			long tsMaxUpdate = this.fromTs;
			for (int i = 0; i < bm.getMessages().size(); i++) {
				BroadcastMessage b = bm.getMessages().get(i);
				if (b.getTs() >= tsMaxUpdate) {
					tsMaxUpdate = b.getTs() + 1;
				}
			}

			this.fromTs = tsMaxUpdate;
		}

		Log.d(TAG, "*** doing refresh with new fromts " + this.fromTs);
		// Only automatic polls of a shown screen schedule the next one (onResume polls again),
		// and a pending poll is replaced, so no second polling chain starts.
		if (action != ACTION_GET_FIRST_MANUAL && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
			// call checker again in 15 secs
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 15000);
		}
	}

	@Override
	public void handleError(int action, Exception exception) {
		// An error dialog appears for both manual and automatic fetches.
		new DialogBuilder(this).setMessage(exception).buildErrorDialog();
		// A failed poll is tried again like an answered one.
		if (action == ACTION_GET_BROADCASTS && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 15000);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			goBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same route as the toolbar home button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		// When opened from a notification, MainActivity starts in a fresh, cleared task, so back
		// leads into the app rather than out of it.
		if (startedFromNotifications) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		} else {
			finish();
		}
	}
}
