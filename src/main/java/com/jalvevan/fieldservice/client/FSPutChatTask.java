/*
 * Sends a chat message request as a PUT to fschat/wo. MiddlewareHandler parses the reply as
 * ChatMessages. It then inserts into Realm, on a background thread, each message whose id is not
 * stored yet, and afterwards posts handlePutChatMessageOk to the main thread. Errors pass straight
 * to the caller's handler.
 */
package com.jalvevan.fieldservice.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalvevan.fieldservice.api.ChatMessage;
import com.jalvevan.fieldservice.api.ChatMessageRequest;
import com.jalvevan.fieldservice.api.ChatMessages;
import com.jalvevan.fieldservice.dao.RealmProvider;
import com.jalvevan.fieldservice.dao.WorkOrderMessage;
import com.google.gson.Gson;

import io.realm.Realm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FSPutChatTask extends FSTask<ChatMessageRequest> {

    private final static String TAG = "dlo-fs-task";

    public FSPutChatTask(Context context, int action, PutChatMessageHandler handler) {

        super(context, new MiddlewareHandler(handler),
                action, "fschat/wo");

        // Set after the base constructor, which is what marks this request as a PUT.
        this.isPut = true;

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    private static class MiddlewareHandler implements FSTaskHandler<String, ChatMessageRequest> {

        private final PutChatMessageHandler handler;

        public MiddlewareHandler(PutChatMessageHandler handler) {
            this.handler = handler;
        }

        @Override
        public void handleOk(int action, ChatMessageRequest request, String response) {
            Gson gson = new Gson();
            final ChatMessages chatMessages = gson.fromJson(response, ChatMessages.class);

            // A reply with no messages goes to the handler as it came, with nothing to store.
            if (chatMessages != null && chatMessages.getMessages() != null) {
                // A new executor is created per reply and shut down once its one task is queued,
                // so its thread ends when the task does.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler uiHandler = new Handler(Looper.getMainLooper());

                executor.execute(() -> {
                    // The Realm instance is opened and closed on the executor's thread, because
                    // Realm instances are confined to the thread that opened them.
                    try(Realm realm = RealmProvider.getInstance()) {

                        realm.executeTransaction(r -> {

                            for (ChatMessage chatMessage : chatMessages.getMessages()) {
                                // Looking each message up by its msgID makes repeated replies
                                // harmless: stored messages are left as they are and only new ones
                                // are inserted.
                                WorkOrderMessage workOrderMessage =
                                        realm.where(WorkOrderMessage.class)
                                                .equalTo("id", chatMessage.getMsgID()).findFirst();
                                if (workOrderMessage == null) {
                                    realm.insert(chatMessage.asWorkOrderMessage());
                                }
                            }

                        });

                    }

                    // Posted only after the transaction commits and Realm closes. If the
                    // transaction throws, the handler is never called.
                    uiHandler.post(() -> {
                        handler.handlePutChatMessageOk(action, chatMessages);
                    });

                });
                executor.shutdown();

            } else {
                // chatMessages may be null here, and the handler must accept that.
                handler.handlePutChatMessageOk(action, chatMessages);
            }
        }

        @Override
        public void handleError(int action, ChatMessageRequest request, Exception error) {
            handler.handleError(action, error);
        }
    }

}
