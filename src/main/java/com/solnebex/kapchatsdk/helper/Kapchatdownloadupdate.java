/*
 * Stores attachment download results on a background thread, then broadcasts the updated messages
 * within the app. For each message, doInBackground writes its status, mime URL, download flag,
 * download path and image bytes, keyed by conversation id. onPostExecute then sends the same list
 * as downloadList with downloadStatus set to "yes".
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

import java.util.ArrayList;

public class Kapchatdownloadupdate extends AsyncTask<ArrayList<KapchatMessageList>,Void,Void> {
    Context context;
    ArrayList<KapchatMessageList> messageLists;
    private KapchatDatabaseHelper mDatabase;

    public Kapchatdownloadupdate(Context context){
        this.context = context;
        mDatabase = KapchatDatabaseInstance.getDbInstance(context);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected Void doInBackground(ArrayList<KapchatMessageList>... arrayLists) {

        // Only the first list given to execute is used.
        messageLists = arrayLists[0];

        if (messageLists != null) {
            for (int i = 0; i < messageLists.size(); i++) {
                // All six values for one update come from the same list element, in list order.
                mDatabase.updateStatusFromDownload(messageLists.get(i).getConversationId(),
                        messageLists.get(i).getMessageStatus(),messageLists.get(i).getMimeurl(),
                        messageLists.get(i).getDownload(),messageLists.get(i).getDownloadPath(),messageLists.get(i).getBlob());
            }
        } else {
            Log.d("kapchat", "message insert list is empty");
        }
        return null;
    }
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The broadcast is sent whether or not the list was null, and setPackage limits delivery
        // to this app's own receivers.
        Bundle bundle = new Bundle();
        bundle.putString("downloadStatus", "yes");
        Intent i = new Intent("com.solnebex.kapchatupdate");
        i.setPackage(context.getPackageName());
        i.putExtras(bundle);
        i.putExtra("downloadList", messageLists);
        context.sendBroadcast(i);
    }
}
