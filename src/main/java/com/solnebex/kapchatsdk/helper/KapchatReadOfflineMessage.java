/*
 * Collects chat messages to resend, either recent pending ones or those of one conversation id,
 * and delivers them to an IkapchatMessages callback. doInBackground asks query for a cursor, turns
 * each row into a KapchatMessageList and fills messageLists, which onPostExecute then passes on
 * from the main thread. Which SQL runs depends only on messageResendId: an empty value selects
 * rows with status '2' or '10' sent in the last thirty minutes, and any other value selects rows
 * with that conversation id. Attachment bytes are copied only for rows whose downloaded file
 * cannot be found on external storage.
 */
package com.solnebex.kapchatsdk.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.solnebex.kapchatsdk.KapchatMessageList;
import com.solnebex.kapchatsdk.database.KapchatDatabaseInstance;
import com.solnebex.kapchatsdk.interfaces.IkapchatMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class KapchatReadOfflineMessage extends AsyncTask<Void, Void, Void> {
    Context context;
    ArrayList<KapchatMessageList> messageLists = new ArrayList<>();
    IkapchatMessages ikapchatMessages;
    /**
     * Empty selects the time-window query; any other value is matched against conversationid.
     */
    String messageResendId = "";

    public KapchatReadOfflineMessage(Context context, IkapchatMessages ikapchatMessages, String messageResendId) {
        this.context = context;
        this.ikapchatMessages = ikapchatMessages;
        this.messageResendId = messageResendId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(Void... strings) {

        messageLists.clear();

        // messageResendId reaches query as sortOrder, the value bound into the conversationid
        // lookup.
        Cursor cursor = query(null, null, "kapchatmessages", null, "" + messageResendId);

        if (cursor != null && cursor.moveToFirst()) {
            do {

                try {
                    KapchatMessageList messageList = new KapchatMessageList();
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

                    //set the blob image only when the downloaded file is missing
                    if (!messageList.downloadPath.equalsIgnoreCase("0")){
                            // A path of "0" skips the check and leaves blob null. A path that
                            // already starts with the external storage directory is tested as it
                            // is. Any other path is treated as relative to that directory, so
                            // "/x/a.jpg" is checked at the storage root plus "/x/a.jpg". A null
                            // downloadpath throws before this point, and the catch drops the row.
                            if (messageList.downloadPath.startsWith(Environment.getExternalStorageDirectory().toString())){
                                if (!new File(messageList.downloadPath).exists()){
                                    messageList.blob = cursor.getBlob(cursor.getColumnIndex("image"));
                                }
                            }else {
                                if (!new File(Environment.getExternalStorageDirectory()+messageList.downloadPath).exists()){
                                    messageList.blob = cursor.getBlob(cursor.getColumnIndex("image"));
                                }
                            }
                    }


                    messageList.stanzaId = cursor.getString(cursor.getColumnIndex("stanzaid"));

                    messageLists.add(messageList);


                } catch (Exception e) {
                    Log.d("message", "exception on message reading");
                    e.printStackTrace();
                }


            } while (cursor.moveToNext());

        }
        if (cursor != null)
            cursor.close();


        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Unlike KapchatReadAllMesages, the list is always delivered, even when it is empty.
        ikapchatMessages.getMessageList(messageLists);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = KapchatDatabaseInstance.getDbInstance(context).getReadableDatabase();
        Cursor c = null;
        // The branch follows messageResendId rather than the parameters, so uri, projection,
        // selection and selectionArgs have no effect.
        if (messageResendId.equalsIgnoreCase("")) {
            // messages still pending within the last 30 minutes
            Calendar calendar = Calendar.getInstance();
            // Moving the calendar back thirty minutes sets the lower bound 1,800,000 ms before
            // now. With now at 5,000,000 ms, the window is '3200000' to '5000000'.
            calendar.add(Calendar.MINUTE, -30);
            Date halfHourAgo = calendar.getTime();

            // Both bounds are epoch milliseconds written into the SQL as quoted literals, so
            // senddate rows match only if they are stored in that same millisecond form. The
            // statuses are compared as the strings '2' and '10'.
            c = db.rawQuery("SELECT  * FROM kapchatmessages"
                    + " WHERE (messagestatus = '2'" +
                    " OR messagestatus = '10')" +
                    " and  senddate between " + "'" + halfHourAgo.getTime() + "'" + " and " + "'" + new Date().getTime() + "'", null);
        } else {
            // The conversation id is bound through a placeholder instead of being concatenated
            // into the SQL.
            c = db.rawQuery("SELECT  * FROM kapchatmessages"
                    + " WHERE conversationid = ?", new String[]{sortOrder});
        }

        return c;

    }
}
