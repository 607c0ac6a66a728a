/*
 * Deletes a set of conversations from the local database off the UI thread and reports the
 * outcome. The constructor copies the given ids, and doInBackground calls deleteMultiple only for
 * a non-empty list, returning false if it throws. onPostExecute passes that result, together with
 * the ids, to IkapchatMessages.clearMultiple.
 */
package com.solnebex.kapchatsdk;

import android.content.Context;
import android.os.AsyncTask;

import com.solnebex.kapchatsdk.database.KapchatDatabaseHelper;
import com.solnebex.kapchatsdk.database.KapchatDatabaseInstance;
import com.solnebex.kapchatsdk.interfaces.IkapchatMessages;

import java.util.ArrayList;

public class KapchatMultipleDelete extends AsyncTask<Void,Void,Boolean> {

    Context context;
    IkapchatMessages ikapchatMessages;
    ArrayList<String> conversationIdLists=new ArrayList<>();

    public KapchatMultipleDelete(Context context, IkapchatMessages ikapchatMessages, ArrayList<String> conversationIdLists)
    {
        this.context=context;
        this.ikapchatMessages=ikapchatMessages;
        // Copying the ids means later changes to the caller's list do not affect the task. A null
        // argument throws NullPointerException here.
        this.conversationIdLists.addAll(conversationIdLists);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        try
        {
            KapchatDatabaseHelper mDatabase= KapchatDatabaseInstance.getDbInstance(context);

            // An empty list skips the database and still reports success.
            if(conversationIdLists!=null && conversationIdLists.size()>0)
            {
                mDatabase.deleteMultiple(conversationIdLists);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }



        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if(ikapchatMessages!=null)
        {
            ikapchatMessages.clearMultiple(aBoolean,conversationIdLists);
        }
    }
}
