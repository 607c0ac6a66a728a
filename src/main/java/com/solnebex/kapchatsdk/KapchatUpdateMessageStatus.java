/*
 * Persists message status changes on a background thread and then notifies the rest of the app.
 * doInBackground makes one database update per list entry through the shared
 * KapchatDatabaseHelper. onPostExecute sends the broadcast on the UI thread once every update has
 * run.
 */
package com.solnebex.kapchatsdk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.solnebex.kapchatsdk.database.KapchatDatabaseHelper;
import com.solnebex.kapchatsdk.database.KapchatDatabaseInstance;
import com.solnebex.kapchatsdk.interfaces.IkapchatMessages;

import java.util.ArrayList;

/**
 * Writes the new status and send date for each message, matched by stanzaId, then broadcasts
 * "com.solnebex.kapchatupdate".
 */
public class KapchatUpdateMessageStatus extends AsyncTask<ArrayList<KapchatMessageList>, Void, Void> {

    ArrayList<KapchatMessageList> messageLists;
    private KapchatDatabaseHelper mDatabase;
    IkapchatMessages ikapchatMessages;
    Context context;

    public KapchatUpdateMessageStatus(Context context, IkapchatMessages ikapchatMessages) {
        this.context = context;
        this.ikapchatMessages = ikapchatMessages;
        mDatabase = KapchatDatabaseInstance.getDbInstance(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(ArrayList<KapchatMessageList>... arrayLists) {
        // Only the first list passed to execute is used; a null list is logged and skipped, but
        // the broadcast is still sent.
        messageLists = arrayLists[0];
        if (messageLists != null) {
            for (int i = 0; i < messageLists.size(); i++) {
                // Each entry's stanza id selects the row, and that row gets the entry's status and
                // send date.
                mDatabase.updateMessageStatus(messageLists.get(i).getStanzaId(), messageLists.get(i).getMessageStatus(), messageLists.get(i).getSendDate());
            }
        } else {
            Log.d("kapchat", "message insert list is empty");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Intent updateStatusIntent = new Intent("com.solnebex.kapchatupdate");
        // No package is set on this intent, so it is delivered without the same-app restriction
        // that the insert task applies.
        context.sendBroadcast(updateStatusIntent);

    }
}
