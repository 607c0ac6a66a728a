/*
 * Creates the database helper lazily and shares the one instance.
 */
package com.solnebex.kapchatsdk.database;

import android.content.Context;

/**
 * Hands out the one KapchatDatabaseHelper of the process.
 */
public class KapchatDatabaseInstance {
    private static KapchatDatabaseHelper dbInstance = null;

    /**
     * synchronized keeps two first calls from making two helpers, and the application context
     * keeps the helper from holding an activity.
     */
    public static synchronized KapchatDatabaseHelper getDbInstance(Context context) {
        if (dbInstance == null) {
            dbInstance = new KapchatDatabaseHelper(context.getApplicationContext());
        }
        return dbInstance;
    }
}
