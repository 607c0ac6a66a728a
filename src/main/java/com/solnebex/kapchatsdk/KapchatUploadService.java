/*
 * Uploads chat attachments to Amazon S3 and then sends each uploaded file's link as an XMPP chat
 * message, keeping the stored status of each attachment up to date along the way. readAllMessages
 * starts KapchatReadAllMesages with this service as its listener, and getMessageList, the
 * IkapchatMessages callback, receives a message list. getMessageList keeps the entries with status
 * "5" in offlinelist, marks each one "6", and calls uploadimage, which starts one upload task per
 * entry. Each task uploads its file in doInBackground; onPostExecute then sends the message and
 * stores status "1", or stores "10" or "7" on failure. Those status writes report back through
 * update, which sends a broadcast.
 */
package com.solnebex.kapchatsdk;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.solnebex.kapchatsdk.attachments.KapchatAttachmentStructure;
import com.solnebex.kapchatsdk.helper.KapchatReadAllMesages;
import com.solnebex.kapchatsdk.helper.KapchatUpdateattachmentStatus;
import com.solnebex.kapchatsdk.interfaces.IUpdatenotify;
import com.solnebex.kapchatsdk.interfaces.IkapchatMessages;
import com.solnebex.kapchatsdk.structure.KapchatUpdateAttachmentMessageStatus;
import com.solnebex.kapchatsdk.structure.KapchatUpdateAttachments;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;

/**
 * This class is responsible for uploading attachments to aws and sending the corresponding link as message
 *
 */
public class KapchatUploadService extends Service implements IkapchatMessages,IUpdatenotify {
    /**
     * Passed as the listener to every KapchatUpdateattachmentStatus task, so their results reach
     * update below.
     */
    IUpdatenotify notify=this;
    /**
     * Shared by all upload tasks and replaced for each attachment in onPostExecute; it is only
     * used to send the message just built.
     */
    Chat newchat;
    /**
     * Returned from onBind so bound clients can reach this instance through getService.
     */
    private final IBinder mbinder =new Localbinder();
    /**
     * Filled by getMessageList and read by uploadimage; it holds only the status "5" entries of
     * the latest list.
     */
    ArrayList<KapchatMessageList> offlinelist=new ArrayList<>();

    public class Localbinder extends Binder{
        public KapchatUploadService getService(){
            return KapchatUploadService.this;
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("notify","upload service is started ");


        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Copies each pending message into a KapchatAttachmentStructure and hands it to its own upload
     * task.
     */
    public void uploadimage() {

        notify=this;
        /**
         * When all the messages are read it will go through the attachments if any there or not,if any its upload will be initiated
         */
        if (offlinelist.size()!=0){

            for (int i=0;i<offlinelist.size();i++){
                KapchatAttachmentStructure attach=new KapchatAttachmentStructure();

                attach.setBody(offlinelist.get(i).getMessage());
                attach.setDownload(offlinelist.get(i).getDownload());
                attach.setDownloadpath(offlinelist.get(i).getDownloadPath());
                // The file path is taken from the download path, and doInBackground reads the file
                // to upload from it.
                attach.setFilepath(offlinelist.get(i).getDownloadPath());
                attach.setFromjid(offlinelist.get(i).getFromJid());
                attach.setMessagestatus(offlinelist.get(i).getMessageStatus());
                attach.setMime(offlinelist.get(i).getMime());
                attach.setMimeurl(offlinelist.get(i).getMimeurl());
                attach.setSenddate(offlinelist.get(i).getSendDate());
                attach.setTojid(offlinelist.get(i).getToJid());
                attach.setType(offlinelist.get(i).getMessageType());
                attach.setConversationid(offlinelist.get(i).getConversationId());
                Log.d("attachment","executing id  "+offlinelist.get(i).getConversationId());
                // execute queues the task on AsyncTask's serial executor, so uploads run one after
                // another, while the status writes in this class use THREAD_POOL_EXECUTOR.
                new upload().execute(attach);
            }
        }
    }

    @Override
    public void getMessageList(ArrayList<KapchatMessageList> messagelist) {
        // Clearing first means a repeated call only works on the new list, not on entries kept
        // from an earlier one.
        offlinelist.clear();

        for (int i=0;i<messagelist.size();i++){
            // Only status "5" entries are kept; a null status would throw here.
            if (messagelist.get(i).getMessageStatus().equalsIgnoreCase("5")){

                offlinelist.add(messagelist.get(i));
            }
        }
        /** update the attachments list as under process */
        for (int j=0;j<offlinelist.size();j++){
            // Each message gets its own one-element list and its own update task.
            ArrayList<KapchatUpdateAttachments> offline=new ArrayList<>();
            KapchatUpdateAttachments temp=new KapchatUpdateAttachments();


            temp.setConversationid(offlinelist.get(j).getConversationId());


            temp.setMimeurl(offlinelist.get(j).getMimeurl());
            temp.setMessagestatus("6");
            offline.add(temp);
            // The write runs asynchronously, so uploadimage below may start uploads before it
            // completes.
            new KapchatUpdateattachmentStatus(getApplicationContext(),notify,true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,offline);
        }


        uploadimage();


    }
    /**
     * Each instance receives one attachment; attachlist carries it from doInBackground to
     * onPostExecute, so the loops over it run once per task.
     */
    public class upload extends AsyncTask<KapchatAttachmentStructure,Void,String> {
        ArrayList<KapchatAttachmentStructure> attachlist=new ArrayList<>();

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("gallery","attachlistsize on post "+attachlist.size());
            // attachlist is empty only if doInBackground never ran to its first line.
            if (attachlist.size()!=0){
                for (int i=0;i<attachlist.size();i++){
                    // s is "yes" only when doInBackground got through the upload and the ACL call
                    // without an exception.
                    if (s.equalsIgnoreCase("yes")){
                        try {
                            // Uses the static KapchatConnection.mConnection; an exception from it
                            // is caught below and stored as a failed send.
                            ChatManager manager = ChatManager.getInstanceFor(KapchatConnection.mConnection);
                            // The listener is empty because the chat is only used to send, not to
                            // receive.
                            newchat = manager.createChat(JidCreate.entityBareFrom(attachlist.get(i).getTojid()), new ChatMessageListener() {
                                @Override
                                public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {

                                }
                            });
                            Message msg = new Message(JidCreate.bareFrom(attachlist.get(i).getTojid()), Message.Type.chat);
                            KapchatSendMessageStructure send=new KapchatSendMessageStructure();
                            send.enquiryId="0";
                            send.fromJid=""+getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("userName","");
                            // Falls back to "0"; a stored value that is not a number throws
                            // NumberFormatException and goes to the catch.
                            send.leadId=Integer.parseInt(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("leadId","0"));
                            String messagepath="/attachment"+attachlist.get(i).getFilepath();
                            // Takes the last path segment: "/storage/a/pic.jpg" becomes
                            // "/attachment/storage/a/pic.jpg" and then "pic.jpg"; a path without a
                            // slash, such as "pic.jpg", gives "attachmentpic.jpg".
                            String name = messagepath.substring(messagepath.lastIndexOf("/") + 1);
                            send.message=""+name;
                            send.messageId=null;
                            send.receiverName=null;
                            long actualtime=System.currentTimeMillis();
                            send.sentDate=actualtime;
                            send.senderName=""+getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("contactName","");
                            send.supportId=""+getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("supportId","");
                            send.taskId=0;
                            send.toJid=null;
                            send.fromResource=getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("kapchatresource","");
                            send.mime=""+attachlist.get(i).getMime();

                            send.label=""+attachlist.get(i).getBody();

                            send.url=""+attachlist.get(i).getMimeurl();

                            // For guest sessions taskId must be stored as a number; with the empty
                            // default, parseInt throws and the catch handles it.
                            if (getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("guestsession","").equalsIgnoreCase("true")){
                                send.taskId=Integer.parseInt(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("taskId",""));
                                send.ticketId = (getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("ticketId", ""));
                            }


                            // Wraps the Gson JSON of send in an envelope with the key, the
                            // supportChatMessage object and the type.
                            String ownmessage="{\"key\":\""+KapchatHelper.supportmessagekey+"\",\"supportChatMessage\":"+new Gson().toJson(send)+",\"type\":\""+KapchatHelper.supporttype+"\"}";
                            msg.setBody(""+ownmessage);
                            msg.setType(Message.Type.chat);
                            Random r=new Random();
                            int difference=900000;
                            // nextInt(900000) gives 0 to 899999, so adding 100000 gives 100000 to
                            // 999999.
                            int randomnumber=r.nextInt(difference)+100000;
                            // Appends those digits as text to the existing id, e.g. "abc" and
                            // 123456 give "abc123456".
                            msg.setStanzaId(msg.getStanzaId()+randomnumber);
                            Log.d("notify","sending xml "+msg.toXML());
                            newchat.sendMessage(msg);
                            long sentTime=actualtime;
                            // Read after the change above, so the stored record carries the same
                            // id as the stanza that was sent.
                            String newid=""+msg.getStanzaId();
                            ArrayList<KapchatMessageList> list=new ArrayList<>();
                            KapchatMessageList sentMessage=new KapchatMessageList();
                            sentMessage.setConversationId(attachlist.get(i).getConversationid());
                            sentMessage.setStanzaId(newid);
                            sentMessage.setMessageStatus("1");
                            // The stored send date is the same millisecond value put in
                            // send.sentDate.
                            sentMessage.setSendDate(sentTime+"");
                            list.add(sentMessage);

                            /** updating the message list in database already*/
                            new KapchatUpdateAttachmentMessageStatus(getApplicationContext(),null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,list);

                            ArrayList<KapchatUpdateAttachments> offline=new ArrayList<>();
                            KapchatUpdateAttachments temp=new KapchatUpdateAttachments();


                            temp.setConversationid(attachlist.get(i).getConversationid());


                            temp.setMimeurl(attachlist.get(i).getMimeurl());
                            // The attachment record is matched by conversation id and URL, so the
                            // URL must be the S3 link set in doInBackground.
                            temp.setMessagestatus("1");
                            offline.add(temp);
                            Log.d("attachment","updating attachmessage ");
                            Log.d("attachment","updating sendlist size  "+offline.size());



                            new KapchatUpdateattachmentStatus(getApplicationContext(),notify,true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,offline);



                            SharedPreferences.Editor editor=getSharedPreferences("kapchatpreference",MODE_PRIVATE).edit();
                            // Stores the current local time as text in the pattern year/month/day
                            // hour:minute:second; commit writes it synchronously on the main
                            // thread.
                            editor.putString("lastLogout",""+new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                            editor.commit();


                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("attachment","exception on updating upload service");

                            ArrayList<KapchatUpdateAttachments> offline=new ArrayList<>();
                            KapchatUpdateAttachments temp=new KapchatUpdateAttachments();


                            // Sending or recording failed after the upload, so the attachment is
                            // given a status other than "6" through the same matching fields.
                            temp.setConversationid(attachlist.get(i).getConversationid());


                            temp.setMimeurl(attachlist.get(i).getMimeurl());
                            if (s.equalsIgnoreCase("yes")){
                                temp.setMessagestatus("10");
                            }
                            else {
                                temp.setMessagestatus("7");
                            }

                            offline.add(temp);

                            new KapchatUpdateattachmentStatus(getApplicationContext(),notify,true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,offline);


                            Log.d("test","exception on sending message");
                        }

                    }
                    else {

                        // The upload failed, so status "7" is stored; the URL is still the one
                        // from the message list, because setMimeurl runs only after a successful
                        // upload.
                        ArrayList<KapchatUpdateAttachments> offline=new ArrayList<>();
                        KapchatUpdateAttachments temp=new KapchatUpdateAttachments();


                        temp.setConversationid(attachlist.get(i).getConversationid());


                        temp.setMimeurl(attachlist.get(i).getMimeurl());
                        temp.setMessagestatus("7");
                        offline.add(temp);
                        new KapchatUpdateattachmentStatus(getApplicationContext(),notify,true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,offline);

                    }
                }
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("message","prexecute");

        }

        @Override
        protected String doInBackground(KapchatAttachmentStructure... destinationPath) {
            // Only the first argument is used; uploadimage always passes exactly one.
            attachlist.add(destinationPath[0]);
            for (int y=0;y<attachlist.size();y++){
                Log.d("notify","message list body  "+attachlist.get(y).getBody());
            }
            for (int i=0;i<attachlist.size();i++){

                try {
                    /** seeting defaut mesaage with attachment*/
                    if (attachlist.get(i).getBody()==null){
                        // The default body becomes the message label in onPostExecute.
                        attachlist.get(i).setBody("attachment");
                    }



                    Log.d("notify","upload started");

                    File file=new File(attachlist.get(i).getFilepath());


                    ObjectMetadata myObjectMetadata = new ObjectMetadata();

                    Log.d("message","file length is "+file.length());
                    // A missing file reports length 0, and the FileInputStream below then throws,
                    // so the task returns "no".
                    myObjectMetadata.setContentLength(file.length());

                    long currentime=Calendar.getInstance().getTimeInMillis();
                    String stringtime=""+currentime;
                    // Takes the text after the last dot: "photo.final.jpg" gives "jpg", and a name
                    // without a dot gives the whole name.
                    String imageextension = file.getName().split("\\.")[file.getName().split("\\.").length - 1];
                    String randompart=UUID.randomUUID().toString().replace("-","");
                    // Builds a key such as "kapchatattach_1_<millis>_<32 hex digits>.jpg"; the
                    // time and the dash-free UUID keep keys distinct.
                    String key=""+"kapchatattach".replaceAll(" ", "_")+"_1_"+stringtime+"_"+randompart+"."+imageextension;

                    // The check only logs; the upload is attempted either way.
                    if (file.isFile()){
                        Log.d("message","ready to upload");

                    }
                    else {
                        Log.d("message","file not found");
                    }


                    // The credentials come from preferences with empty defaults; an S3 call that
                    // fails with them is caught below and returns "no".
                    String skey=getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("uploadSecretKey","");
                    String ackey=getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("uploadAccessKey","");
                    // generating client

                    AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials("" + ackey, "" + skey));
                    s3Client.putObject(new PutObjectRequest("chat-file-attachments",
                            key, new FileInputStream(file), myObjectMetadata));

                    Log.d("notify","sending....");

                    // The object is made public-read after it is uploaded, so the plain HTTPS link
                    // built next can be opened.
                    s3Client.setObjectAcl("chat-file-attachments",key, CannedAccessControlList.PublicRead);
                    attachlist.get(i).setMimeurl("https://chat-file-attachments.s3.amazonaws.com/"+key);
                    Log.d("notify","keyname is "+key);


                } catch (Exception e) {

                    e.printStackTrace();

                    Log.d("notify","exception on uploading");
                    // The first exception ends the task at once, and onPostExecute then stores
                    // status "7".
                    return "no";
                }
            }
            return "yes";
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same Localbinder.
        return mbinder;
    }

    /**
     * The interface requires this callback; it does nothing in this service.
     */
    @Override
    public void clearMessages(Boolean messages) {

    }

    /**
     * The interface requires this callback; it does nothing here.
     */
    @Override
    public void clearMultiple(Boolean clear,ArrayList<String> list) {

    }

    /**
     * The interface requires this callback; it does nothing here.
     */
    @Override
    public void getPaginationList(ArrayList<KapchatMessageList> list) {

    }

    /**
     * This method is used to read all the messages
     */

    public void readAllMessages(){



        // Passes this service as the listener, so results come back through the IkapchatMessages
        // methods above.
        new KapchatReadAllMesages(getApplicationContext(),this,0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);



    }

    /**
     * The unread count is not used here.
     */
    @Override
    public void readMessageList(int unreadcount) {

    }

    /**
     * Updated lists are not handled here; only getMessageList triggers uploads.
     */
    @Override
    public void updateMessageList(Boolean offline, ArrayList<KapchatMessageList> messagelist) {

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks that were already started are not cancelled here.
        Log.d("attachment","upload service is destroyed");



    }

    @Override
    public void update(Boolean update) {
        Log.d("attachment","update is notified");

        // A broadcast is sent only for true; it carries the action string and no extras.
        if (update){

            Intent kapchatupdate=new Intent("com.solnebex.kapchatupdate");
            sendBroadcast(kapchatupdate);
        }

    }
}
