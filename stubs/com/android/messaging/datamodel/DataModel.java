// Stand-in for AOSP Messaging's data model singleton (the app is not on these machines); the
// app sets it up with its context when it starts.
package com.android.messaging.datamodel;

import android.content.Context;

public class DataModel {
    private static DataModel instance;
    private final Context context;
    private final DatabaseWrapper database = new DatabaseWrapper();

    private DataModel(Context context) {
        this.context = context;
    }

    public static synchronized void setUp(Context context) {
        instance = new DataModel(context);
    }

    public static synchronized DataModel get() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public DatabaseWrapper getDatabase() {
        return database;
    }
}
