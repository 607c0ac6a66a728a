/*
 * Writes a new status for each message, keyed by conversation id, on a background thread, then
 * announces the change with an in-app broadcast. doInBackground keeps the passed list in
 * messageLists, and onPostExecute sends that same list in the intent, so receivers get the entries
 * that were written.
 */
package com.solnebex.kapchatsdk.helper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.solnebex.kapchatsdk.KapchatMessageList;
import com.solnebex.kapchatsdk.database.KapchatDatabaseHelper;
import com.solnebex.kapchatsdk.database.KapchatDatabaseInstance;
import com.solnebex.kapchatsdk.interfaces.IkapchatMessages;

import java.util.ArrayList;

public class KapchatUpdateConversationId extends AsyncTask<ArrayList<KapchatMessageList>, Void, Void> {
    Context context;
    ArrayList<KapchatMessageList> messageLists;
    IkapchatMessages ikapchatMessages;
    private KapchatDatabaseHelper mDatabase;

    public KapchatUpdateConversationId(Context context, IkapchatMessages ikapchatMessages) {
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

        // Only the first list passed to execute is used.
        messageLists = arrayLists[0];

        if (messageLists != null) {
            for (int i = 0; i < messageLists.size(); i++) {
                // The database is updated once per element, in list order.
                mDatabase.updateStatusUsingConversationId(messageLists.get(i).getConversationId(),
                        messageLists.get(i).getMessageStatus());
            }
        } else {
            Log.d("kapchat", "message insert list is empty");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The broadcast goes out even when the list was null, in which case updateList carries
        // null. Receivers tell it apart from the attachment and download updates, which use the
        // same action, by the updateStatus key.
        Bundle bundle = new Bundle();
        bundle.putString("updateStatus", "yes");
        Intent i = new Intent("com.solnebex.kapchatupdate");
        // setPackage limits delivery to receivers in this app.
        i.setPackage(context.getPackageName());
        i.putExtras(bundle);
        i.putExtra("updateList", messageLists);
        context.sendBroadcast(i);
    }
}
