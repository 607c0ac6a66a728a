/*
 * Sends stored offline messages to the support contact once they are read back from the database.
 * The constructor starts KapchatReadOfflineMessage with this object as its IkapchatMessages
 * callback. getMessageList collects the returned rows, and sending pushes each row as a JSON chat
 * body over the shared KapchatConnection. The rows then go to KapchatUpdateMessageStatus, with the
 * send date and status of the sent ones updated. Only getMessageList does any work; the other
 * callbacks are empty.
 */
package com.solnebex.kapchatsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solnebex.kapchatsdk.helper.KapchatReadOfflineMessage;
import com.solnebex.kapchatsdk.interfaces.IkapchatMessages;
import com.solnebex.kapchatsdk.structure.NoCarbon;
import com.solnebex.kapchatsdk.structure.NoCopy;
import com.solnebex.kapchatsdk.structure.NoPermanantStoreElement;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;

public class KapchatOfflineMessage implements IkapchatMessages {

    Context context_local;
    /**
     * Accumulates every list received by getMessageList. It is never cleared here, so a later
     * callback resends earlier rows as well.
     */
    ArrayList<KapchatMessageList> offlineLists=null;

    /**
     * Working copy rebuilt by each call to sending. Its entries are the same objects as in the
     * list passed in, and this is the list KapchatUpdateMessageStatus receives.
     */
    ArrayList<KapchatMessageList> updateLists=new ArrayList<>();
    IkapchatMessages ikapchatMessages=this;

    public KapchatOfflineMessage(Context context, String supportID){
        context_local=context;
        offlineLists=new ArrayList<>();
        // The read runs on the thread pool and reports back through getMessageList.
        new KapchatReadOfflineMessage(context,ikapchatMessages,supportID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Log.d("message","reached offline message");
    }



    @Override
    public void readMessageList(int a) {

    }

    @Override
    public void getMessageList(ArrayList<KapchatMessageList> lists) {

        if(lists!=null && lists.size()>0) {
            offlineLists.addAll(lists);
        }
        // sending runs first, so the rows are sent before the status update starts. sending
        // returns true on every path, so the update runs whenever offlineLists is non-empty.
        if (sending(offlineLists) && offlineLists.size() > 0) {

            new KapchatUpdateMessageStatus(context_local, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateLists);

        }

    }

    @Override
    public void getPaginationList(ArrayList<KapchatMessageList> lists) {

    }

    @Override
    public void updateMessageList(Boolean isUpdated, ArrayList<KapchatMessageList> updatedlists) {

    }

    @Override
    public void clearMultiple(Boolean isCleared, ArrayList<String> conversationIdLists) {

    }

    @Override
    public void clearMessages(Boolean isCleared) {

    }

    /**
     * Holds the chat most recently created by sending; each message opens and closes its own chat.
     */
    Chat newchat=null;

    /**
     * Sends each row in order and marks it as sent. While the connection is absent or
     * disconnected, rows are skipped and keep their status. The first exception ends the loop and
     * leaves the later rows untouched.
     */
    public boolean sending(ArrayList<KapchatMessageList> lists) {


            updateLists.clear();
            updateLists.addAll(lists);

            for (int i = 0; i < updateLists.size(); i++) {

                try {
                    if (KapchatConnection.mConnection != null && KapchatConnection.mConnection.isConnected()) {
                        // A chat to the stored supportId is created for each message, and its
                        // listener ignores incoming messages.
                        newchat = ChatManager.getInstanceFor(KapchatConnection.mConnection).createChat(JidCreate.entityBareFrom(context_local.getSharedPreferences("kapchatpreference", Context.MODE_PRIVATE).getString("supportId", "")), new ChatMessageListener() {
                            @Override
                            public void processMessage(Chat chat, Message message) {

                            }
                        });
                        Message message=new Message();


                        KapchatSendMessageStructure structure=new KapchatSendMessageStructure();
                        structure.enquiryId="0";
                        structure.fromJid=""+context_local.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).getString("userName","");
                        // leadId defaults to "0" when unset. A non-numeric stored value throws
                        // NumberFormatException, which ends the loop.
                        structure.leadId=Integer.parseInt(context_local.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).getString("leadId","0"));
                        // Type "3" rows are session-termination notices; their body is replaced by
                        // a fixed text naming the stored userName.
                        if(lists.get(i).getMessageType().equalsIgnoreCase("3"))
                        {
                            structure.message=context_local.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).getString("userName","")+"  has terminated the chat session. Please do the needful and close the chat session.";
                        }
                        else {
                            structure.message=""+lists.get(i).getMessage();
                        }
                        structure.messageId=null;
                        structure.receiverName=null;
                        long sentTime=System.currentTimeMillis();
                        structure.sentDate=sentTime;
                        structure.senderName=""+context_local.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).getString("contactName","");
                        structure.supportId=""+context_local.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).getString("supportId","");
                        structure.taskId=0;
                        structure.toJid=null;
                        structure.fromResource=context_local.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).getString("kapchatresource","");
                        // Guest sessions also carry the stored taskId and ticketId. taskId must
                        // parse as an integer, or the loop ends.
                        if(context_local.getSharedPreferences("kapchatpreference",Context.MODE_PRIVATE).getString("guestsession","").equalsIgnoreCase("true"))
                        {
                            structure.taskId=Integer.parseInt(context_local.getSharedPreferences("kapchatpreference", Context.MODE_PRIVATE).getString("taskId", ""));
                            structure.ticketId=context_local.getSharedPreferences("kapchatpreference", Context.MODE_PRIVATE).getString("ticketId", "");

                        }
                        // Stored fields use "0" to mean absent. mime, label and url are filled
                        // only when mime is non-null and the matching field is not "0".
                        if(lists.get(i).getMime()!=null && !lists.get(i).getMime().equalsIgnoreCase("0"))
                        {
                            structure.mime=""+lists.get(i).getMime();
                        }
                        if(lists.get(i).getMime()!=null && !lists.get(i).getMessage().equalsIgnoreCase("0"))
                        {
                            structure.label=""+lists.get(i).getMessage();
                        }
                        if(lists.get(i).getMime()!=null && !lists.get(i).getMimeurl().equalsIgnoreCase("0"))
                        {
                            structure.url=""+lists.get(i).getMimeurl();
                        }


                        // The chat body is a JSON envelope {"key": ..., "supportChatMessage": ...,
                        // "type": ...}, with key and type taken from KapchatHelper.
                        String supportMessage="{\"key\":\""+KapchatHelper.supportmessagekey+"\",\"supportChatMessage\":"+new Gson().toJson(structure)+",\"type\":\""+KapchatHelper.supporttype+"\"}";

                        message.setBody(""+supportMessage);
                        message.setType(Message.Type.chat);

                        // Reusing the stored row's stanza id ties the sent stanza to its database
                        // row.
                        message.setStanzaId(updateLists.get(i).getStanzaId());


                        // session-termination messages must not be stored, copied or carbon-forwarded
                        if(updateLists.get(i).getMessageType().equalsIgnoreCase("3"))
                        {
                            message.addExtension(new NoPermanantStoreElement());
                            message.addExtension(new NoCopy());
                            message.addExtension(new NoCarbon());
                        }
                        newchat.sendMessage(message);
                        newchat.close();
                        // The row gets the same timestamp that was put into the payload, and
                        // status "1" marks it as sent.
                        updateLists.get(i).setSendDate(""+sentTime);
                        updateLists.get(i).setMessageStatus("1");

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                }

            }

        return true;
    }

}
