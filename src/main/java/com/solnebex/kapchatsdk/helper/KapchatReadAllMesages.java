/*
 * Loads every row of the kapchatmessages table on a background thread and hands the result to an
 * IkapchatMessages callback on the main thread. doInBackground fills messageLists from the cursor
 * that query returns. onPostExecute reads that same list, and AsyncTask runs it only after
 * doInBackground has finished, so the list is complete by then. The list is delivered only when
 * the task was built with a pagination count of zero.
 */
package com.solnebex.kapchatsdk.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.solnebex.kapchatsdk.KapchatMessageList;
import com.solnebex.kapchatsdk.database.KapchatDatabaseInstance;
import com.solnebex.kapchatsdk.interfaces.IkapchatMessages;

import java.util.ArrayList;

public class KapchatReadAllMesages extends AsyncTask<Void, Void, Void> {
    Context context;
    ArrayList<KapchatMessageList> messageLists = new ArrayList<>();
    IkapchatMessages ikapchatMessages;
    /**
     * Passed to query as the sort-order string, which query does not read, so its only effect is
     * to gate the callback in onPostExecute.
     */
    int paginationCount = 0;

    public KapchatReadAllMesages(Context context, IkapchatMessages ikapchatMessages, int paginationCount) {
        this.context = context;
        this.ikapchatMessages = ikapchatMessages;
        this.paginationCount = paginationCount;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... strings) {
        messageLists.clear();
        Cursor cursor = query(null, null, "kapchatmessages", null, paginationCount + "");

        if (cursor != null && cursor.moveToFirst()) {
            do {

                try {
                    KapchatMessageList messageList = new KapchatMessageList();
                    // Each column is looked up by name. If any read in a row throws, for example
                    // on a column the cursor lacks, the catch logs it and that row is left out
                    // while the other rows still load.
                    messageList.conversationId = cursor.getString(cursor.getColumnIndex("conversationid"));
                    messageList.message = cursor.getString(cursor.getColumnIndex("message"));
                    messageList.fromJid = cursor.getString(cursor.getColumnIndex("fromjid"));
                    messageList.toJid = cursor.getString(cursor.getColumnIndex("tojid"));
                    messageList.sendDate = cursor.getString(cursor.getColumnIndex("senddate"));
                    messageList.messageType = cursor.getString(cursor.getColumnIndex("messagetype"));
                    messageList.messageStatus = cursor.getString(cursor.getColumnIndex("messagestatus"));
                    messageList.mime = cursor.getString(cursor.getColumnIndex("mime"));
                    messageList.mimeurl = cursor.getString(cursor.getColumnIndex("mimeurl"));
                    messageList.download = cursor.getString(cursor.getColumnIndex("download"));
                    messageList.downloadPath = cursor.getString(cursor.getColumnIndex("downloadpath"));
                    // The image column is read as raw bytes for every row, unlike
                    // KapchatReadOfflineMessage, which copies it only when the downloaded file is
                    // missing.
                    messageList.blob = cursor.getBlob(cursor.getColumnIndex("image"));
                    messageList.stanzaId = cursor.getString(cursor.getColumnIndex("stanzaid"));

                    messageLists.add(messageList);
                } catch (Exception e) {
                    Log.d("message", "exception on message reading");
                    e.printStackTrace();
                }


            } while (cursor.moveToNext());

        }
        // The cursor is closed only after the loop because every moveToNext call uses it; a null
        // cursor is skipped.
        if (cursor != null)
            cursor.close();


        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // With a nonzero count the list is still built, but it is never passed to the callback.
        if (paginationCount == 0)
            ikapchatMessages.getMessageList(messageLists);
    }

    /**
     * All five parameters are ignored, so this always returns every message ordered by
     * conversationid descending; the caller must close the returned cursor.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = KapchatDatabaseInstance.getDbInstance(context).getReadableDatabase()
                .rawQuery("SELECT  * FROM kapchatmessages ORDER BY conversationid DESC ", null);
        return cursor;
    }
}
