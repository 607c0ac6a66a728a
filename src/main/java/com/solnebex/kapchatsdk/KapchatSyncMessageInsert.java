/*
 * Stores a batch of messages in the local database on a background thread, skipping any whose
 * stanza id is already stored, and broadcasts each newly stored message. doInBackground first
 * reads the highest conversationid, renumbers the batch to follow it, then inserts each message or
 * flags it as already present. onPostExecute drops the flagged entries and passes what remains to
 * the listener. The batch must be given as the first argument to execute.
 */
package com.solnebex.kapchatsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.solnebex.kapchatsdk.database.KapchatDatabaseHelper;
import com.solnebex.kapchatsdk.database.KapchatDatabaseInstance;
import com.solnebex.kapchatsdk.interfaces.IkapchatMessages;

import java.util.ArrayList;

public class KapchatSyncMessageInsert extends AsyncTask<ArrayList<KapchatMessageList>, Void, Void> {

    ArrayList<KapchatMessageList> messageLists;
    Context context = null;
    private KapchatDatabaseHelper mDatabase;
    /**
     * Set to true once any message in the batch is inserted.
     */
    Boolean isMessageInserted = false;

    IkapchatMessages ikapchatMessages = null;

    public KapchatSyncMessageInsert(Context context, IkapchatMessages ikapchatMessages) {
        this.context = context;
        mDatabase = KapchatDatabaseInstance.getDbInstance(context);
        this.isMessageInserted = false;
        this.ikapchatMessages = ikapchatMessages;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(ArrayList<KapchatMessageList>... arrayLists) {
        // Only the first list passed to execute is processed.
        messageLists = arrayLists[0];
        int lastId = 0;
        if (messageLists != null) {

            // last stored conversation id, used to number the new messages
            Cursor cursor = query(null, null, "kapchatmessages", null, 0 + "");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        lastId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("conversationid")));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
            for (int i = 0; i < messageLists.size(); i++) {
                // With lastId 57 and a batch of three, the messages are given ids "58", "59" and
                // "60"; when lastId is 0 the ids they arrived with are kept.
                if (lastId != 0)
                    messageLists.get(i).setConversationId((lastId + 1 + i) + "");
                // A stanza id of "0" is always inserted, even when a row with that id already
                // exists.
                if (!mDatabase.isMessagePresent(messageLists.get(i).getStanzaId()) || messageLists.get(i).getStanzaId().equalsIgnoreCase("0")) {
                    isMessageInserted = true;
                    mDatabase.insertMessage(messageLists.get(i).getFromJid(), messageLists.get(i).getToJid(),
                            messageLists.get(i).getSendDate(), messageLists.get(i).getMessage(), messageLists.get(i).getMessageType(),
                            messageLists.get(i).getMessageStatus(), messageLists.get(i).getMime(), messageLists.get(i).getMimeurl(),
                            messageLists.get(i).getDownload(), messageLists.get(i).getDownloadPath(),
                            messageLists.get(i).getBlob(),
                            messageLists.get(i).getStanzaId());
                    Bundle msgBundle = new Bundle();
                    // Message type "2" is reported as "Sent", and every other value is reported as
                    // "Received".
                    if (messageLists.get(i).getMessageType().equalsIgnoreCase("2")) {
                        msgBundle.putString("messageType", "Sent");
                    } else {
                        msgBundle.putString("messageType", "Received");
                    }
                    msgBundle.putString("message", "" + messageLists.get(i).getMessage());
                    Intent messageReceiveIntent = new Intent("com.solnebex.message");
                    // Setting the package limits delivery of the broadcast to receivers in this
                    // app.
                    messageReceiveIntent.setPackage(context.getPackageName());
                    messageReceiveIntent.putExtras(msgBundle);
                    context.sendBroadcast(messageReceiveIntent);
                } else {
                    // Flagged rather than removed here, so the loop indices over the list stay
                    // valid.
                    messageLists.get(i).setMessagePresent(true);
                }
            }
        }
        return null;


    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (ikapchatMessages != null) {

            if (messageLists != null && messageLists.size() > 0) {
                // Walking backwards keeps the indices still to be visited valid: removing index 2
                // of 3 leaves indices 0 and 1 where they were.
                for (int i = messageLists.size() - 1; i >= 0; i--) {
                    if (messageLists.get(i).isMessagePresent)
                        messageLists.remove(i);
                }
            }

            // Called even when nothing was inserted, in which case the list is empty or null.
            ikapchatMessages.updateMessageList(true, messageLists);
        }

    }

    /**
     * Returns an open cursor that doInBackground closes after reading it.
     */
    @SuppressLint("Recycle")
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String paginationList) {
        SQLiteDatabase db = KapchatDatabaseInstance.getDbInstance(context).getReadableDatabase();
        return db.rawQuery(
                "SELECT * FROM kapchatmessages ORDER BY conversationid DESC LIMIT 1;", null);
    }
}
