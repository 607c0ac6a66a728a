/*
 * Loads one page of up to 20 stored chat messages on a background thread and hands it to an
 * IkapchatMessages listener. doInBackground runs query with the page offset, turns each cursor row
 * into a KapchatMessageList and collects them in messageLists; onPostExecute then delivers that
 * list on the UI thread. Offset 0 goes to getMessageList in newest-first order, while any other
 * offset is reversed to oldest-first and goes to getPaginationList. A row's stored image blob is
 * read only when its downloaded file cannot be found on external storage.
 */
package com.solnebex.kapchatsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.solnebex.kapchatsdk.database.KapchatDatabaseInstance;
import com.solnebex.kapchatsdk.interfaces.IkapchatMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class KapchatReadMessages extends AsyncTask<Void, Void, Void> {

    Context context;
    IkapchatMessages ikapchatMessages;

    /**
     * Row offset used in the LIMIT clause; it also decides which listener callback receives the
     * result, with 0 meaning the first page.
     */
    int paginationCount = 0;

    ArrayList<KapchatMessageList> messageLists = new ArrayList<KapchatMessageList>();

    public KapchatReadMessages(Context context, IkapchatMessages ikapchatMessages, int paginationCount) {
        this.context = context;
        this.ikapchatMessages = ikapchatMessages;
        this.paginationCount = paginationCount;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(Void... voids) {
        messageLists.clear();

        KapchatMessageList messageList = null;
        // The offset becomes the first number of "limit offset,20", so a paginationCount of 40
        // returns rows 41 to 60 in descending senddate order.
        Cursor cursor = query(null, null, "kapchatmessages", null, "" + paginationCount);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Each row is read in its own try block, so a row that throws, such as one whose
                // downloadpath is null and fails equalsIgnoreCase, is logged and left out while
                // later rows are still read.
                try {
                    messageList = new KapchatMessageList();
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

                    //if the downloaded path is "0" don't check the file existence in external storage
                    if (!messageList.downloadPath.equalsIgnoreCase("0")) {

                        //a path starting with the external storage path is checked as it is,
                        //otherwise the path is taken as relative to external storage
                        //the stored image is only loaded when the file is missing
                        if (messageList.downloadPath.startsWith(Environment.getExternalStorageDirectory().toString())) {
                            if (!new File(messageList.downloadPath).exists())
                                messageList.blob = cursor.getBlob(cursor.getColumnIndex("image"));
                        } else {
                            // The stored path is joined to the storage root with no separator
                            // added, so "/Kapchat/a.jpg" is looked up as the root followed by
                            // "/Kapchat/a.jpg".
                            if (!new File(Environment.getExternalStorageDirectory() + messageList.downloadPath).exists())
                                messageList.blob = cursor.getBlob(cursor.getColumnIndex("image"));
                        }
                    }
                    messageList.stanzaId = cursor.getString(cursor.getColumnIndex("stanzaid"));
                    // The object is added only after every column, including the optional blob,
                    // has been read without an exception.
                    messageLists.add(messageList);
                } catch (Exception e) {
                    Log.d("message", "exception on message reading");
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        // Closed whether or not any rows were found, since a cursor with no rows still holds
        // resources.
        if (cursor != null)
            cursor.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (paginationCount == 0) {
            ikapchatMessages.getMessageList(messageLists);
        } else {
            // The query returns newest first, so reversing a later page puts its oldest message
            // first before it is delivered.
            if (messageLists != null && messageLists.size() > 0)
                Collections.reverse(messageLists);
            ikapchatMessages.getPaginationList(messageLists);
        }
    }

    /**
     * Returns an open cursor from the shared database instance; doInBackground closes it, which is
     * why the lint recycle warning is suppressed here.
     */
    @SuppressLint("Recycle")
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String paginationList) {
        SQLiteDatabase db = KapchatDatabaseInstance.getDbInstance(context).getReadableDatabase();
        return db.rawQuery(
                "SELECT  * FROM kapchatmessages ORDER BY senddate DESC limit " + paginationList + ",20", null);
    }
}
