/*
 * Keeps chat messages in one on-device SQLite table and provides inserts, status and attachment
 * updates, a stanza lookup and deletions over it. The database opens lazily through
 * getWritableDatabase. onCreate runs the statements in mCreateEntries. onUpgrade drops the table,
 * blanks one stored preference and rebuilds the schema. Rows are addressed either by
 * conversationid, which SQLite assigns on insert, or by stanzaid. Every write method catches its
 * own exceptions, logs them and returns void, so callers get no signal that a write failed.
 */
package com.solnebex.kapchatsdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

public class KapchatDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs, which
     * discards every stored message instead of migrating it.
     */
    private static final int CUR_DATABASE_VERSION = 2;
    private static String DB_NAME = "KapchatSDKDatabase_db";

    /**
     * onCreate executes these schema statements in list order, both on first open and after an
     * upgrade.
     */
    private static final ArrayList<String> mCreateEntries = new ArrayList<String>();

    static {
        // The column order here fixes the positional indexes in insertMessage: conversationid is
        // 1, fromjid 2, image 12 and stanzaid 13. Image is the only column without NOT NULL.
        mCreateEntries.add("CREATE TABLE kapchatmessages (conversationid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "fromjid TEXT NOT NULL, tojid TEXT NOT NULL, senddate TEXT NOT NULL, "
                + "message TEXT NOT NULL, messagetype TEXT NOT NULL,messagestatus TEXT NOT NULL , "
                + "mime TEXT NOT NULL , mimeurl TEXT NOT NULL, download TEXT NOT NULL, downloadpath TEXT NOT NULL, "
                + "image BLOB, stanzaid TEXT NOT NULL )");

    }

    /**
     * Held only so onUpgrade can reach SharedPreferences; the null check there lets an upgrade
     * proceed without it.
     */
    private Context context = null;

    public KapchatDatabaseHelper(Context context) {
        super(context, DB_NAME, null, CUR_DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : mCreateEntries) {
            db.execSQL(table);
            Log.d("kapcat", "executing  tables " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls onUpgrade only when the stored version is below
        // CUR_DATABASE_VERSION, so this check holds whenever it runs. For example, going from 1 to
        // 2 drops the table.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS kapchatmessages ");
            if (context != null) {
                SharedPreferences preferences = context.getSharedPreferences("kapchatpreference", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = preferences.edit();
                // The "lastLogout" value is blanked together with the table. commit writes
                // synchronously, so the preference is saved before the schema is rebuilt.
                editor.putString("lastLogout", "");
                editor.commit();
            }
            // Rebuilds the empty schema through the same path as a fresh install.
            onCreate(db);
        }
    }

    public void insertMessage(String fromjid, String tojid, String sendate, String message,
                              String messagetype, String messagestatus, String mime, String mimeurl, String download,
                              String downloadurl, byte[] image, String stanzaid) {

        Log.d("kapchat", "message is inserting");

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // The thirteen placeholders map one to one onto the thirteen columns. bindString
            // rejects null, so a null text argument other than stanzaid throws, and the row is
            // logged and not inserted.
            String QUERY = "INSERT  INTO kapchatmessages VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            SQLiteStatement stmt = db.compileStatement(QUERY);
            // The finally block always marks this transaction successful and ends it. If
            // getWritableDatabase threw, db is still null there, and the resulting
            // NullPointerException is caught by the inner handler.
            db.beginTransaction();
            stmt.clearBindings();
            // conversation id is null   - sql **autoincrement **

            stmt.bindString(2, fromjid);
            stmt.bindString(3, tojid);
            stmt.bindString(4, sendate);
            stmt.bindString(5, message);
            stmt.bindString(6, messagetype);
            stmt.bindString(7, messagestatus);
            stmt.bindString(8, mime);
            stmt.bindString(9, mimeurl);
            stmt.bindString(10, download);
            stmt.bindString(11, downloadurl);
            // bindBlob rejects a null array, so a missing image is stored as NULL.
            if (image == null)
                stmt.bindNull(12);
            else
                stmt.bindBlob(12, image);
            // A missing stanza id is stored as the text "0", so every such row shares that value
            // for isMessagePresent and updateMessageStatus.
            if (stanzaid == null)
                stmt.bindString(13, "0");
            else
                stmt.bindString(13, stanzaid);
            stmt.execute();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("kapchat", "exception on message insertion");
        } finally {
            try {
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs one update by conversationid with no explicit transaction. ContentValues accepts null,
     * so a null image is written as SQL NULL.
     */
    public void updateStatusFromDownload(String conversationId, String messageStatus, String imageUrl, String downloadStatus, String downloadPath, byte[] image) {
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues dataToInsert = new ContentValues();
            dataToInsert.put("messagestatus", messageStatus);
            dataToInsert.put("mimeurl", imageUrl);
            dataToInsert.put("download", downloadStatus);
            dataToInsert.put("downloadpath", downloadPath);
            dataToInsert.put("image", image);
            // If no row has this id, nothing changes; the affected-row count is not returned.
            db.update("kapchatmessages", dataToInsert, "conversationid=?", new String[]{String.valueOf(conversationId)});
        } catch (Exception e) {
            Log.d("kapchat", "exception on updation in chathistory");
            e.printStackTrace();
        }

    }

    public void updateStatusUsingConversationId(String conversationId, String messageStatus) {
        SQLiteDatabase db = null;
        try {

            String QUERY = "UPDATE kapchatmessages SET messagestatus = ? WHERE conversationid= ?;";

            db = this.getWritableDatabase();
            SQLiteStatement stmt = db.compileStatement(QUERY);
            db.beginTransaction();
            stmt.clearBindings();
            // String.valueOf on a null String yields the text "null", so a null status or id is
            // bound as "null" rather than rejected. A null id then matches no row.
            stmt.bindString(1, String.valueOf(messageStatus));
            stmt.bindString(2, String.valueOf(conversationId));
            stmt.execute();
            stmt.close();
        } catch (Exception e) {
            Log.d("kapchat", "exception on updation in chathistory");
            e.printStackTrace();
        } finally {
            try {
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void updateMessageStatus(String stanzaId, String messageStatus, String date) {
        SQLiteDatabase db = null;
        try {

            // Matches by stanzaid, so every row sharing the id is updated. For example, all rows
            // stored with "0" would get the same status and date.
            String QUERY = "UPDATE kapchatmessages SET messagestatus = ?, senddate = ? WHERE stanzaid= ?;";

            db = this.getWritableDatabase();
            SQLiteStatement stmt = db.compileStatement(QUERY);
            db.beginTransaction();
            stmt.clearBindings();
            stmt.bindString(1, String.valueOf(messageStatus));
            stmt.bindString(2, String.valueOf(date));
            stmt.bindString(3, String.valueOf(stanzaId));
            stmt.execute();
            stmt.close();
        } catch (Exception e) {
            Log.d("kapchat", "exception on updation in chathistory");
            e.printStackTrace();
        } finally {
            try {
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void updateAttachmentStatus(String conversationId, String stanzaId, String messageStatus, String date) {
        SQLiteDatabase db = null;
        try {

            // Locates the row by its SQLite id and writes the stanza id, status and date into it
            // in one statement.
            String QUERY = "UPDATE kapchatmessages SET messagestatus = ?, stanzaid = ?, senddate = ? WHERE conversationid= ?;";

            db = this.getWritableDatabase();
            SQLiteStatement stmt = db.compileStatement(QUERY);
            db.beginTransaction();
            stmt.clearBindings();
            stmt.bindString(1, String.valueOf(messageStatus));
            stmt.bindString(2, String.valueOf(stanzaId));
            stmt.bindString(3, String.valueOf(date));
            stmt.bindString(4, String.valueOf(conversationId));
            stmt.execute();
            stmt.close();
        } catch (Exception e) {
            Log.d("kapchat", "exception on updation in chathistory");
            e.printStackTrace();
        } finally {
            try {
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void updateAttachmentMessage(String conversationId, String imageUrl, String messageStatus) {

        SQLiteDatabase db = null;

        try {

            // Changes only the status and URL; the download flag, path and image are left as
            // stored.
            String QUERY = "UPDATE kapchatmessages SET messagestatus = ?,mimeurl = ?  WHERE conversationid= ?;";

            db = this.getWritableDatabase();
            SQLiteStatement stmt = db.compileStatement(QUERY);
            db.beginTransaction();
            stmt.clearBindings();
            stmt.bindString(1, String.valueOf(messageStatus));
            stmt.bindString(2, String.valueOf(imageUrl));
            stmt.bindString(3, String.valueOf(conversationId));
            stmt.execute();
            stmt.close();
        } catch (Exception e) {
            Log.d("test", "exception on updating attach message");
            e.printStackTrace();
        } finally {

            try {
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns true when at least one row carries stanzaId. It returns false when nothing matches
     * and also when the query throws, so an error reads as absent.
     */
    public Boolean isMessagePresent(String stanzaId) {

        Boolean result = false;
        Cursor cursor = null;

        try {

            String QUERY = "SELECT * FROM kapchatmessages WHERE stanzaid= ?;";

            // A writable handle is used for this read; it opens or creates the database the same
            // way as the write methods.
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(QUERY, new String[]{String.valueOf(stanzaId)});
            if (cursor.getCount() > 0)
                result = true;
            else
                result = false;
        } catch (Exception e) {
            Log.d("kapchat", "exception on updation in chathistory");
            e.printStackTrace();

        } finally {

            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    // removes every stored message
    public void deleteMessage(){
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // Removes rows but keeps the table. Under AUTOINCREMENT, new conversationid values
            // continue above the highest id ever used rather than restarting at 1.
            String QUERY = "DELETE FROM kapchatmessages ";
            SQLiteStatement stmt = db.compileStatement(QUERY);
            db.beginTransaction();
            stmt.clearBindings();
            stmt.execute();
            stmt.close();
        } catch (Exception e) {
            Log.d("kapchat", "exception on updating grouplast message");
            e.printStackTrace();
        } finally {
            try {
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteMultiple(ArrayList<String> conversationIdArray){

        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();
            // Each id gets its own delete call. Ids that match no row, or repeat, simply remove
            // nothing. A null list throws here and is caught.
            for (int i =0; i < conversationIdArray.size(); i++) {
                db.delete("kapchatmessages", "conversationid" + " = ?", new String[]{String.valueOf(conversationIdArray.get(i))});
            }
            // The transaction opens after the loop, so the deletes above each commit on their own,
            // and the finally block ends a transaction holding no statements.
            db.beginTransaction();

        } catch (Exception e) {
            Log.d("kapchat", "exception on updating attach message");
            e.printStackTrace();
        } finally {

            try {
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    public void deleteTables(String tableName){

        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();
            // A null where clause removes every row of the named table. The name is passed
            // straight into the generated SQL.
            db.delete(tableName, null, null);
            // As in deleteMultiple, the transaction begins after the delete, so it wraps no
            // statement.
            db.beginTransaction();
        } catch (Exception e) {
            Log.d("kapchat", "exception on updating attach message");
            e.printStackTrace();
        } finally {

            try {
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
