/*
 * Fetches a work order's chat messages for a time window and stores the ones not already saved
 * locally. The order id and both bounds go into the query string. MiddlewareHandler parses the
 * JSON into ChatMessages and inserts new WorkOrderMessage rows in one Realm transaction on a
 * background thread. It then calls handleGetChatMessageOk on the main thread.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalvevan.fieldservice.api.ChatMessage;
import com.jalvevan.fieldservice.api.ChatMessages;
import com.jalvevan.fieldservice.dao.RealmProvider;
import com.jalvevan.fieldservice.dao.WorkOrderMessage;
import com.google.gson.Gson;

import io.realm.Realm;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FSGetChatMessagesTask extends FSTask<Void> {

	private static final String TAG = "dlo-fs-task";

	public FSGetChatMessagesTask(Context context,
                                 int action, String wo, GetChatMessageHandler handler, long from, long to) {
		super(context, new MiddlewareHandler(handler), action, "fschat/wo?order="+wo+"&fromTS="+from+"&toTS="+to);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	private static class MiddlewareHandler implements FSTaskHandler<String, Void> {

		private final GetChatMessageHandler handler;

		public MiddlewareHandler(GetChatMessageHandler handler) {
			this.handler = handler;
		}

		@Override
		public void handleOk(int action, Void data, String result) {
			final ChatMessages messages = getMessages(result);
			// No callback reaches the caller when the body parses to null or has no message list.
			if (messages == null || messages.getMessages() == null) {
				return;
			}
			ExecutorService executor = Executors.newSingleThreadExecutor();
			final Handler mainHandler = new Handler(Looper.getMainLooper());
			executor.execute(() -> {
                // Opened on the executor thread because a Realm instance may only be used on the
                // thread that created it.
                try (Realm localRealm = RealmProvider.getInstance()) {
                    localRealm.executeTransaction(realm -> {
                        List<ChatMessage> receivedMessages = messages.getMessages();
                        for (ChatMessage m : receivedMessages) {
                            WorkOrderMessage msg = localRealm.where(WorkOrderMessage.class).equalTo("id", m.getMsgID()).findFirst();
                            // Only unknown ids are inserted and stored rows are left as they are;
                            // the callback still gets every parsed message, old or new.
                            if (msg == null) {
                                localRealm.insert(m.asWorkOrderMessage());
                            }
                        }
                    });
                }
                mainHandler.post(() -> {
                    handler.handleGetChatMessageOk(action, messages);
                });
            });
            executor.shutdown();
		}

		@Override
		public void handleError(int action, Void data, Exception error) {
			handler.handleError(action, error);
		}

		private ChatMessages getMessages(String result) {
			Gson gson = new Gson();
			return gson.fromJson(result, ChatMessages.class);
		}

	}

}
