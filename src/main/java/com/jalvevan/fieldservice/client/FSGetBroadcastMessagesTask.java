/*
 * Fetches broadcast messages for a time window and merges them into the local Realm store before
 * telling the caller. The query sends from and to as fromTS and toTS. MiddlewareHandler parses the
 * raw JSON into BroadcastMessages and writes them on a background thread. It then calls
 * handleGetBroadcastMessageOk on the main thread with everything it received. Request errors go
 * straight to the caller's handleError.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalvevan.fieldservice.api.BroadcastMessage;
import com.jalvevan.fieldservice.api.BroadcastMessages;
import com.jalvevan.fieldservice.dao.GeneralMessage;
import com.jalvevan.fieldservice.dao.RealmProvider;
import com.google.gson.Gson;

import io.realm.Realm;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FSGetBroadcastMessagesTask extends FSTask<Void> {

	private static final String TAG = "dlo-fs-task";

	public FSGetBroadcastMessagesTask(Context context,
                                      int action, GetBroadcastMessageHandler handler, long from, long to) {
		super(context, new MiddlewareHandler(handler), action, "fschat/broadcast?fromTS="+from+"&toTS="+to);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	private static class MiddlewareHandler implements FSTaskHandler<String, Void> {

		private final GetBroadcastMessageHandler handler;

		public MiddlewareHandler(GetBroadcastMessageHandler handler) {
			this.handler = handler;
		}

		@Override
		public void handleOk(int action, Void data, final String result) {
			final BroadcastMessages messages = getMessages(result);
			// A null parse or a missing list ends here without any callback to the caller.
			if (messages == null || messages.getMessages() == null) {
				return;
			}
			// The Realm write runs on its own thread so the main thread is not blocked; the
			// executor is shut down once the write is queued, so its thread ends with it.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			final Handler mainHandler = new Handler(Looper.getMainLooper());
			executor.execute(() -> {
                // Realm instances are bound to the thread that opened them, so this one is opened
                // and closed inside the executor task, and it is closed before the callback is
                // posted.
                try (Realm localRealm = RealmProvider.getInstance()) {
                    localRealm.executeTransaction(realm -> {
                        List<BroadcastMessage> receivedMessages = messages.getMessages();
                        for (BroadcastMessage m : receivedMessages) {
                            // Messages are matched on id: an unknown id is inserted, and a known
                            // one only has its content and dispatch refreshed.
                            GeneralMessage msg = localRealm.where(GeneralMessage.class).equalTo("id", m.getMsgID()).findFirst();
                            if (msg == null) {
                                localRealm.insert(m.asGeneralMessage());
                            } else {
                                // A stored null is never replaced: stored "a" with incoming "b"
                                // becomes "b", but stored null stays null.
                                if (msg.getContent() != null && !msg.getContent().equals(m.getMessage())) {
                                    msg.setContent(m.getMessage());
                                }
                                if (msg.getDispatch() != null && !msg.getDispatch().equals(m.getDispatch())) {
                                    msg.setDispatch(m.getDispatch());
                                }
                            }
                        }
                    });
                }
                // Skipped if the transaction throws, since the exception ends the executor task
                // before this post.
                mainHandler.post(() -> {
                    handler.handleGetBroadcastMessageOk(action, messages);
                });
            });
            executor.shutdown();
		}

		@Override
		public void handleError(int action, Void data, Exception error) {
			handler.handleError(action, error);
		}

		private BroadcastMessages getMessages(String result) {
			Gson gson = new Gson();
			return gson.fromJson(result, BroadcastMessages.class);
		}

	}

}
