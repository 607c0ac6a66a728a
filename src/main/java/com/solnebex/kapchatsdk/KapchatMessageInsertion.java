/*
 * Stores a batch of chat messages in the local database on a background thread and announces each
 * new one. doInBackground skips messages whose stanza id is already stored, though an id of "0" is
 * inserted every time. For each inserted message it sends an in-package "com.solnebex.message"
 * broadcast and may call showNotification, which appends the text to a JSON list kept in the
 * "kapchatpreference" preferences and redraws one inbox-style notification from that list.
 * onPostExecute then runs on the UI thread and, only if something was inserted, sends a
 * "com.solnebex.kapchatupdate" broadcast and calls the IUpdatenotify callback with true.
 */
package com.solnebex.kapchatsdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solnebex.kapchatsdk.activity.KapchatScreenActivity;
import com.solnebex.kapchatsdk.database.KapchatDatabaseHelper;
import com.solnebex.kapchatsdk.database.KapchatDatabaseInstance;
import com.solnebex.kapchatsdk.interfaces.IUpdatenotify;
import com.google.gson.Gson;

import java.util.ArrayList;

public class KapchatMessageInsertion extends AsyncTask<ArrayList<KapchatMessageList>,Void,Void> {

    private KapchatDatabaseHelper mDatabase;
    /**
     * Set from the first execute argument; it is the only list this task processes.
     */
    ArrayList<KapchatMessageList> messageLists;
    Context context=null;
    /**
     * Written in doInBackground and read in onPostExecute; it becomes true once any message in the
     * batch is inserted.
     */
    Boolean isMessageInserted=false;
    IUpdatenotify iUpdatenotify=null;
    /**
     * Starts as the caller's choice. doInBackground clears it for a message sent by the current
     * user, and once cleared it stays false for the rest of the batch.
     */
    Boolean isShowNotification=true;

    public KapchatMessageInsertion(Context context, IUpdatenotify iUpdatenotify, Boolean isShowNotification){
        this.context=context;
        // The database handle is taken once here and reused for every lookup and insert in the
        // batch.
        mDatabase= KapchatDatabaseInstance.getDbInstance(context);
        isMessageInserted=false;
        this.iUpdatenotify=iUpdatenotify;
        this.isShowNotification=isShowNotification;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(ArrayList<KapchatMessageList>... arrayLists) {
        // Only arrayLists[0] is read, so further lists passed to execute are ignored. A null first
        // list makes the task do nothing and leaves isMessageInserted false.
        messageLists=arrayLists[0];
        if(messageLists!=null) {
            for (int i = 0; i < messageLists.size(); i++) {
                // The stanza id guards against duplicates: a message is inserted when no stored
                // row has its id, or when its id is "0". Because of the short-circuit,
                // equalsIgnoreCase runs only for ids that are already present.
                if(!mDatabase.isMessagePresent(messageLists.get(i).getStanzaId()) ||
                        messageLists.get(i).getStanzaId().equalsIgnoreCase("0"))
                {
                    isMessageInserted=true;
                    mDatabase.insertMessage(messageLists.get(i).getFromJid(), messageLists.get(i).getToJid(), messageLists.get(i).getSendDate(), messageLists.get(i).getMessage(), messageLists.get(i).getMessageType(), messageLists.get(i).getMessageStatus(), messageLists.get(i).getMime(),messageLists.get(i).getMimeurl(), messageLists.get(i).getDownload(), messageLists.get(i).getDownloadPath(),messageLists.get(i).getBlob(),messageLists.get(i).getStanzaId());
                    Bundle bundle=new Bundle();
                    // Message type "2" is labelled Sent in the broadcast extras; every other type
                    // is labelled Received.
                    if(messageLists.get(i).getMessageType().equalsIgnoreCase("2"))
                    {
                        bundle.putString("messageType","Sent");
                    }
                    else
                    {
                        bundle.putString("messageType","Received");
                    }
                    bundle.putString("message",""+messageLists.get(i).getMessage());

                    Intent intent=new Intent("com.solnebex.message");
                    // Restricting the broadcast to this app's own package keeps it from reaching
                    // receivers in other apps.
                    intent.setPackage(context.getPackageName());
                    intent.putExtras(bundle);
                    context.sendBroadcast(intent);


                    SharedPreferences preferences=context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE);
                    String userName=preferences.getString("userName","");

                    // A message whose sender jid contains the stored userName is treated as the
                    // user's own and gets no notification.
                    if(messageLists.get(i).getFromJid()!=null && !messageLists.get(i).getFromJid().equalsIgnoreCase("") && messageLists.get(i).getFromJid().contains(userName))
                    {
                        isShowNotification=false;
                    }
                    if(isShowNotification) {
                        // showNotification runs here on the background thread, once for each
                        // inserted message while notifications are enabled.
                        showNotification(messageLists.get(i).getMessage());

                    }

                }
            }

        }


        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(isMessageInserted)
        {
            // No package is set on this update broadcast, unlike the per-message broadcast in
            // doInBackground.
            Intent intent=new Intent("com.solnebex.kapchatupdate");
            context.sendBroadcast(intent);
            if(this.iUpdatenotify != null)
            {
                this.iUpdatenotify.update(true);
            }
        }

    }
    /**
     * Adds one message to the stored notification list and shows a single notification that
     * summarises the whole list. Nothing happens when context is null or when the "screenPresent"
     * preference equals "yes", compared case-insensitively.
     */
    public void showNotification(String message)
    {
        if(context!=null)
        {
            SharedPreferences preferences=context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE);
            String isAvailable=preferences.getString("screenPresent","");
            if(!isAvailable.equalsIgnoreCase("yes"))
            {
                // Channel id "0101" matches the channel created below on Android O and later. The
                // builder's priority and vibration are the settings used on older versions, which
                // have no channels.
                NotificationCompat.Builder builder=new NotificationCompat.Builder(context,"0101")
                        .setSmallIcon(R.drawable.kapchatnotification)
                        .setContentTitle("You have a New Message")
                        .setContentText("" + message)
                        .setAutoCancel(true)
                        .setColor(context.getResources().getColor(R.color.kapchatendcolor))
                        .setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setVibrate(new long[]{100, 100, 100, 100, 100});



                ArrayList<KapchatNotificationStructure> notificationStructures=new ArrayList<>();
                String jsonList="";
                preferences=context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=null;
                KapchatNotifcationParse notifcationParse;
                // Both branches write the same shape, {"KapchatNotificationStructure":[...]},
                // which is the wrapper key KapchatNotifcationParse maps to its list. The first
                // branch starts a new list and the second appends to the parsed one. Each entry
                // records the current supportId and the message.
                if(preferences.getString("kapchatNotificationList","").equalsIgnoreCase(""))
                {
                    KapchatNotificationStructure structure=new KapchatNotificationStructure();
                    structure.setTojid(""+context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).getString("supportId",""));
                    structure.setMessage(message);
                    notificationStructures.add(structure);
                    editor=context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).edit();
                    jsonList = "{\"KapchatNotificationStructure\":"+new Gson().toJson(notificationStructures)+ "}";
                    editor.putString("kapchatNotificationList",jsonList);
                    editor.commit();

                }
                else
                {
                    notifcationParse = new Gson().fromJson(context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).getString("kapchatNotificationList",""), KapchatNotifcationParse.class);
                    notificationStructures.addAll(notifcationParse.getList());
                    KapchatNotificationStructure structure=new KapchatNotificationStructure();
                    structure.setTojid(""+context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).getString("supportId",""));
                    structure.setMessage(message);
                    notificationStructures.add(structure);
                    editor=context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).edit();
                    jsonList = "{\"KapchatNotificationStructure\":"+new Gson().toJson(notificationStructures)+ "}";
                    editor.putString("kapchatNotificationList",jsonList);
                    editor.commit();

                }

                // Reads back what was just committed, so the notification reflects the full stored
                // list.
                notifcationParse = new Gson().fromJson(context.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).getString("kapchatNotificationList",""), KapchatNotifcationParse.class);
                notificationStructures.clear();
                notificationStructures.addAll(notifcationParse.getList());

                NotificationCompat.InboxStyle style=new NotificationCompat.InboxStyle();

                style.setBigContentTitle("New Messge");

                // Iterating from the end puts the newest message first. For example, a stored list
                // [a, b] plus new message c gives the lines c, b, a and the summary "3 unread
                // messages".
                for(int i=notificationStructures.size()-1;i>=0;i--)
                {
                    Log.d("update",""+notificationStructures.get(i).getMessage());
                    style.addLine("" + notificationStructures.get(i).getMessage());
                }
                style.setSummaryText(""+notificationStructures.size()+" unread messages");

                builder.setStyle(style);

                // The sound is set only when the list holds a single entry, that is, when this
                // call started a new list.
                if(notificationStructures.size()==1)
                {
                    Uri myuri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    builder.setSound(myuri);
                }

                Intent intent = new Intent(context, KapchatScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent
                // that uses request code 0.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);

                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Channels exist only from Android O onward. Creating a channel whose id already
                // exists does not reset settings the user has changed, so this runs on every call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String Notificationchannelid = "0101";

                    NotificationChannel notificationChannel = new NotificationChannel(Notificationchannelid, "New Message", NotificationManager.IMPORTANCE_DEFAULT);

                    notificationChannel.setDescription("New Message");
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setVibrationPattern(new long[]{100, 100, 100, 100});
                    notificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                // The fixed id 0 makes each call replace the previous notification instead of
                // adding another.
                notificationManager.notify(0, builder.build());


            }
        }


    }
}
