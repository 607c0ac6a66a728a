/*
 * Runs an Android started service that keeps one XMPP connection in the static
 * KapchatConnection.mConnection and logs it in with credentials kept in a private
 * shared-preferences file. onStartCommand saves credentials from the start intent and calls
 * connect, which runs the KapchatConnect background task; that task builds the connection,
 * attaches the listener from addConnectionListener and connects it. The listener logs in, enables
 * carbons and pings, and after authentication sends presence and pulls archived messages; each
 * callback ignores connections other than the one it was attached to. Live chat messages and
 * archive results are parsed from JSON bodies into KapchatMessageList rows and passed to
 * KapchatMessageInsertion, while markers such as lastLogout, laststanzaid and a pending trigger
 * question live in the same preferences file. The static isConnecting flag keeps most paths from
 * starting a second connect while one is running.
 */
package com.solnebex.kapchatsdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.solnebex.kapchatsdk.structure.KapchatQANotification;
import com.solnebex.kapchatsdk.structure.MarkableElement;
import com.solnebex.kapchatsdk.structure.Received;
import com.google.gson.Gson;

import de.measite.minidns.DNSClient;
import de.measite.minidns.dnsserverlookup.AndroidUsingExec;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.mam.element.MamFinIQ;
import org.jivesoftware.smackx.mam.element.MamPrefsIQ;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.rsm.packet.RSMSet;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Every method reads the "kapchatpreference" file again instead of caching values, so a value
 * committed in one callback is seen by the next one.
 */
public class KapchatService extends Service {


    /**
     * Static, so it is shared by the service, its listeners and the background task; it is set
     * before each connect and cleared by onPostExecute, the connected callback and both close
     * callbacks.
     */
    public static Boolean isConnecting = false;
    /**
     * Used to parse lastLogout, so it must keep the same pattern as the formatters that write that
     * key in authenticated, insertMessage and insertBulkMessage: year/month/day followed by
     * 24-hour time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    Ringtone messageRingtone = null;
    Chat newChat = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // These defaults apply to every XMPPTCPConnection built afterwards, so they must be set
        // before KapchatConnect creates one; with stream management off, a dropped connection is
        // not resumed and the close callbacks start a fresh connect instead.
        XMPPTCPConnection.setUseStreamManagementDefault(false);
        XMPPTCPConnection.setUseStreamManagementResumptionDefault(false);
        // Looks up the device's default notification sound once for each creation of the service.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        messageRingtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // With no live connection the intent may carry new credentials and a connect is started;
        // with a connection present, only an explicit "reconnect" extra causes any work.
        if (KapchatConnection.mConnection == null) {
            if (intent != null) {
                if (intent.getExtras() != null) {
                    if (intent.getExtras().getString("userName") != null) {

                        Log.d("test", "username " + intent.getExtras().getString("userName"));

                        // The stored values are rewritten only when the incoming user name
                        // differs, ignoring case, from the saved one; an intent for the same user
                        // leaves password, support id and resource as they are.
                        if (!getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "").equalsIgnoreCase(intent.getExtras().getString("userName"))) {
                            SharedPreferences.Editor mEditor = getSharedPreferences("kapchatpreference", MODE_PRIVATE).edit();
                            mEditor.putString("userName", intent.getExtras().getString("userName"));
                            mEditor.putString("password", intent.getExtras().getString("password"));
                            mEditor.putString("contactName", intent.getExtras().getString("contactName"));
                            // The support id is stored with KapchatHelper.mServiceName appended,
                            // the form later turned into a bare JID for the archive preferences
                            // and the archive "with" filter.
                            mEditor.putString("supportId", intent.getExtras().getString("supportId") + KapchatHelper.mServiceName);
                            // A change of user also clears the saved notification list.
                            mEditor.putString("kapchatNotificationList", "");
                            if (isTablet(getApplicationContext())) {
                                // nextInt(900000) yields 0 to 899999, so adding 100000 always
                                // gives six digits, 100000 to 999999; with the default prefix a
                                // resource reads like CMApp-android-mobile-345678. It is drawn
                                // once per user change and then reused on every connect.
                                mEditor.putString("kapchatresource", getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("resourcePrefix", "CMApp") + "-android-tablet-" + (new Random().nextInt(900000) + 100000));
                            } else {
                                mEditor.putString("kapchatresource", getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("resourcePrefix", "CMApp") + "-android-mobile-" + (new Random().nextInt(900000) + 100000));
                            }
                            mEditor.putString("bucketName", "" + intent.getExtras().getString("bucketName"));
                            mEditor.putString("uploadSecretKey", "" + intent.getExtras().getString("uploadSecretKey"));
                            mEditor.putString("uploadAccessKey", "" + intent.getExtras().getString("uploadAccessKey"));
                            // commit writes synchronously, so the user-name check just below and
                            // the read in connect see the new values.
                            mEditor.commit();


                        }
                    }
                }
            }
            // Connects only when a user name is stored and no connect is in progress; the flag is
            // raised here first so a second start intent arriving meanwhile does nothing.
            if (!getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "").equalsIgnoreCase("")) {
                if (!isConnecting) {
                    isConnecting = true;
                    String userName = getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "");
                    if (userName != null && !userName.equalsIgnoreCase("")) {
                        Log.d("logout", "username " + userName);
                        connect();
                    }
                }
            }
        } else {
            if (intent != null) {
                if (intent.getExtras() != null) {
                    // The reconnect extra forces a connect even when isConnecting is already true;
                    // connect itself tears down the existing connection first.
                    if (intent.getExtras().getString("reconnect") != null) {
                        if (!getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "").equalsIgnoreCase("")) {
                            isConnecting = true;
                            connect();
                        }
                    }
                }
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are pending, so a new connection after that needs another start intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service only works through start intents.
        return null;
    }

    /**
     * Tears down the current connection through KapchatHelper.disconnect, reads the credentials
     * fresh from preferences and runs KapchatConnect on the thread pool, so the blocking network
     * work stays off the main thread and this call returns at once; any exception is only printed.
     */
    public void connect() {
        try {
            KapchatHelper.disconnect();
            isConnecting = true;
            String userName = getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "");
            String password = getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("password", "");
            KapchatConnect mKapchatloginTask = new KapchatConnect(userName, password);
            mKapchatloginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void addConnectionListener() {

        if (KapchatConnection.mConnection != null) {

            // Captured so that a callback from a connection that a later connect() has since
            // replaced can tell it is stale and return without touching the shared state.
            final XMPPTCPConnection ownConnection = KapchatConnection.mConnection;
            KapchatConnection.mConnection.addConnectionListener(new ConnectionListener() {
                @Override
                public void connected(XMPPConnection xmppConnection) {
                    if (KapchatConnection.mConnection != ownConnection) {
                        return;
                    }
                    // connected fires once the stream is set up but before login; clearing the
                    // flag here lets a later ping failure or close start a new connect.
                    isConnecting = false;
                    // The chat listener is attached before login so that no message delivered
                    // right after authentication is missed.
                    addpacketlistener();
                    ServiceDiscoveryManager sdm = ServiceDiscoveryManager
                            .getInstanceFor(KapchatConnection.mConnection);
                    // Advertises carbons and offline-message support in service discovery so the
                    // server and peers see these features for this resource.
                    sdm.addFeature("urn:xmpp:carbons:2");
                    sdm.addFeature("http://jabber.org/protocol/offline");
                    Log.d("kapchat", "connected " + getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", ""));
                    try {
                        // Login uses the credentials in preferences, not the ones captured by
                        // KapchatConnect; if it throws, the connection is torn down through
                        // KapchatHelper.disconnect.
                        KapchatConnection.mConnection.login(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", ""), getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("password", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                        KapchatHelper.disconnect();
                    }
                    try {
                        // With carbons on, copies of messages sent or received by the account's
                        // other resources arrive wrapped in a carbon extension, which
                        // addpacketlistener unwraps.
                        CarbonManager.getInstanceFor(KapchatConnection.mConnection).enableCarbons();

                        // Sets a server ping every 150 seconds, the interval being in seconds; the
                        // listener below fires when a ping gets no reply.
                        PingManager pingManager = PingManager.getInstanceFor(KapchatConnection.mConnection);

                        // Enable Ping
                        pingManager.setPingInterval(150);

                        // register listener for pings that fail
                        pingManager.registerPingFailedListener(new PingFailedListener() {
                            @Override
                            public void pingFailed() {
                                Log.d("test", "ping Failed from ping failed Listener");
                                // Reconnects only when the device has an active network, no
                                // connect is running and a user is stored; otherwise it waits
                                // until the service is started again.
                                if (isOnline(getApplicationContext())) {
                                    if (!isConnecting && !getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "").equalsIgnoreCase("")) {
                                        connect();
                                    }
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                public void authenticated(XMPPConnection xmppConnection, boolean b) {
                    Log.d("kapchat", "authenticated");
                    // Announces the user as available with the status text "online" once
                    // authentication has finished.
                    Presence presence = new Presence(Presence.Type.available);
                    presence.setStatus("online");

                    // Registers parsers so forwarded and markable elements in later stanzas become
                    // Forwarded and MarkableElement objects; the markable lookup in insertMessage
                    // depends on this. The registry is static, so each new authentication
                    // registers the same providers again.
                    ProviderManager.addExtensionProvider("forwarded", "urn:xmpp:forward:0", new ForwardedProvider());
                    ProviderManager.addExtensionProvider("markable", "urn:xmpp:chat-markers:0", new MarkableElement.Provider());
                    try {
                        KapchatConnection.mConnection.sendStanza(presence);
                        Bundle bundle = new Bundle();
                        bundle.putString("chatlistener", "yes");
                        // Broadcasts an update intent with chatlistener set to "yes" to tell
                        // receivers in the app that the chat connection is usable.
                        Intent intent = new Intent("com.solnebex.kapchatupdate");
                        intent.putExtras(bundle);
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new KapchatOfflineMessage(getApplicationContext(), "");

                    try {

                        MamManager mamManager = MamManager.getInstanceFor(KapchatConnection.mConnection);
                        // The archive catch-up runs only when the server supports message archive
                        // management; any exception inside it is printed and the rest of the block
                        // is skipped.
                        if (mamManager.isSupportedByServer()) {
                            SharedPreferences serverPreference = getSharedPreferences("kapchatpreference", MODE_PRIVATE);
                            String lastlogout = serverPreference.getString("lastLogout", "");

                            MamPrefsIQ mamPrefIq = mamManager.retrieveArchivingPreferences().mamPrefs;
                            List<Jid> included = new ArrayList<Jid>();
                            included.add(JidCreate.bareFrom(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("supportId", "")));
                            included.add(JidCreate.bareFrom(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "") + KapchatHelper.mServiceName));
                            // Sets the default archiving behaviour to "always", keeps the server's
                            // existing never list and places the support JID and the user's own
                            // bare JID in the always list; valueOf depends on the enum constant
                            // being named exactly "always".
                            mamManager.updateArchivingPreferences(included, mamPrefIq.getNeverJids(), MamPrefsIQ.DefaultBehavior.valueOf("always"));
                            // A stored lastLogout means an earlier session existed, so only a time
                            // window is fetched; with no lastLogout the newest page of the support
                            // conversation is fetched instead.
                            if (!lastlogout.equalsIgnoreCase("")) {
                                Log.d("kapchat", "lastlogouttime" + lastlogout);
                                Date lastlogouttime = dateFormat.parse(lastlogout);
                                Date curentDateTime = new Date();
                                // The window starts two minutes before the last logout and ends
                                // five minutes after the current time. For example, with
                                // lastLogout at 10:00:00 and the clock at 12:00:00, the query
                                // covers 09:58:00 to 12:05:00.
                                Calendar lastlogoutTimePlusFiveEnddateCal = Calendar.getInstance();
                                lastlogoutTimePlusFiveEnddateCal.setTime(curentDateTime);
                                lastlogoutTimePlusFiveEnddateCal.add(Calendar.MINUTE, 5);

                                Calendar lastlogoutMinustwoStartdateCal = Calendar.getInstance();
                                lastlogoutMinustwoStartdateCal.setTime(lastlogouttime);
                                lastlogoutMinustwoStartdateCal.add(Calendar.MINUTE, -2);
                                // lastLogout moves to the current time before the query runs, so
                                // even if the query throws, the next login starts its window from
                                // this point.
                                SharedPreferences.Editor mEditor = serverPreference.edit();
                                mEditor.putString("lastLogout", "" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                                mEditor.commit();
                                Log.d("kapchat", "starttime" + lastlogoutMinustwoStartdateCal.getTime().toString());
                                Log.d("kapchat", "endtime" + lastlogoutTimePlusFiveEnddateCal.getTime().toString());
                                MamManager.MamQueryResult mamQueryResult = mamManager.queryArchive(lastlogoutMinustwoStartdateCal.getTime(), lastlogoutTimePlusFiveEnddateCal.getTime());

                                if (mamQueryResult != null) {
                                    List<Forwarded> forwardedList = mamQueryResult.forwardedMessages;

                                    if (forwardedList != null && forwardedList.size() > 0) {
                                        ArrayList<Message> messageArray = new ArrayList<Message>();
                                        ArrayList<DelayInformation> delayInfoArray = new ArrayList<DelayInformation>();

                                        Message msg = null;
                                        DelayInformation delay = null;
                                        int isfound = 0;
                                        // Keeps only the first message for each stanza id,
                                        // compared ignoring case, and drops messages without an
                                        // id; delayInfoArray grows in step so both lists share
                                        // indexes. For ids A, B, a the result is A and B.
                                        for (int i = 0; i < forwardedList.size(); i++) {
                                            // The cast expects every archived forwarded stanza to
                                            // be a Message.
                                            msg = (Message) forwardedList.get(i).getForwardedStanza();

                                            delay = forwardedList.get(i).getDelayInformation();
                                            if (msg.getStanzaId() != null) {

                                                if (i > 0) {
                                                    // skip stanza ids already collected
                                                    isfound = 0;
                                                    for (int j = 0; j < messageArray.size(); j++) {
                                                        if (messageArray.get(j) != null) {

                                                            if (msg.getStanzaId().equalsIgnoreCase(messageArray.get(j).getStanzaId())) {
                                                                isfound = 1;
                                                                break;
                                                            }

                                                        }
                                                    }
                                                    if (isfound == 0) {
                                                        messageArray.add(msg);
                                                        delayInfoArray.add(delay);
                                                    }
                                                } else {
                                                    messageArray.add(msg);
                                                    delayInfoArray.add(delay);

                                                }


                                            }
                                            // Logs every archived message, including duplicates
                                            // and messages without an id that were not collected.
                                            Log.d("kapchat", "message " + msg.getBody() + " stanza " + msg.getStanzaId());
                                        }
                                        if (messageArray.size() > 0) {
                                            // Passes isPopup as true for this time-window
                                            // catch-up, unlike the first-login branch below.
                                            insertBulkMessage(messageArray, delayInfoArray, true);
                                        }

                                    } else {
                                        Log.d("kapchat", "message result empty ");
                                    }
                                }

                            } else {

                                // On the first login the current time becomes lastLogout, so the
                                // next login takes the time-window branch.
                                SharedPreferences.Editor mEditor = serverPreference.edit();
                                mEditor.putString("lastLogout", "" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                                mEditor.commit();


                                // Builds the archive query form by hand: a hidden FORM_TYPE field
                                // set to urn:xmpp:mam:1 and a "with" field limiting results to the
                                // stored support id.
                                DataForm queryForm = new DataForm(DataForm.Type.submit);

                                FormField queryFormField = new FormField("FORM_TYPE");
                                queryFormField.setType(FormField.Type.hidden);
                                queryFormField.addValue("urn:xmpp:mam:1");
                                queryForm.addField(queryFormField);


                                // Set some 'with' JID
                                FormField withField = new FormField("with");
                                withField.addValue(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("supportId", ""));
                                queryForm.addField(withField);

                                // Requests at most 30 messages with an empty "before" value, which
                                // in result set management asks for the last page, so this returns
                                // the newest 30 messages of that conversation.
                                MamManager.MamQueryResult mamQueryResult = mamManager.page(queryForm, new RSMSet(30, "", RSMSet.PageDirection.before));

                                if (mamQueryResult != null) {


                                    List<Forwarded> forwardedList = mamQueryResult.forwardedMessages;


                                    MamFinIQ mamIq = mamQueryResult.mamFin;
                                    if (mamIq != null) {
                                        if (mamIq.getRSMSet() != null) {
                                            Log.d("test", "first index " + mamIq.getRSMSet().toXML());
                                            Log.d("test", "first index " + mamIq.getRSMSet().getFirst());
                                            SharedPreferences.Editor firstIndexEditor = serverPreference.edit();
                                            // Saves the id of the first message on the returned
                                            // page under firstIndex, taken from the result set of
                                            // the final archive response.
                                            firstIndexEditor.putString("firstIndex", "" + mamIq.getRSMSet().getFirst());
                                            firstIndexEditor.commit();
                                        }
                                    }
                                    ArrayList<Message> messageArray = new ArrayList<Message>();
                                    ArrayList<DelayInformation> delayInfoArray = new ArrayList<DelayInformation>();

                                    Message msg = null;
                                    DelayInformation delay = null;
                                    int isfound = 0;
                                    // Same duplicate filter as the time-window branch: first
                                    // message per stanza id wins and messages without an id are
                                    // dropped.
                                    for (int i = 0; i < forwardedList.size(); i++) {
                                        msg = (Message) forwardedList.get(i).getForwardedStanza();

                                        delay = forwardedList.get(i).getDelayInformation();
                                        if (msg.getStanzaId() != null) {

                                            if (i > 0) {
                                                // skip stanza ids already collected
                                                isfound = 0;
                                                for (int j = 0; j < messageArray.size(); j++) {
                                                    if (messageArray.get(j) != null) {

                                                        if (msg.getStanzaId().equalsIgnoreCase(messageArray.get(j).getStanzaId())) {
                                                            isfound = 1;
                                                            break;
                                                        }

                                                    }
                                                }
                                                if (isfound == 0) {
                                                    messageArray.add(msg);
                                                    delayInfoArray.add(delay);
                                                }
                                            } else {
                                                messageArray.add(msg);
                                                delayInfoArray.add(delay);

                                            }


                                        }

                                    }
                                    if (messageArray.size() > 0) {
                                        // Passes isPopup as false for the first-login history
                                        // page.
                                        insertBulkMessage(messageArray, delayInfoArray, false);
                                    }

                                }


                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void connectionClosed() {
                    // The flag is cleared before the stale check, so even a replaced connection's
                    // close resets it; only the current connection drops the shared reference and
                    // reconnects, and since the flag was just cleared the reconnect depends only
                    // on network and stored user.
                    isConnecting = false;
                    if (KapchatConnection.mConnection != ownConnection) {
                        return;
                    }
                    KapchatConnection.mConnection = null;
                    Log.d("kapchat", "connection closed");
                    if (isOnline(getApplicationContext())) {
                        if (!isConnecting && !getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "").equalsIgnoreCase("")) {
                            connect();
                        }
                    }


                }

                /**
                 * The connection was closed due to an exception.
                 */
                @Override
                public void connectionClosedOnError(Exception e) {
                    // Same handling as a normal close: the flag is reset, and only the current
                    // connection clears the shared reference and reconnects when online.
                    isConnecting = false;
                    if (KapchatConnection.mConnection != ownConnection) {
                        return;
                    }
                    KapchatConnection.mConnection = null;
                    Log.d("kapchat", "connectionclosed on error");
                    if (isOnline(getApplicationContext())) {
                        if (!isConnecting && !getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "").equalsIgnoreCase("")) {
                            connect();
                        }
                    }


                }

                // The library's own reconnection callbacks do nothing here; new connections come
                // from connect() called by the close handlers, ping failures and start intents.
                @Override
                public void reconnectingIn(int i) {

                }

                @Override
                public void reconnectionSuccessful() {

                }

                @Override
                public void reconnectionFailed(Exception e) {
                }
            });
        }
    }

    /**
     * Background task that builds, stores and connects a new connection with the user name and
     * password captured when connect() created it.
     */
    public class KapchatConnect extends AsyncTask<Void, Void, Void> {

        String userName = "";
        String password = "";

        public KapchatConnect(String user, String password) {
            this.userName = user;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Nothing is built when either credential is empty, and onPostExecute still clears
                // isConnecting afterwards.
                if (userName != null && !userName.equalsIgnoreCase("")) {
                    if (password != null && !password.equalsIgnoreCase("")) {
                        Log.d("test", "login" + userName);

                        // Creates the resource only when none is stored, using the same prefix
                        // plus six-digit scheme as onStartCommand.
                        if (getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("kapchatresource", "").equalsIgnoreCase("")) {
                            SharedPreferences.Editor mEditor = getSharedPreferences("kapchatpreference", MODE_PRIVATE).edit();
                            if (isTablet(getApplicationContext())) {
                                mEditor.putString("kapchatresource", getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("resourcePrefix", "CMApp") + "-android-tablet-" + (new Random().nextInt(900000) + 100000));
                            } else {
                                mEditor.putString("kapchatresource", getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("resourcePrefix", "CMApp") + "-android-mobile-" + (new Random().nextInt(900000) + 100000));
                            }
                            mEditor.commit();
                        }


                        // The service name serves as both service name and XMPP domain; the host
                        // is resolved with InetAddress.getByName on this background thread, the
                        // port is 5222, TLS is required so connecting fails without it, and the
                        // debugger setting enables the library's stanza debugging.
                        DomainBareJid serviceJid = JidCreate.domainBareFrom(KapchatHelper.serviceName);
                        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                                .setUsernameAndPassword(userName, password)
                                .setServiceName(serviceJid)
                                .setHostAddress(InetAddress.getByName(KapchatHelper.Host))
                                .setPort(5222)
                                .setDebuggerEnabled(true)
                                .setResource(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("kapchatresource", ""))
                                .setXmppDomain(serviceJid)
                                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                                .build();
                        // The static field must be set before addConnectionListener, which reads
                        // it and captures this instance as the connection its callbacks accept.
                        KapchatConnection.mConnection = new XMPPTCPConnection(config);
                        // Sets a reply timeout of 15 * 1000 = 15000 ms for requests on this
                        // connection, such as login and the archive queries.
                        KapchatConnection.mConnection.setPacketReplyTimeout(15 * 1000);
                        // Removing before adding keeps the lookup mechanism registered once,
                        // however many times a connection is built.
                        DNSClient.removeDNSServerLookupMechanism(AndroidUsingExec.INSTANCE);
                        DNSClient.addDnsServerLookupMechanism(AndroidUsingExec.INSTANCE);
                        // The listener is added before connect() so the connected callback, which
                        // performs the login, is not missed.
                        addConnectionListener();
                        KapchatConnection.mConnection.connect();

                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                // A failed attempt leaves no connection, so the next start intent takes the
                // no-connection branch of onStartCommand.
                KapchatConnection.mConnection = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground returns, whether or not connecting
            // worked; the connected callback may already have cleared the flag.
            isConnecting = false;

        }
    }


    /**
     * Reports true only when an active network exists and is connected; no active network gives
     * null and thus false.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }


    public void addpacketlistener() {
        // Registers a synchronous listener for chat-type messages on the current connection, so
        // messages are handled one at a time on the connection's thread.
        KapchatConnection.mConnection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException {
                // The filter passes only chat-type messages, so the cast holds; a chat-state
                // element is looked up only for logging.
                Message message = (Message) stanza;
                Log.d("stanza", "" + message.toXML());
                Log.d("stanza", "" + message.getExtensions());
                CarbonExtension carbonExtension = CarbonExtension.from(message);
                ExtensionElement element = message.getExtension("http://jabber.org/protocol/chatstates");
                if (element != null) {
                    Log.d("stanza", "ele name " + element.getElementName());
                    Log.d("stanza", "ele name " + element.getNamespace());
                }

                // A carbon copy is unwrapped and stored with isloopback true, which keeps
                // insertMessage from sending a delivery receipt for it.
                if (carbonExtension != null) {
                    Message carbonmsg = (Message) carbonExtension.getForwarded().getForwardedStanza();
                    Log.d("stanza", "msg body " + carbonmsg.getBody());
                    insertMessage(carbonmsg, true);
                } else {
                    insertMessage(message, false);

                }
            }
        }, MessageTypeFilter.CHAT);
    }

    /**
     * Parses the JSON body of one live message and acts on its type: SUPPORT becomes a stored row,
     * a notification broadcast and possibly a receipt; TRIGGER becomes the pending question. Empty
     * bodies are ignored, and a body that is not valid JSON throws into the final catch.
     */
    public void insertMessage(Message msg, boolean isloopback) {
        if (msg.getBody() != null && !msg.getBody().equalsIgnoreCase("")) {
            try {
                Log.d("kapchatmessage", msg.getBody());
                Gson gson = new Gson();
                KapchatMessageParsing mMessageParse = gson.fromJson(msg.getBody(), KapchatMessageParsing.class);

                if (mMessageParse != null && mMessageParse.getType().equalsIgnoreCase("SUPPORT")) {
                    KapchatSendMessageStructure kapchatMessage = mMessageParse.getChatMessage();
                    if (kapchatMessage != null) {

                        Log.d("kapchatmessage", "afterparsing" + kapchatMessage.getMessage());


                        ArrayList<KapchatMessageList> listarray = new ArrayList<>();
                        boolean isnotification = false;


                        KapchatMessageList buddyListItem = new KapchatMessageList();

                        // A payload with a notification is treated as a notification even if it
                        // also has a message; with neither, the row keeps no message text.
                        if (kapchatMessage.getMessage() != null && kapchatMessage.getNotification() == null) {
                            buddyListItem.setMessage(kapchatMessage.getMessage());
                        } else if (kapchatMessage.getNotification() != null) {
                            isnotification = true;
                            buddyListItem.setMessage(kapchatMessage.getNotification().getNotificationMsg());
                        }
                        buddyListItem.setSendDate("" + kapchatMessage.getSentDate());
                        // Splitting the sender on "/" leaves the bare JID as element 0, for
                        // comparison with the logged-in user name plus service name.
                        String messagereceivedby[] = msg.getFrom().toString().split("/");
                        if (isnotification) {
                            if (kapchatMessage.getNotification() != null) {
                                // A persistent notification is stored as a row; a non-persistent
                                // one is only broadcast below and never stored.
                                if (kapchatMessage.getNotification().isPersist()) {
                                    isnotification = false;
                                }
                            }
                            // Notification rows get type 3, the payload sender as the to JID, and
                            // the local clock in milliseconds as send date instead of the payload
                            // date.
                            buddyListItem.setToJid("" + kapchatMessage.getFromJid());
                            buddyListItem.setFromJid(msg.getTo().toString());
                            buddyListItem.setMessageType("3");
                            buddyListItem.setSendDate("" + new Date().getTime());
                        } else {
                            //Check the message content whether the from jid equals logged in Jid
                            if (!messagereceivedby[0].equalsIgnoreCase(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "") + KapchatHelper.mServiceName)) {
                                // Type 1 when the message's bare sender differs from the logged-in
                                // JID, keeping the payload sender as from; type 2 when it matches,
                                // with from and to swapped.
                                buddyListItem.setFromJid("" + kapchatMessage.getFromJid());
                                buddyListItem.setToJid(msg.getTo().toString());
                                buddyListItem.setMessageType("1");
                            } else {
                                buddyListItem.setToJid("" + kapchatMessage.getFromJid());
                                buddyListItem.setFromJid(msg.getTo().toString());
                                buddyListItem.setMessageType("2");
                            }
                        }

                        buddyListItem.setDownload("0");
                        buddyListItem.setDownloadPath("0");
                        buddyListItem.setMessageStatus("1");

                        // An attachment gets message status 9 and its label as the message text,
                        // replacing any text set above; "0" marks a missing mime type or url.
                        if (kapchatMessage.getMime() != null) {
                            buddyListItem.setMime("" + kapchatMessage.getMime());
                            buddyListItem.setMessageStatus("9");
                            buddyListItem.setMessage(kapchatMessage.getLabel() + "");
                        } else {
                            buddyListItem.setMime("0");
                        }
                        if (kapchatMessage.getUrl() != null) {
                            buddyListItem.setMimeurl("" + kapchatMessage.getUrl());
                        } else {
                            buddyListItem.setMimeurl("0");
                        }
                        // Each row carries a one-byte placeholder blob.
                        buddyListItem.setBlob(new byte[]{0});

                        buddyListItem.setStanzaId(msg.getStanzaId());


                        // When popupPresent is "yes", broadcasts isShowNotification "No" for every
                        // stored row and for type 1 messages, so only a non-persistent
                        // notification with another type skips it.
                        if (buddyListItem.getMessageType().equalsIgnoreCase("1") || isnotification == false) {
                            if (getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("popupPresent", "").equalsIgnoreCase("yes")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("isShowNotification", "No");
                                Intent intent = new Intent("com.solnebex.NOTIFICATION_RECEIVED");
                                intent.putExtras(bundle);
                                sendBroadcast(intent);
                            }
                        }


                        // Non-persistent notifications go out as a broadcast with their text and
                        // isShowNotification "yes" instead of being added to the list.
                        if (isnotification == false) {
                            listarray.add(buddyListItem);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", "" + kapchatMessage.getNotification().getNotificationMsg());
                            bundle.putString("isShowNotification", "yes");
                            Intent intent = new Intent("com.solnebex.NOTIFICATION_RECEIVED");
                            intent.putExtras(bundle);
                            sendBroadcast(intent);
                        }

                        // The insertion task runs even when the list is empty, as with a
                        // non-persistent notification, and it receives true as its third argument.
                        KapchatMessageInsertion mRecentInsert = new KapchatMessageInsertion(getApplicationContext(), null, true);
                        mRecentInsert.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listarray);


                        // Each handled SUPPORT message moves lastLogout to now and records its
                        // stanza id, so the next login's archive window starts from here.
                        SharedPreferences.Editor mEditor = getSharedPreferences("kapchatpreference", MODE_PRIVATE).edit();
                        mEditor.putString("lastLogout", "" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                        mEditor.putString("laststanzaid", msg.getStanzaId());
                        mEditor.commit();


                        // receipts only for messages that are not carbon copies
                        if (msg.getExtension("markable", "urn:xmpp:chat-markers:0") != null && !isloopback) {
                            // Sends a receipt only for markable messages that are not carbons: a
                            // chat message with the same stanza id, an empty body and a Received
                            // element carrying the markable id.
                            try {
                                MarkableElement markableElement = msg.getExtension("markable", "urn:xmpp:chat-markers:0");
                                if (markableElement != null) {
                                    Message delivered_msg = new Message();
                                    delivered_msg.setBody("");
                                    delivered_msg.setType(Message.Type.chat);
                                    delivered_msg.setStanzaId(msg.getStanzaId());
                                    Received deliveryreceipt = new Received(markableElement.getId());
                                    delivered_msg.addExtension(deliveryreceipt);
                                    String fromJid = kapchatMessage.getFromJid() + "";
                                    // Appends the service name when the payload sender lacks it,
                                    // so entityBareFrom receives a full bare JID.
                                    if (!fromJid.contains(KapchatHelper.mServiceName + "")) {
                                        fromJid = fromJid + KapchatHelper.mServiceName;
                                    }
                                    // A new chat is created for every receipt and kept in newChat;
                                    // its state and message callbacks do nothing.
                                    newChat = ChatManager.getInstanceFor(KapchatConnection.mConnection).createChat(JidCreate.entityBareFrom(fromJid), new ChatStateListener() {
                                        @Override
                                        public void stateChanged(Chat chat, ChatState chatState, Message message) {

                                        }

                                        @Override
                                        public void processMessage(Chat chat, Message message) {

                                        }
                                    });
                                    newChat.sendMessage(delivered_msg);
                                } else {
                                    Log.d("test", "markable id is null");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }


                    }

                    // A live SUPPORT message flushes a pending trigger question: it is stored as a
                    // row, the key is cleared and a broadcast with isTriggerNotification "no"
                    // follows.
                    if (!getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("QUESTION_ANSWER_JSON", "").equalsIgnoreCase("")) {
                        SharedPreferences.Editor mEditor = getSharedPreferences("kapchatpreference", MODE_PRIVATE).edit();
                        //Need to insert into database
                        if (!getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("QUESTION_ANSWER_JSON", "").equalsIgnoreCase("")) {
                            insertQuestionOnly(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("QUESTION_ANSWER_JSON", ""));
                        }
                        mEditor.putString("QUESTION_ANSWER_JSON", "");
                        mEditor.commit();
                        Bundle bundle = new Bundle();
                        bundle.putString("isTriggerNotification", "no");
                        Intent intent = new Intent("com.solnebex.NOTIFICATION_RECEIVED");
                        intent.putExtras(bundle);
                        sendBroadcast(intent);

                    }

                } else if (mMessageParse != null && mMessageParse.getType().equalsIgnoreCase("TRIGGER")) {
                    KapchatQANotification qaNotification = mMessageParse.getTriggerNotification();
                    // Only an unanswered trigger with a non-empty question becomes pending;
                    // answers and empty questions are ignored on the live path.
                    if (qaNotification != null && qaNotification.getQuestion() != null && !qaNotification.getQuestion().equalsIgnoreCase("") && !qaNotification.isAnswer) {
                        qaNotification.setStanzaId(msg.getStanzaId());
                        //if question already exists then need to insert into database
                        SharedPreferences.Editor mEditor = getSharedPreferences("kapchatpreference", MODE_PRIVATE).edit();
                        // A question still pending is stored first, so a new trigger replaces the
                        // old one without losing it.
                        if (!getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("QUESTION_ANSWER_JSON", "").equalsIgnoreCase("")) {
                            insertQuestionOnly(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("QUESTION_ANSWER_JSON", ""));
                        }
                        // The whole trigger, including the stanza id set above, is saved as JSON
                        // so insertQuestionOnly can rebuild it later.
                        mEditor.putString("QUESTION_ANSWER_JSON", new Gson().toJson(qaNotification));
                        mEditor.commit();
                        Bundle bundle = new Bundle();
                        bundle.putString("isTriggerNotification", "Yes");
                        Intent intent = new Intent("com.solnebex.NOTIFICATION_RECEIVED");
                        intent.putExtras(bundle);
                        sendBroadcast(intent);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds a saved trigger from JSON and stores its question as one type 1 row with the
     * trigger's own sender, recipient, date and stanza id; an empty string does nothing.
     */
    public void insertQuestionOnly(String json) {
        if (!json.equalsIgnoreCase("")) {
            KapchatQANotification qaNotification = new Gson().fromJson(json, KapchatQANotification.class);
            if (qaNotification != null) {
                ArrayList<KapchatMessageList> listarray = new ArrayList<>();
                KapchatMessageList kapchatMessageList = new KapchatMessageList();
                kapchatMessageList.setSendDate("" + qaNotification.getSentDate());
                kapchatMessageList.setFromJid("" + qaNotification.getFromJid());
                kapchatMessageList.setToJid(qaNotification.getToJid());
                kapchatMessageList.setMessageType("1");
                kapchatMessageList.setMessage(qaNotification.getQuestion());
                kapchatMessageList.setDownload("0");
                kapchatMessageList.setDownloadPath("0");
                kapchatMessageList.setMessageStatus("1");
                kapchatMessageList.setMime("0");
                kapchatMessageList.setMimeurl("0");
                kapchatMessageList.setBlob(new byte[]{0});
                kapchatMessageList.setStanzaId(qaNotification.getStanzaId());
                listarray.add(kapchatMessageList);

                // Runs the insertion with false as the third argument, unlike the true used for
                // live SUPPORT rows.
                KapchatMessageInsertion mInsertion = new KapchatMessageInsertion(getApplicationContext(), null, false);
                mInsertion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listarray);

            }
        }
    }

    /**
     * Turns deduplicated archive messages into rows and stores them in one insertion task;
     * delayInfoArray is accepted but not read, and only bodies that start with "{" are parsed.
     */
    public void insertBulkMessage(ArrayList<Message> messageArray, ArrayList<DelayInformation> delayInfoArray, Boolean isPopup) {
        if (messageArray != null) {
            if (messageArray.size() > 0) {
                Message msg = null;
                ArrayList<KapchatMessageList> listarray = new ArrayList<>();
                for (int i = 0; i < messageArray.size(); i++) {
                    msg = messageArray.get(i);
                    if (msg.getBody() != null && !msg.getBody().equalsIgnoreCase("") && msg.getBody().startsWith("{")) {
                        Gson gson = new Gson();
                        KapchatMessageParsing mMessageParse = gson.fromJson(msg.getBody(), KapchatMessageParsing.class);

                        if (mMessageParse != null && mMessageParse.getType().equalsIgnoreCase("SUPPORT")) {
                            KapchatSendMessageStructure kapchatMessage = mMessageParse.getChatMessage();
                            if (kapchatMessage != null) {


                                boolean isnotification = false;


                                KapchatMessageList buddyListItem = new KapchatMessageList();

                                if (kapchatMessage.getMessage() != null && kapchatMessage.getNotification() == null) {
                                    buddyListItem.setMessage(kapchatMessage.getMessage());
                                } else if (kapchatMessage.getNotification() != null) {
                                    isnotification = true;
                                    buddyListItem.setMessage(kapchatMessage.getNotification().getNotificationMsg());
                                }
                                buddyListItem.setSendDate("" + kapchatMessage.getSentDate());


                                if (isnotification) {
                                    if (kapchatMessage.getNotification() != null) {
                                        if (kapchatMessage.getNotification().isPersist()) {
                                            isnotification = false;
                                        }
                                    }
                                    buddyListItem.setToJid("" + kapchatMessage.getFromJid());
                                    buddyListItem.setFromJid(msg.getTo().toString());
                                    buddyListItem.setMessageType("3");
                                } else {
                                    //Check the message content whether the from jid equals logged in Jid
                                    String fromUserName[] = kapchatMessage.getFromJid().split("/");
                                    // Here the sender comes from the payload's fromJid and is
                                    // compared with the stored user name alone, without the
                                    // service name added in insertMessage.
                                    if (!fromUserName[0].equalsIgnoreCase(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", ""))) {
                                        buddyListItem.setFromJid("" + kapchatMessage.getFromJid());
                                        buddyListItem.setToJid(msg.getTo().toString());
                                        buddyListItem.setMessageType("1");
                                    } else {
                                        buddyListItem.setToJid("" + kapchatMessage.getFromJid());
                                        buddyListItem.setFromJid(msg.getTo().toString());
                                        buddyListItem.setMessageType("2");
                                    }
                                }

                                buddyListItem.setDownload("0");
                                buddyListItem.setDownloadPath("0");
                                buddyListItem.setMessageStatus("1");

                                if (kapchatMessage.getMime() != null) {
                                    buddyListItem.setMime("" + kapchatMessage.getMime());
                                    buddyListItem.setMessageStatus("9");
                                    buddyListItem.setMessage(kapchatMessage.getLabel() + "");
                                } else {
                                    buddyListItem.setMime("0");
                                }
                                if (kapchatMessage.getUrl() != null) {
                                    buddyListItem.setMimeurl("" + kapchatMessage.getUrl());
                                } else {
                                    buddyListItem.setMimeurl("0");
                                }
                                buddyListItem.setBlob(new byte[]{0});

                                buddyListItem.setStanzaId(msg.getStanzaId());


                                // Non-persistent notifications are dropped from archive results
                                // with no broadcast; persistent ones are stored as type 3 rows
                                // using the payload date.
                                if (isnotification == false) {
                                    listarray.add(buddyListItem);
                                }

                            }
                        } else if (mMessageParse != null && mMessageParse.getType().equalsIgnoreCase("TRIGGER")) {
                            KapchatQANotification qaNotification = mMessageParse.getTriggerNotification();
                            if (qaNotification != null) {

                                KapchatMessageList kapchatMessageList = new KapchatMessageList();
                                // Archived triggers are all stored: a question as type 1 from its
                                // sender, an answer as type 2 with from and to swapped, both
                                // stamped with the archive message's stanza id.
                                if (!qaNotification.isAnswer) {
                                    kapchatMessageList.setMessage(qaNotification.getQuestion());
                                } else {
                                    kapchatMessageList.setMessage(qaNotification.getAnswer());
                                }
                                kapchatMessageList.setSendDate("" + qaNotification.getSentDate());
                                if (!qaNotification.isAnswer) {
                                    kapchatMessageList.setFromJid("" + qaNotification.getFromJid());
                                    kapchatMessageList.setToJid(msg.getTo().toString());
                                    kapchatMessageList.setMessageType("1");
                                } else {
                                    kapchatMessageList.setToJid("" + qaNotification.getFromJid());
                                    kapchatMessageList.setFromJid(msg.getTo().toString());
                                    kapchatMessageList.setMessageType("2");
                                }
                                kapchatMessageList.setDownload("0");
                                kapchatMessageList.setDownloadPath("0");
                                kapchatMessageList.setMessageStatus("1");
                                kapchatMessageList.setMime("0");
                                kapchatMessageList.setMimeurl("0");
                                kapchatMessageList.setBlob(new byte[]{0});
                                kapchatMessageList.setStanzaId(msg.getStanzaId());
                                listarray.add(kapchatMessageList);
                            }
                        }


                    }
                }
                if (listarray.size() > 0) {
                    // isPopup from the caller reaches the insertion task: true for the time-window
                    // catch-up, false for the first-login page.
                    KapchatMessageInsertion mRecentInsert = new KapchatMessageInsertion(getApplicationContext(), null, isPopup);
                    mRecentInsert.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listarray);
                    // Each pass overwrites the same two keys, so afterwards lastLogout is the
                    // current time and laststanzaid is the last row's stanza id.
                    for (int importcount = 0; importcount < listarray.size(); importcount++) {
                        SharedPreferences.Editor mEditor = getSharedPreferences("kapchatpreference", MODE_PRIVATE).edit();
                        mEditor.putString("lastLogout", "" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                        mEditor.putString("laststanzaid", listarray.get(importcount).getStanzaId());
                        mEditor.commit();
                    }
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        Log.d("test", "kapchatservice is destroyed");
        super.onDestroy();
    }

    /**
     * Treats large and extra-large screens as tablets: masking screenLayout with
     * SCREENLAYOUT_SIZE_MASK gives a size class compared against SCREENLAYOUT_SIZE_LARGE, so
     * normal or small gives false. A null context or any exception also gives false.
     */
    public boolean isTablet(Context context) {
        boolean xlarge = false;
        if (context != null) {
            try {
                xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
            } catch (Exception e) {
            }
        }
        return xlarge;
    }


}
