/*
 * Deletes stored chat messages on a background thread and reports the outcome on the main thread.
 * With a listener, the listener receives the success flag. Without one, a call marked as coming
 * from KapchatHelper triggers a fresh relogin instead.
 */
package com.solnebex.kapchatsdk;

import android.content.Context;
import android.os.AsyncTask;

import com.solnebex.kapchatsdk.database.KapchatDatabaseInstance;
import com.solnebex.kapchatsdk.interfaces.IkapchatMessages;

public class KapchatDelteMessages extends AsyncTask<Void, Void, Boolean> {
    IkapchatMessages ikapchatMessages;

    Context context;

    String callFrom = "";

    public KapchatDelteMessages(Context context, IkapchatMessages ikapchatMessages, String callFrom) {
        this.context = context;
        this.ikapchatMessages = ikapchatMessages;
        this.callFrom = callFrom;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... Voids) {
        try {
            // Any exception from the database delete is printed and turned into a false result, so
            // callers see failure rather than a thrown error.
            KapchatDatabaseInstance.getDbInstance(context).deleteMessage();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean bResult) {
        super.onPostExecute(bResult);
        if (ikapchatMessages != null) {
            ikapchatMessages.clearMessages(bResult);
        } else {
            // The relogin runs whatever the delete result was, and only when no listener was
            // given.
            if (callFrom.equalsIgnoreCase("KapchatHelper")) {
                KapchatHelper kapchatHelper = new KapchatHelper();
                kapchatHelper.kapchatRelogin(context);
            }

        }
    }
}
