/*
 * Opens the local SQLite database and builds its schema. The schema has a message table and a
 * contact table, each keyed by the pair of _id and table_number. A trigger deletes, when a contact
 * row is deleted, every message whose contact column equals that row's _id, whatever its
 * table_number. Any change of schema version, up or down, drops and recreates everything, so
 * stored rows are not carried over. When the class loads, it starts one low-priority background
 * thread and a Handler on that thread's looper, for posting work off the calling thread.
 */
package com.mt.app.spaces.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;

public class SpacDbHelper extends SQLiteOpenHelper {
    /**
     * Raising or lowering this number makes the framework call onUpgrade or onDowngrade on the
     * next open, which wipes both tables.
     */
    public static final int DATABASE_VERSION = 8;
    public static final String DATABASE_NAME = "Spaces.db";
    public static HandlerThread thread = new HandlerThread("DbHandler");
    public static Handler sDbHandler;

    static
    {   thread.setPriority(Thread.MIN_PRIORITY);
        // The thread must be started before getLooper, which returns null for a thread that has
        // not been started.
        thread.start();
        sDbHandler = new Handler(thread.getLooper());
    }
    private Context context;

    public SpacDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Drops and creates run in one transaction so a failure leaves no half-built schema. The
        // drops let onUpgrade and onDowngrade reuse this method on an existing database.
        db.beginTransaction();

        try {
            // Drop table
            db.execSQL("DROP TABLE IF EXISTS message;");

            // Message table
            db.execSQL("CREATE TABLE message (" +
                    "_id INT NOT NULL, " +
                    "table_number INT NOT NULL, " +
                    "contact INT NOT NULL, " +
                    "received INT (1) NOT NULL DEFAULT (0), " +
                    "date INT NOT NULL DEFAULT (0), " +
                    "favourite INT (1) DEFAULT (0) NOT NULL, " +
                    "in_garbage INT (1) NOT NULL DEFAULT (0), " +
                    "tmp INT (1) NOT NULL DEFAULT (0), " +
                    "not_read INT NOT NULL DEFAULT (0), " +
                    "data BLOB NOT NULL, " +
                    "PRIMARY KEY( _id, table_number )" +
                    ");");

            // Drop table
            db.execSQL("DROP TABLE IF EXISTS contact;");

            // Contact table
            db.execSQL("CREATE TABLE contact (" +
                    "_id INT NOT NULL, " +
                    "table_number INT NOT NULL, " +
                    "contact_type INT (0) NOT NULL DEFAULT (0), " +
                    "mtime INT DEFAULT (0) NOT NULL, " +
                    "data BLOB NOT NULL, " +
                    "PRIMARY KEY( _id, table_number )" +
                    ");");

            // Drop "delete from contact" trigger.
            db.execSQL("DROP TRIGGER IF EXISTS ON_CONTACT_DELETE;");

            // Create "delete from contact" trigger.
            db.execSQL("CREATE TRIGGER ON_CONTACT_DELETE AFTER DELETE " +
                    "ON contact " +
                    "FOR EACH ROW " +
                    "BEGIN " +
                    "DELETE FROM message " +
                    "WHERE message.contact = OLD._id; " +
                    "END;");

            // Reached only when every statement succeeded; without it endTransaction rolls all of
            // them back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
