/*
 * Saves attachment upload results on a background thread and then broadcasts them inside the app.
 * Each KapchatUpdateAttachments entry gives a conversation id, a mime URL and a status, and
 * doInBackground writes them through the database helper. onPostExecute then sends the same list
 * under the uploadList extra.
 */
package com.solnebex.kapchatsdk.helper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.solnebex.kapchatsdk.database.KapchatDatabaseHelper;
import com.solnebex.kapchatsdk.database.KapchatDatabaseInstance;
import com.solnebex.kapchatsdk.interfaces.IUpdatenotify;
import com.solnebex.kapchatsdk.structure.KapchatUpdateAttachments;

import java.util.ArrayList;

public class KapchatUpdateattachmentStatus extends AsyncTask<ArrayList<KapchatUpdateAttachments>, Void, Void> {
    Context context;
    ArrayList<KapchatUpdateAttachments> list;
    IUpdatenotify updatenotify;
    private KapchatDatabaseHelper mDatabase;
    Boolean status;

    public KapchatUpdateattachmentStatus(Context context, IUpdatenotify updatenotify, Boolean status) {

        this.context = context;
        this.updatenotify = updatenotify;
        mDatabase = KapchatDatabaseInstance.getDbInstance(context);
        this.status = status;
    }

    String conversationid;

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Log.d("notify", "attachment is done");
        // The broadcast is sent only when a non-null IUpdatenotify was given. The listener itself
        // is not called here; it only decides whether the broadcast goes out.
        if (updatenotify != null) {
            Bundle bundle = new Bundle();
            bundle.putString("uploadStatus", "yes");
            Intent i = new Intent("com.solnebex.kapchatupdate");
            i.setPackage(context.getPackageName());
            i.putExtras(bundle);
            // The uploadStatus key tells this apart from the other updates sent with the same
            // action.
            i.putExtra("uploadList", list);
            context.sendBroadcast(i);

        }


    }

    @Override
    protected Void doInBackground(ArrayList<KapchatUpdateAttachments>... arrayLists) {

        // Only the first list passed to execute is read. A null list skips all updates, but
        // onPostExecute still runs.
        list = arrayLists[0];

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                mDatabase.updateAttachmentMessage(list.get(i).getConversationid(),
                        list.get(i).getMimeurl(),
                        list.get(i).getMessagestatus());
            }
        } else {
            Log.d("test", "insert list is empty");
        }
        return null;
    }


}
