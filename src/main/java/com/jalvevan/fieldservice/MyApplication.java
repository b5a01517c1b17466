/*
 * Initialises Realm as soon as the application context is attached, before any component opens a
 * database.
 */
package com.jalvevan.fieldservice;

import android.app.Application;
import android.content.Context;

import io.realm.Realm;

public class MyApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Realm.init(this);
    }
}
