/*
 * Loads one older page of the archived chat with the support contact from the XMPP server while a
 * blocking progress dialog shows. doInBackground asks the server's message archive (MAM) for up to
 * 50 messages before the position stored as "firstIndex". It saves the page's first id back as the
 * next cursor, drops duplicates and stanzas without ids, and hands the rest to
 * KapchatScreenActivity.insertBulkPaginationMessage. A "firstIndex" of "-1" means no older history
 * remains, and later runs then skip the query. The dialog is shown in onPreExecute and dismissed
 * in onPostExecute regardless of the result.
 */
package com.solnebex.kapchatsdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;

import com.solnebex.kapchatsdk.activity.KapchatScreenActivity;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.mam.element.MamFinIQ;
import org.jxmpp.jid.impl.JidCreate;

public class KapchatPaginationFromServer extends AsyncTask<Void,Void,Boolean> {
    Context context;
    /**
     * Built from the constructor's context and shown for the whole run; setCancelable(false) keeps
     * the user from dismissing it early.
     */
    ProgressDialog progressDialog=null;


    public KapchatPaginationFromServer(Context context){
        this.context=context;
        progressDialog = new ProgressDialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(progressDialog!=null) {
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if(progressDialog!=null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * The result means failure. It is false after a query that did not throw, even an empty one.
     * It is true when the query threw, and also true when the query was skipped for lack of a live
     * connection or because firstIndex is "-1".
     */
    @Override
    protected Boolean doInBackground(Void... voids) {

        Boolean isFailed=false;


        // firstIndex is the archive id that the next page must end before; "-1" marks the start of
        // the history as reached.
        if(KapchatConnection.mConnection!=null && KapchatConnection.mConnection.isConnected() && !context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).getString("firstIndex","").equalsIgnoreCase("-1")){
            MamManager mamManager = MamManager.getInstanceFor(KapchatConnection.mConnection);
            MamManager.MamQueryResult result=null;
            try {

                // Asks for at most 50 archived messages with the support contact that precede the
                // stored id.
                result = mamManager.pageBefore(JidCreate.bareFrom(context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).getString("supportId","")), context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).getString("firstIndex",""), 50);
                if (result != null) {
                    List<Forwarded> forwardedList = result.forwardedMessages;
                    MamFinIQ mamFinIQ = result.mamFin;
                    // Storing the first id of this page moves the cursor back, so the next run
                    // requests the page before it.
                    if(mamFinIQ!=null && mamFinIQ.getRSMSet()!=null )
                    {
                        SharedPreferences.Editor editor=context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).edit();
                        editor.putString("firstIndex",""+mamFinIQ.getRSMSet().getFirst());
                        editor.commit();
                    }
                    if (forwardedList != null && forwardedList.size() > 0) {

                        ArrayList<Message> messageArrayList=new ArrayList<>();
                        ArrayList<DelayInformation> delayInformationArrayList=new ArrayList<>();

                        for (int i = 0; i < forwardedList.size(); i++) {
                           Message frwdMsg = (Message) forwardedList.get(i).getForwardedStanza();
                            DelayInformation delayInfo = forwardedList.get(i).getDelayInformation();


                            // skip messages whose stanza id is already collected
                            if(frwdMsg.getStanzaId()!=null)
                            {
                                // When i is 0 the collected list is still empty, so that message
                                // is added without a search. Later ones are compared
                                // case-insensitively against every collected id; a page with ids
                                // a, b, A keeps only a and b.
                                if(i>0)
                                {
                                    boolean isExist=false;
                                    for(int j=0;j<messageArrayList.size();j++)
                                    {
                                        if(messageArrayList.get(j)!=null)
                                        {
                                            if(frwdMsg.getStanzaId().equalsIgnoreCase(messageArrayList.get(j).getStanzaId()))
                                            {
                                                isExist=true;
                                                break;
                                            }
                                        }
                                    }
                                    if(!isExist)
                                    {
                                        messageArrayList.add(frwdMsg);
                                        // Delay information is added in step with its message, so
                                        // both lists keep matching indexes.
                                        delayInformationArrayList.add(delayInfo);
                                    }
                                }
                                else
                                {
                                    messageArrayList.add(frwdMsg);
                                    delayInformationArrayList.add(delayInfo);

                                }
                            }


                            Log.d("kapchat","message "+frwdMsg.getBody()+" stanza "+frwdMsg.getStanzaId());
                        }

                        // The context is cast to KapchatScreenActivity and called from this
                        // background thread. Any other context throws ClassCastException, which
                        // the catch turns into a failure result. isFailed is still false at this
                        // point.
                        if(messageArrayList.size()>0) {
                            ((KapchatScreenActivity)context).insertBulkPaginationMessage(messageArrayList,delayInformationArrayList,isFailed);
                        }
                        else
                        {
                            // A page with no usable stanza ids is treated as the end of the
                            // history.
                            SharedPreferences.Editor editor=context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).edit();
                            editor.putString("firstIndex","-1");
                            editor.commit();
                        }

                    }
                    else
                    {
                        // An empty page likewise marks the end of the history.
                        SharedPreferences.Editor editor=context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).edit();
                        editor.putString("firstIndex","-1");
                        editor.commit();
                        Log.d("test"," query result empty");
                    }
                }
                else
                {
                    SharedPreferences.Editor editor=context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).edit();
                    editor.putString("firstIndex","-1");
                    editor.commit();
                    Log.d("test","query result null");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

                // firstIndex keeps whatever value it held when the exception occurred. If the
                // query itself threw, the next run asks for the same page again.
                isFailed=true;
            }

            return isFailed;
        }


        return true;
    }
}
