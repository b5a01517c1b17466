/*
 * Keeps one WorkOrderFlags record per work order id in Realm. checkWorkOrderFlags hands the
 * matching record, or null when none exists, to a consumer. updateWorkOrderFlags finds or creates
 * the record, lets a consumer change it inside a write transaction and upserts it;
 * clearWorkOrderFlags deletes it if present. Update and clear report completion by posting a
 * Runnable to the main thread after the Realm is closed, so UI code runs after the change is
 * committed.
 */
package com.jalvevan.fieldservice;

import android.os.Handler;
import android.os.Looper;

import com.jalvevan.fieldservice.dao.RealmProvider;
import com.jalvevan.fieldservice.dao.WorkOrderFlags;
import com.jalvevan.fieldservice.interfaces.ObjectConsumer;

import io.realm.Realm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads and writes of the per-order flags run off the main thread; each call starts its own
 * single-thread executor, which ends after the call's work, and closes the Realm it opened there.
 */
public class WorkOrderFlagsUtils {

    public static void checkWorkOrderFlags(String woId, ObjectConsumer<WorkOrderFlags> action) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            Realm realm = RealmProvider.getInstance();
            WorkOrderFlags flags = realm.where(WorkOrderFlags.class)
                    .equalTo("woId", woId)
                    .findFirst();
            // The consumer runs on the worker thread while the Realm is still open; a found record
            // should not be used after it returns, since the Realm closes right after.
            action.accept(flags);
            realm.close();
        });
        executorService.shutdown();
    }

    public static void updateWorkOrderFlags(String woId, ObjectConsumer<WorkOrderFlags> action, Runnable callback) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(() -> {
            Realm realm = RealmProvider.getInstance();

            WorkOrderFlags existingFlags = realm.where(WorkOrderFlags.class)
                    .equalTo("woId", woId)
                    .findFirst();

            final WorkOrderFlags workOrderFlags;
            // A missing record is created unmanaged with only its woId set, before the consumer
            // sees it.
            if (existingFlags == null) {
                workOrderFlags = new WorkOrderFlags();
                workOrderFlags.setWoId(woId);
            } else {
                workOrderFlags = existingFlags;
            }

            // Running the consumer inside the transaction lets it change an existing managed
            // record, and insertOrUpdate then writes a newly created one as well.
            realm.executeTransaction(r -> {
                action.accept(workOrderFlags);
                realm.insertOrUpdate(workOrderFlags);
            });
            realm.close();

            if (callback != null) {
                handler.post(callback);
            }
        });
        executorService.shutdown();
    }

    public static void clearWorkOrderFlags(String woId, Runnable action) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(() -> {
            Realm realm = RealmProvider.getInstance();

            WorkOrderFlags flags = realm.where(WorkOrderFlags.class)
                    .equalTo("woId", woId)
                    .findFirst();

            if (flags != null) {
                realm.executeTransaction(r -> {
                    flags.deleteFromRealm();
                });
            }
            realm.close();

            // The action is posted whether or not a record existed, so callers hear back in both
            // cases.
            handler.post(action);
        });
        executorService.shutdown();
    }

}
