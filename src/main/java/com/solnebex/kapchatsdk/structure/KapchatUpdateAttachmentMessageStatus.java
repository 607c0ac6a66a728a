/*
 * Saves the outcome of sent attachments, then notifies the rest of the app. doInBackground writes
 * the stanza id, status and send date of each row, keyed by conversation id. onPostExecute then
 * runs on the main thread and broadcasts the same list under updateList. The list given to execute
 * is kept in messageLists so the second step can reach it.
 */
package com.solnebex.kapchatsdk.structure;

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

/**
 * Writes the stanza id, status and send date of each sent attachment by conversationid in the
 * background, then broadcasts the same list to receivers in this app.
 */
public class KapchatUpdateAttachmentMessageStatus extends AsyncTask<ArrayList<KapchatMessageList>, Void, Void> {
    Context context;
    ArrayList<KapchatMessageList> messageLists;
    IkapchatMessages ikapchatMessages;
    private KapchatDatabaseHelper mDatabase;

    public KapchatUpdateAttachmentMessageStatus(Context context, IkapchatMessages ikapchatMessages) {
        this.context = context;
        this.ikapchatMessages = ikapchatMessages;
        mDatabase = KapchatDatabaseInstance.getDbInstance(context);
    }

    @Override
    protected Void doInBackground(ArrayList<KapchatMessageList>... arrayLists) {
        // Only the first list passed to execute is used, and any further lists are ignored.
        messageLists = arrayLists[0];
        if (messageLists != null) {
            for (int i = 0; i < messageLists.size(); i++) {
                // Rows are written one call at a time in list order; an empty list writes nothing
                // but still leads to the broadcast.
                mDatabase.updateAttachmentStatus(messageLists.get(i).getConversationId(), messageLists.get(i).getStanzaId(),
                        messageLists.get(i).getMessageStatus(), messageLists.get(i).getSendDate());
            }
        } else {
            Log.d("kapchat", "message insert list is empty");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Bundle bundle = new Bundle();
        bundle.putString("updateStatus", "yes");
        Intent i = new Intent("com.solnebex.kapchatupdate");
        // setPackage limits delivery to receivers in this app's package.
        i.setPackage(context.getPackageName());
        i.putExtras(bundle);
        // Null when execute was given a null list, but receivers still get updateStatus set to
        // yes.
        i.putExtra("updateList", messageLists);
        context.sendBroadcast(i);
    }
}
