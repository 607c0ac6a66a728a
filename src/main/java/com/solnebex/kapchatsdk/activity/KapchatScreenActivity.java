/*
 * Runs the chat screen between the signed-in user and a support contact. It loads stored messages
 * into a RecyclerView through background tasks, sends typed, template, end-of-chat and
 * question-answer messages over the XMPP connection, and stores each sent row locally. Background
 * tasks and services report back through the IkapchatMessages callbacks and three broadcast
 * receivers, which all update messageLists, the single list the adapter renders. Session data such
 * as supportId, userName and the pending question JSON is read from the "kapchatpreference" shared
 * preferences when needed. onResume loads messages and creates the Chat that the send methods use.
 * Camera and gallery picks pass through permission checks, compression and
 * KapchatAttachmentActivity before upload.
 */
package com.solnebex.kapchatsdk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.kapchatsdk.KapchatConnection;
import com.solnebex.kapchatsdk.KapchatDelteMessages;
import com.solnebex.kapchatsdk.KapchatHelper;
import com.solnebex.kapchatsdk.KapchatListAdapter;
import com.solnebex.kapchatsdk.KapchatMessageInsertion;
import com.solnebex.kapchatsdk.KapchatMessageList;
import com.solnebex.kapchatsdk.KapchatMessageParsing;
import com.solnebex.kapchatsdk.KapchatMultipleDelete;
import com.solnebex.kapchatsdk.KapchatPaginationFromServer;
import com.solnebex.kapchatsdk.KapchatReadMessages;
import com.solnebex.kapchatsdk.KapchatSendMessageStructure;
import com.solnebex.kapchatsdk.KapchatService;
import com.solnebex.kapchatsdk.KapchatSyncMessageInsert;
import com.solnebex.kapchatsdk.KapchatUploadService;
import com.solnebex.kapchatsdk.R;
import com.solnebex.kapchatsdk.animation.KapchatImageUtils;
import com.solnebex.kapchatsdk.attachments.KapchatAttachmentStructure;
import com.solnebex.kapchatsdk.customattachments.KapchatAttachmentFolderViewActivity;
import com.solnebex.kapchatsdk.helper.KapchatMessageListItemClickListener;
import com.solnebex.kapchatsdk.helper.KapchatUpdateConversationId;
import com.solnebex.kapchatsdk.interfaces.IkapchatMessages;
import com.solnebex.kapchatsdk.interfaces.MessageListItemClickListner;
import com.solnebex.kapchatsdk.service.Kapchatdownloadservice;
import com.solnebex.kapchatsdk.structure.KapchatQANotification;
import com.solnebex.kapchatsdk.structure.KapchatUpdateAttachments;
import com.solnebex.kapchatsdk.structure.MarkableElement;
import com.solnebex.kapchatsdk.structure.NoCarbon;
import com.solnebex.kapchatsdk.structure.NoCopy;
import com.solnebex.kapchatsdk.structure.NoPermanantStoreElement;
import com.solnebex.kapchatsdk.timer.IKapchatTimer;
import com.solnebex.kapchatsdk.timer.KapchatTimer;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Implements IkapchatMessages so the reader, delete and sync tasks, which are handed this
 * activity, can deliver their results here. Implements IKapchatTimer so the question countdown can
 * drive the interaction bar.
 */
public class KapchatScreenActivity extends AppCompatActivity implements IkapchatMessages, IKapchatTimer {
    private ActionBar actionBar = null;
    private RecyclerView messageListView = null;
    private LinearLayoutManager layoutManager = null;
    private TextView timeLayout = null;
    /**
     * The one list the adapter renders; loaders, receivers and selection code change it in place,
     * so KapchatListAdapter sees every change because it was built on this same instance.
     * updateMessageList sorts it by ascending send date, and pagination inserts fetched pages at
     * index 0.
     */
    private ArrayList<KapchatMessageList> messageLists = new ArrayList<KapchatMessageList>();
    private KapchatListAdapter messageAdapter = null;
    private EditText typeMessage = null;
    IkapchatMessages ikapchatMessages = null;
    private Chat newChat = null;
    private ImageView sendButton = null;
    /**
     * Gate for local paging. It is cleared before a page request, so repeated scroll callbacks at
     * the top launch only one read. getMessageList and getPaginationList set it again when rows
     * arrive.
     */
    private Boolean isPagination = true;
    /**
     * Offset passed to KapchatReadMessages. Each arrival at the top of the list adds 20, giving
     * 20, 40, 60 and so on, and a full reload resets it to 0.
     */
    private int nPageLimit=0;
    BroadcastReceiver updateReceiver = null;
    private RelativeLayout popupNotification=null;
    /**
     * Path taken from the camera output URI. It is also written to preferences under "savedimage",
     * and onActivityResult reads the path back from preferences rather than from this field.
     */
    public static String savedImage = "";
    ArrayList<KapchatAttachmentStructure> attachmentList = new ArrayList<>();
    /**
     * Binder of KapchatUploadService, set in uploadServiceConnection once binding completes.
     * isUploadBind holds the result of bindService and decides whether onDestroy unbinds.
     */
    KapchatUploadService.Localbinder mBind = null;
    /**
     * Binder of Kapchatdownloadservice, set by downloadServiceConnection. isDownloadBind decides
     * whether onDestroy unbinds it.
     */
    Kapchatdownloadservice.DownloadGroupbinder mDownloadBind = null;
    Boolean isUploadBind = false;
    Boolean isDownloadBind = false;
    TextView showOfflineText = null;
    OnlineStatusReceiver onlineStatusReceiver = null;
    NotificationReceiver notificationReceiver = null;
    private Toolbar toolbar = null;

    /**
     * Requested with code 3 by requestPermission; case 3 of onRequestPermissionsResult handles the
     * answer.
     */
    private static String[] PERMISSIONS_LIST = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,  "android.permission-group.STORAGE"};

    private ActionMode mActionMode;
    /**
     * Conversation ids of the rows ticked in action mode. updateSelected and unselectAllmessages
     * keep this list in step with each row's isSelected flag.
     */
    ArrayList<String> selectedMessageList = new ArrayList<>();
    /**
     * True while at least one row is selected. UpdateChatListener skips its full reload while this
     * is set, so a refresh does not wipe the selection.
     */
    boolean hasCheckedItems = false;
    /**
     * Allows one server pagination request at a time. getPaginationFromServer clears it and
     * updateMessageList sets it again once the server rows are merged.
     */
    boolean isPaginationFromServer = false;
    ProgressDialog progressDialog = null;
    /**
     * Storage permissions asked for by verifyStoragePermissions. The request code is the caller's
     * type: 1 in the camera flow and 2 in the gallery flow.
     */
    private String PERMISSIONS_STORAGE[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission-group.STORAGE"};
    private String PERMISSIONS_CAMERA[] = {Manifest.permission.CAMERA};
    private RelativeLayout primaryView=null;
    /**
     * When false, the next onResume skips its reload unless the list is empty. Permission results
     * and a return with request code 14 set it to false, so coming back from those screens does
     * not reload the list and jump to the bottom.
     */
    private boolean isRefresh=true;
    /**
     * Set in onCreate when the launching intent carries "templateMessage". While it is set,
     * onResume skips the reload and chatlistener sends the template.
     */
    private boolean isSendTemplateMessage = false;
    private String templateMessageGiven="";
    private TextView popupMessage=null,clearPopup=null;
    private LinearLayout interactionLayout=null;
    private TextView notificationTimerText=null;
    /**
     * Countdown for the pending question. showTimerNotificatication creates it, and it is
     * cancelled on an answer, a typed send, onStop or a new trigger. It is not set back to null
     * after cancel.
     */
    private KapchatTimer kapchatTimer=null;
    private TextView timerTextView=null;
    private LinearLayout answerLayout=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // setupactionbar looks up the toolbar, so it must run after setContentView.
        setContentView(R.layout.activity_kapchatscreenactivity);

        setupactionbar();
        ikapchatMessages = this;
        // Marks the screen as present and empties the stored notification list and the popup flag;
        // onStop writes screenPresent back to "no". commit writes synchronously.
        SharedPreferences pref=getSharedPreferences("kapchatpreference",MODE_PRIVATE);
        SharedPreferences.Editor editor=pref.edit();
        editor.putString("screenPresent","yes");
        editor.putString("kapchatNotificationList","");
        editor.putString("popupPresent","no");
        editor.commit();

        // Non-cancellable loader; updateMessageList dismisses it if it is showing.
        progressDialog= new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        updateReceiver = new UpdateChatListener();
        // The update and notification receivers are registered as not exported, so only broadcasts
        // from this app reach them. All three receivers are unregistered in onDestroy.
        ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter("com.solnebex.kapchatupdate"), ContextCompat.RECEIVER_NOT_EXPORTED);
        onlineStatusReceiver = new OnlineStatusReceiver();
        registerReceiver(onlineStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        notificationReceiver = new NotificationReceiver();
        ContextCompat.registerReceiver(this, notificationReceiver, new IntentFilter("com.solnebex.NOTIFICATION_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Starts KapchatService when there is no connection or it is not connected, unless the
        // service reports it is already connecting. This avoids starting a second connect.
        if (KapchatConnection.mConnection == null || (KapchatConnection.mConnection != null && !KapchatConnection.mConnection.isConnected())) {
            if (!KapchatService.isConnecting) {
                Intent intent = new Intent(KapchatScreenActivity.this, KapchatService.class);
                startService(intent);
            }
        }

        timeLayout = findViewById(R.id.timelayout);
        typeMessage = findViewById(R.id.typemessage);
        sendButton = findViewById(R.id.sendbutton);
        showOfflineText = findViewById(R.id.kapchatonlinestatus);
        primaryView= findViewById(R.id.primaryView);
        popupNotification= findViewById(R.id.popupNotification);
        popupMessage= findViewById(R.id.popupMessage);
        clearPopup= findViewById(R.id.clearpopup);

        // The popup banner and the question bar start hidden; NotificationReceiver and the timer
        // code reveal them.
        popupNotification.setVisibility(View.GONE);
        interactionLayout=findViewById(R.id.interaction_layout);
        notificationTimerText=findViewById(R.id.notification_timer);
        timerTextView=findViewById(R.id.timer_question);
        answerLayout=findViewById(R.id.answer_layout);
        interactionLayout.setVisibility(View.GONE);

        messageListView = findViewById(R.id.chatListView);
        // stackFromEnd keeps a short conversation pinned to the bottom of the view.
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        messageListView.setLayoutManager(layoutManager);
        messageAdapter = new KapchatListAdapter(this,messageLists,this);
        messageListView.setAdapter(messageAdapter);

        // Drives paging and the floating date label from the scroll position.
        messageListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling settles, the date label slides up and is hidden when the
                // animation ends.
                if(newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    if(timeLayout.getVisibility() == View.VISIBLE)
                    {
                        Animation slide_up = AnimationUtils.loadAnimation(KapchatScreenActivity.this,R.anim.kapchatanimatetop);
                        timeLayout.startAnimation(slide_up);
                        slide_up.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                timeLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reaching index 0 first tries the next local page. The server is tried only when
                // local paging is off and a server fetch is allowed. For example, with nPageLimit
                // at 20, the next arrival at the top reads from offset 40.
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                if(firstVisibleItemPosition == 0){

                    if(isPagination) {
                        // Cleared before the request, so further onScrolled calls while the read
                        // runs do not queue more reads.
                        isPagination = false;
                        nPageLimit = nPageLimit + 20;
                        callpagination(nPageLimit+"");
                    }else if(isPaginationFromServer)
                    {
                        getPaginationFromServer();
                    }
                    timeLayout.setVisibility(View.GONE);
                } else if (firstVisibleItemPosition > 0)
                {
                    // Shows the send date of the first visible row; getSendDate holds epoch
                    // milliseconds as text. If the date does not parse, the label stays visible
                    // with its previous text.
                    try{
                        timeLayout.setVisibility(View.VISIBLE);
                        long sendingTime = Long.parseLong(messageLists.get(firstVisibleItemPosition).getSendDate());
                        timeLayout.setText(KapchatHelper.getFormattedDate(KapchatScreenActivity.this,sendingTime));
                    }catch (Exception e){e.printStackTrace();}
                }

            }
        });

        // A tap toggles a row only while action mode is open. A long press always toggles, which
        // is how a selection starts.
        messageListView.addOnItemTouchListener(new KapchatMessageListItemClickListener(KapchatScreenActivity.this, messageListView, new MessageListItemClickListner() {
            @Override
            public void onClick(View view, int position) {
                if (mActionMode != null) {
                    onListItemSelect(position);
                }

            }

            @Override
            public void onLongClick(View view, int position) {

                onListItemSelect(position);
            }
        }));


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendButtonClick();
            }
        });

        // Sets the initial offline banner; OnlineStatusReceiver updates it on each connectivity
        // change afterwards.
        if(isOnline(getApplicationContext()))
        {
            showOfflineText.setVisibility(View.GONE);

        }else
        {
            showOfflineText.setVisibility(View.VISIBLE);

        }

        // The template is not sent here. It is stored and later sent by chatlistener from
        // onResume, after a Chat has been created.
        if(getIntent() !=null && getIntent().getExtras() !=null && getIntent().getExtras().getString("templateMessage") !=null)
        {
            isSendTemplateMessage=true;
            templateMessageGiven = getIntent().getExtras().getString("templateMessage");
        }


        clearPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupNotification.setVisibility(View.GONE);
            }
        });

        // Warns once the text reaches 2000 characters; this watcher does not trim or block input.
        typeMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >= 2000) {
                    showSnackbar("You have reached maximum of 2000 character");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    /**
     * Short snackbar anchored to the message list with white text, used for the length warning.
     */
    public void showSnackbar(String msg)
    {
        final Snackbar snackbar =  Snackbar.make(messageListView, msg, Snackbar.LENGTH_SHORT);
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Hides the soft keyboard for the window of the focused view. onBackPressed calls it only when
     * typeMessage has focus.
     */
    private boolean hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        return true;
    }

    public void setupactionbar() {
        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar =  getSupportActionBar();
        actionBar.setElevation(0F);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
    }

    /**
     * Runs each time the screen returns. It flags the screen as present, clears the stored list
     * and every notification of the app, refreshes messages as isRefresh decides, recreates the
     * Chat and restores any pending question.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences pref=getSharedPreferences("kapchatpreference",MODE_PRIVATE);
        SharedPreferences.Editor editor=pref.edit();
        editor.putString("screenPresent","yes");
        editor.putString("kapchatNotificationList","");
        editor.commit();

        NotificationManager manager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        // With a template pending, the reload is skipped and only chatlistener runs, which sends
        // the template. Otherwise, isRefresh false skips one reload and is reset to true, but an
        // empty list is still loaded.
        if(!isSendTemplateMessage) {
            if (isRefresh)
                readMessageList(0);
            else {
                isRefresh = true;
                if (messageLists != null && messageLists.size() < 1)
                    readMessageList(0);
            }
            chatlistener();
        }else
        {
            chatlistener();
        }
        // Runs after the list load has started, so the question bar is shown or stored away on
        // every resume.
        checkPendingTimerNotification();
    }

    /**
     * Creates newChat with the supportId from preferences; every send method uses it. Without a
     * connected connection no Chat is created and newChat keeps its earlier value.
     * UpdateChatListener also calls this when a broadcast carries "chatlistener".
     */
    public void chatlistener() {
        if(KapchatConnection.mConnection != null && KapchatConnection.mConnection.isConnected()) {
            ChatManager chatmanager = ChatManager.getInstanceFor(KapchatConnection.mConnection);
            try {
                // Any exception from the JID parse or from chat creation is logged, and newChat
                // stays as it was.
                newChat = chatmanager.createChat(JidCreate.entityBareFrom(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("supportId","")), new ChatStateListener() {
                    @Override
                    public void processMessage(Chat chat, Message message) {

                    }

                    @Override
                    public void stateChanged(Chat chat, ChatState chatState, Message message) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Runs even without a connection; in that case sendTemplateMessage stores the row with
        // status "2".
        if(isSendTemplateMessage) {
            sendTemplateMessage(templateMessageGiven);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mInflater=getMenuInflater();
        mInflater.inflate(R.menu.kapchatmenu, menu);
        return true;
    }

    /**
     * Handles home, clear history, camera, gallery and end chat. It returns true for every item,
     * so the event counts as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        if (itemId == android.R.id.home) {
            // In a guest session, leaving ends the session: confirming logs out through
            // KapchatHelper and closes the screen.
            if(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("guestsession","").equalsIgnoreCase("true"))
            {
                AlertDialog.Builder builder=new AlertDialog.Builder(KapchatScreenActivity.this);
                builder.setMessage("Are you sure to close this session ?");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KapchatHelper.logoutKapchat(KapchatScreenActivity.this);
                        finish();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
            }else {
                onBackPressed();
            }
        } else if (itemId == R.id.clearchat) {
            AlertDialog.Builder builder=new AlertDialog.Builder(KapchatScreenActivity.this);
            builder.setMessage("Are you sure to clear the chat history ?");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // firstIndex is set to "-1" before deleting. KapchatDelteMessages receives
                    // this activity as its IkapchatMessages callback; clearMessages in this class
                    // empties the list when it is called with true.
                    SharedPreferences pref=getSharedPreferences("kapchatpreference",MODE_PRIVATE);
                    SharedPreferences.Editor editor=pref.edit();
                    editor.putString("firstIndex","-1");
                    editor.commit();
                    KapchatDelteMessages delete = new KapchatDelteMessages(KapchatScreenActivity.this,ikapchatMessages,"KapchatScreenActivity");
                    delete.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } else if (itemId == R.id.kapchat_camera) {
            checkCameraPermission();
        } else if (itemId == R.id.kapchat_gallery) {
            checkGalleryPermission();
        } else if (itemId == R.id.endchat) {
            doEndChat();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The try catches anything hideKeyboard throws, for example when no view holds focus, so
        // leaving the screen still reaches finish.
        super.onBackPressed();
        try{
            if(typeMessage.hasFocus())
                hideKeyboard();
        }catch (Exception e){
            Log.e("","",e);
        }
        finish();

    }

    /**
     * Ends the session. It stores a local notice row of type "3" and sends the support contact a
     * message that names the user; the text shown locally differs from the text sent. Without a
     * supportId it only shows a toast.
     */
    public void doEndChat() {
        if(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("supportId", "").equalsIgnoreCase(""))
        {
            Toast.makeText(KapchatScreenActivity.this,"Chat Initialise Failed",Toast.LENGTH_SHORT).show();
        }else {
            ArrayList<KapchatMessageList> newmessageLists = new ArrayList<KapchatMessageList>();
            KapchatMessageList msgList = new KapchatMessageList();
            msgList.setSendDate(System.currentTimeMillis() + "");
            msgList.setFromJid(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "") + KapchatHelper.serviceName);
            msgList.setToJid(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("supportId", "") + "");
            msgList.setMessage("you have terminated the chat session.");
            msgList.setMessageType("3");
            msgList.setMime("0");
            msgList.setMimeurl("0");
            msgList.setDownload("0");
            msgList.setDownloadPath("0");
            msgList.setBlob(new byte[]{0});

            // Status starts as "1" when authenticated and "2" otherwise. It is forced to "2" below
            // whenever the send is skipped or throws.
            if (KapchatConnection.mConnection != null && KapchatConnection.mConnection.isAuthenticated()) {
                msgList.setMessageStatus("1");
            } else {
                msgList.setMessageStatus("2");
            }

            try {
                Message message = new Message();
                KapchatSendMessageStructure messageStructure = new KapchatSendMessageStructure();
                messageStructure.enquiryId = "0";
                messageStructure.fromJid = "" + getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "");
                // leadId defaults to "0", so parseInt succeeds when it is unset. A non-numeric
                // stored value throws into the catch; the message is then kept locally with status
                // "2" and is not sent.
                messageStructure.leadId = Integer.parseInt(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("leadId", "0"));
                messageStructure.message = getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("contactName", "") + "  has terminated the chat session. Please do the needful and close the chat session.";
                messageStructure.messageId = null;
                messageStructure.receiverName = null;
                messageStructure.sentDate = System.currentTimeMillis();
                messageStructure.senderName = "" + getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("contactName", "");
                messageStructure.supportId = "" + getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("supportId", "");
                messageStructure.toJid = null;
                messageStructure.fromResource=getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("kapchatresource","");
                // Guest sessions also carry taskId and ticketId. taskId has no numeric default, so
                // a missing value throws here and the send is skipped in the same way.
                if(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("guestsession","").equalsIgnoreCase("true")) {
                    messageStructure.taskId = Integer.parseInt(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("taskId", ""));
                    messageStructure.ticketId = getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("ticketId", "");

                }

                // The body is JSON built by concatenation: a "key" field, a "supportChatMessage"
                // object holding the Gson form of the structure, and a "type" field. The key and
                // type values come from KapchatHelper.
                String messageBody = "{" +
                        "\"key\":" + "\"" + KapchatHelper.supportmessagekey + "\"," +
                        "\"supportChatMessage\":" + new Gson().toJson(messageStructure) + "," +
                        "\"type\":" + "\"" + KapchatHelper.supporttype +
                        "\"}";
                message.setBody("" + messageBody);
                message.setType(Message.Type.chat);
                // Appends a random number from 100000 to 999999 to Smack's generated stanza id, so
                // each send gets a six-digit suffix. The same id goes into the MarkableElement and
                // into the local row, tying the stored message to the stanza.
                String id = message.getStanzaId()+(new Random().nextInt(900000)+100000);
                message.setStanzaId(id);
                MarkableElement markableElement = new MarkableElement();
                markableElement.setId(id);
                message.addExtension(markableElement);
                msgList.setStanzaId(message.getStanzaId());
                // Unlike sendButtonClick, this message also carries the NoPermanantStoreElement,
                // NoCopy and NoCarbon extensions.
                message.addExtension(new NoPermanantStoreElement());
                message.addExtension(new NoCopy());
                message.addExtension(new NoCarbon());
                // Sending requires a connection that is both connected and authenticated. On
                // success, the current time is stored as "lastLogout" in yyyy/MM/dd HH:mm:ss form.
                if (KapchatConnection.mConnection != null && KapchatConnection.mConnection.isConnected() && KapchatConnection.mConnection.isAuthenticated()) {
                    newChat.sendMessage(message);

                    SharedPreferences pref=getSharedPreferences("kapchatpreference",MODE_PRIVATE);
                    SharedPreferences.Editor editor=pref.edit();
                    editor.putString("lastLogout",""+new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                    editor.commit();

                } else {
                    msgList.setMessageStatus("2");
                }
            } catch (Exception e) {
                msgList.setMessageStatus("2");
                e.printStackTrace();
                Log.d("kapchat", "exception on sending message");
            }

            // The row is inserted whether or not the send worked, so unsent messages still appear;
            // KapchatMessageInsertion runs on the thread pool.
            newmessageLists.add(msgList);
            KapchatMessageInsertion msgInsertion = new KapchatMessageInsertion(KapchatScreenActivity.this, null, false);
            msgInsertion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newmessageLists);
        }
    }

    /**
     * Camera and storage are checked in turn, and the && skips the storage check until camera is
     * granted. Each denied check starts a request with code 1 and returns false, so the flow
     * continues in onRequestPermissionsResult.
     */
    public void checkCameraPermission() {
        if(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("supportId", "").equalsIgnoreCase(""))
        {
            Toast.makeText(KapchatScreenActivity.this,"Chat Initialise Failed",Toast.LENGTH_SHORT).show();
        }else {
            if (verifyCameraPermission(KapchatScreenActivity.this, 1) && verifyStoragePermissions(KapchatScreenActivity.this, 1)) {
                startCameraActivity();
            }
        }
    }

    /**
     * Opens the folder picker only when storage is already granted. Otherwise the request with
     * code 2 continues in onRequestPermissionsResult.
     */
    public void checkGalleryPermission() {
        if(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("supportId", "").equalsIgnoreCase(""))
        {
            Toast.makeText(KapchatScreenActivity.this,"Chat Initialise Failed",Toast.LENGTH_SHORT).show();
        }else {
            if (verifyStoragePermissions(KapchatScreenActivity.this, 2))
                startGalleryActivity();
        }
    }

    /**
     * The picker answers with request code 15 and a "selectedImage" path extra.
     */
    public void startGalleryActivity() {
        Intent intent = new Intent(KapchatScreenActivity.this, KapchatAttachmentFolderViewActivity.class);
        startActivityForResult(intent, 15);
    }

    /**
     * Creates Kaphatcapture under external storage and a file name with the current milliseconds,
     * such as kapchatimage_2_123.jpg. It then asks a camera app to write there, and the result
     * arrives as request code 10.
     */
    public void startCameraActivity() {
        File root = new File(Environment.getExternalStorageDirectory(), "Kaphatcapture");
        // isFile is false for a directory as well, so mkdirs is attempted each time; it does
        // nothing when the directory already exists.
        if (!root.isFile())
            root.mkdirs();
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        File photoSavePath = new File(root, "kapchatimage_2_" + timeInMillis + ".jpg");
        Uri fileUri;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", photoSavePath);

        } else {
            fileUri = Uri.fromFile(photoSavePath);
        }
        // On N and later, getPath of the content URI returns a provider path, not a file path;
        // onActivityResult maps it back.
        savedImage = fileUri.getPath();

        SharedPreferences pref=getSharedPreferences("kapchatpreference",MODE_PRIVATE);
        SharedPreferences.Editor editor=pref.edit();
        editor.putString("savedimage",savedImage);
        editor.commit();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent, 10);
    }

    /**
     * Requests storage with code 3. Case 3 of onRequestPermissionsResult answers by telling the
     * user to tap download again.
     */
    public void requestPermission()
    {
        ActivityCompat.requestPermissions(this, PERMISSIONS_LIST, 3);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. After a denial,
        // shouldShowRequestPermissionRationale decides what is offered: false, as after a "don't
        // ask again" denial or on devices before M, offers app settings; true offers "Ok" to ask
        // again.
        boolean showRationale = false;
        // Returning from the system dialog triggers onResume, and this flag makes that resume skip
        // its reload.
        isRefresh=false;
        switch (requestCode) {
            case 1: {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                    }
                    if (!showRationale) {
                        final Snackbar snackbar = Snackbar.make(primaryView, getResources().getString(R.string.app_name)+" need permission to start camera", Snackbar.LENGTH_SHORT);
                        snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
                        snackbar.setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(i);
                            }
                        });
                        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    } else {
                        final Snackbar snackbar = Snackbar.make(primaryView, getResources().getString(R.string.app_name)+" need permission to start camera", Snackbar.LENGTH_SHORT);
                        snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
                        snackbar.setAction("Ok", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkCameraPermission();
                            }
                        });
                        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                } else if (verifyStoragePermissions(KapchatScreenActivity.this, 1)) {
                    startCameraActivity();
                }
                break;
            }
            case 2:
            {
                if(grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                    }
                    if(!showRationale)
                    {
                        final Snackbar snackbar = Snackbar.make(primaryView, getResources().getString(R.string.app_name)+" need permission to attach images", Snackbar.LENGTH_SHORT);
                        snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
                        snackbar.setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(i);
                            }
                        });
                        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }else
                    {
                        final Snackbar snackbar = Snackbar.make(primaryView, getResources().getString(R.string.app_name)+" need permission to attach images", Snackbar.LENGTH_SHORT);
                        snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
                        snackbar.setAction("Ok", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkGalleryPermission();
                            }
                        });
                        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();

                    }
                }else
                {
                    // Gallery flow: once storage is granted, the picker opens directly.
                    startGalleryActivity();
                }
                break;
            }
            case 3:
            {
                if(grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                    }
                    if(!showRationale){
                        final Snackbar snackbar = Snackbar.make(primaryView, getResources().getString(R.string.app_name)+" need permission to save downloaded image", Snackbar.LENGTH_SHORT);
                        snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
                        snackbar.setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(i);
                            }
                        });
                        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }else{
                        final Snackbar snackbar = Snackbar.make(primaryView,getResources().getString(R.string.app_name)+ " need permission to save downloaded image", Snackbar.LENGTH_SHORT);
                        snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
                        snackbar.setAction("Ok", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestPermission();

                            }
                        });
                        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }else
                {
                    // Download flow: after the grant the user must tap download again, because
                    // nothing restarts automatically.
                    Toast.makeText(KapchatScreenActivity.this,"Please click download button now, to download attachments",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE but asks for the whole storage array. It returns true
     * only when permission is already granted; otherwise the caller continues in the result
     * callback.
     */
    public boolean verifyStoragePermissions(Activity activity, int type) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, type);
            return false;
        } else
            return true;
    }

    /**
     * Returns true only if camera is already granted; otherwise it requests camera with the given
     * code and returns false.
     */
    public boolean verifyCameraPermission(Activity activity, int type) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_CAMERA, type);
            return false;
        } else
            return true;
    }

    /**
     * Starts KapchatReadMessages at the current nPageLimit, which the scroll listener has already
     * raised by 20.
     */
    public void callpagination(String pageNumber) {
        KapchatReadMessages readMessages = new KapchatReadMessages(KapchatScreenActivity.this, KapchatScreenActivity.this, nPageLimit);
        readMessages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the typed text. Blank or whitespace-only input does nothing, and a missing supportId
     * only shows a toast.
     */
    public void sendButtonClick() {
        if(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("supportId", "").equalsIgnoreCase(""))
        {
            Toast.makeText(KapchatScreenActivity.this,"Chat Initialise Failed",Toast.LENGTH_SHORT).show();
        }else {

            if (!typeMessage.getText().toString().trim().equalsIgnoreCase("")) {

                // Sending text while a question countdown runs ends that question: it is stored
                // unanswered and the bar is hidden before the text goes out.
                if(kapchatTimer!=null)
                {
                    kapchatTimer.cancel();
                    interactionLayout.setVisibility(View.GONE);
                    insertQuestion(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("QUESTION_ANSWER_JSON",""),false,"");
                }


                ArrayList<KapchatMessageList> newmessageLists = new ArrayList<KapchatMessageList>();
                KapchatMessageList msgList = new KapchatMessageList();
                msgList.setSendDate(System.currentTimeMillis() + "");
                msgList.setFromJid(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "") + KapchatHelper.serviceName);
                msgList.setToJid(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("supportId", "") + "");
                // The row keeps the text exactly as typed; the trim above only decides whether to
                // send.
                msgList.setMessage(typeMessage.getText().toString());
                msgList.setMessageType("2");
                msgList.setMime("0");
                msgList.setMimeurl("0");
                msgList.setDownload("0");
                msgList.setDownloadPath("0");
                msgList.setBlob(new byte[]{0});

                if (KapchatConnection.mConnection != null && KapchatConnection.mConnection.isAuthenticated()) {
                    msgList.setMessageStatus("1");
                } else {
                    msgList.setMessageStatus("2");
                }

                try {
                    Message message = new Message();
                    KapchatSendMessageStructure messageStructure = new KapchatSendMessageStructure();
                    messageStructure.enquiryId = "0";
                    messageStructure.fromJid = "" + getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "");
                    messageStructure.leadId = Integer.parseInt(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("leadId", "0"));
                    messageStructure.message = "" + typeMessage.getText();
                    messageStructure.messageId = null;
                    messageStructure.receiverName = null;
                    messageStructure.sentDate = System.currentTimeMillis();
                    messageStructure.senderName = "" + getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("contactName", "");
                    messageStructure.supportId = "" + getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("supportId", "");
                    messageStructure.toJid = null;
                    messageStructure.fromResource=getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("kapchatresource","");
                     if(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("guestsession","").equalsIgnoreCase("true")) {
                         messageStructure.taskId = Integer.parseInt(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("taskId", ""));
                         messageStructure.ticketId = getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("ticketId", "");

                     }
                    String messageBody = "{" +
                            "\"key\":" + "\"" + KapchatHelper.supportmessagekey + "\"," +
                            "\"supportChatMessage\":" + new Gson().toJson(messageStructure) + "," +
                            "\"type\":" + "\"" + KapchatHelper.supporttype +
                            "\"}";
                    Log.d("test", "" + messageBody);
                    message.setBody("" + messageBody);
                    message.setType(Message.Type.chat);
                    String id = message.getStanzaId()+(new Random().nextInt(900000)+100000);
                    message.setStanzaId(id);
                    MarkableElement markableElement = new MarkableElement();
                    markableElement.setId(id);
                    message.addExtension(markableElement);
                    msgList.setStanzaId(message.getStanzaId());
                    // If newChat was never created, the call throws and the catch marks the row
                    // with status "2".
                    if (KapchatConnection.mConnection != null && KapchatConnection.mConnection.isConnected() && KapchatConnection.mConnection.isAuthenticated()) {
                        newChat.sendMessage(message);

                        SharedPreferences pref=getSharedPreferences("kapchatpreference",MODE_PRIVATE);
                        SharedPreferences.Editor editor=pref.edit();
                        editor.putString("lastLogout",""+new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                        editor.commit();

                    } else {
                        msgList.setMessageStatus("2");
                    }
                } catch (Exception e) {
                    msgList.setMessageStatus("2");
                    e.printStackTrace();
                    Log.d("kapchat", "exception on sending message");
                }

                // The input is cleared after the row is queued, even if sending failed, because
                // the row keeps the text with status "2".
                newmessageLists.add(msgList);
                KapchatMessageInsertion msgInsertion = new KapchatMessageInsertion(KapchatScreenActivity.this, null, false);
                msgInsertion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newmessageLists);
                typeMessage.setText("");
            }
        }
    }

    /**
     * Follows the same path as sendButtonClick for the launch template, but the stanza keeps
     * Smack's own id, with no random suffix and no marker element. isSendTemplateMessage is
     * cleared only after a non-empty template is processed, so an empty supportId leaves it
     * pending for the next chatlistener call.
     */
    public void sendTemplateMessage(String templateMessage) {
        if(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("supportId", "").equalsIgnoreCase(""))
        {
            Toast.makeText(KapchatScreenActivity.this,"Chat Initialise Failed",Toast.LENGTH_SHORT).show();
        }else {
            if (!templateMessage.equalsIgnoreCase("")) {
                ArrayList<KapchatMessageList> newmessageLists = new ArrayList<KapchatMessageList>();
                KapchatMessageList msgList = new KapchatMessageList();
                msgList.setSendDate(System.currentTimeMillis() + "");
                msgList.setFromJid(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "") + KapchatHelper.serviceName);
                msgList.setToJid(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("supportId", "") + "");
                msgList.setMessage(templateMessage);
                msgList.setMessageType("2");
                msgList.setMime("0");
                msgList.setMimeurl("0");
                msgList.setDownload("0");
                msgList.setDownloadPath("0");
                msgList.setBlob(new byte[]{0});

                if (KapchatConnection.mConnection != null && KapchatConnection.mConnection.isAuthenticated()) {
                    msgList.setMessageStatus("1");
                } else {
                    msgList.setMessageStatus("2");
                }

                try {
                    Message message = new Message();
                    KapchatSendMessageStructure messageStructure = new KapchatSendMessageStructure();
                    messageStructure.enquiryId = "0";
                    messageStructure.fromJid = "" + getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "");
                    messageStructure.leadId = Integer.parseInt(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("leadId", "0"));
                    messageStructure.message = "" + templateMessage;
                    messageStructure.messageId = null;
                    messageStructure.receiverName = null;
                    messageStructure.sentDate = System.currentTimeMillis();
                    messageStructure.senderName = "" + getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("contactName", "");
                    messageStructure.supportId = "" + getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("supportId", "");
                    messageStructure.toJid = null;
                    messageStructure.fromResource=getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("kapchatresource","");
                    if(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("guestsession","").equalsIgnoreCase("true")) {
                        messageStructure.taskId = Integer.parseInt(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("taskId", ""));
                        messageStructure.ticketId = getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("ticketId", "");

                    }
                    String messageBody = "{" +
                            "\"key\":" + "\"" + KapchatHelper.supportmessagekey + "\"," +
                            "\"supportChatMessage\":" + new Gson().toJson(messageStructure) + "," +
                            "\"type\":" + "\"" + KapchatHelper.supporttype +
                            "\"}";

                    message.setBody("" + messageBody);
                    message.setType(Message.Type.chat);
                    msgList.setStanzaId(message.getStanzaId());
                    if (KapchatConnection.mConnection != null && KapchatConnection.mConnection.isConnected() && KapchatConnection.mConnection.isAuthenticated()) {
                        newChat.sendMessage(message);
                        SharedPreferences pref=getSharedPreferences("kapchatpreference",MODE_PRIVATE);
                        SharedPreferences.Editor editor=pref.edit();
                        editor.putString("lastLogout",""+new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                        editor.commit();

                    } else {
                        msgList.setMessageStatus("2");
                    }
                } catch (Exception e) {
                    msgList.setMessageStatus("2");
                    e.printStackTrace();
                    Log.d("kapchat", "exception on sending message");
                }


                newmessageLists.add(msgList);
                KapchatMessageInsertion msgInsertion = new KapchatMessageInsertion(KapchatScreenActivity.this, null, false);
                msgInsertion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newmessageLists);
                typeMessage.setText("");
                isSendTemplateMessage = false;
            }
        }
    }

    /**
     * Handles the result of a full reload; a null or empty list leaves the current rows untouched.
     * Otherwise paging restarts from offset 0, the rows are reversed from the order the reader
     * delivered, and the view jumps to the last index, so 30 rows scroll to 29.
     */
    @Override
    public void getMessageList(ArrayList<KapchatMessageList> messageList) {
        if(messageList !=null && messageList.size()>0)
        {
            messageLists.clear();
            nPageLimit = 0;
            isPagination = true;
            messageLists.addAll(messageList);
            Collections.reverse(messageLists);
            // Setting the adapter again rebinds every row from messageLists.
            messageListView.setAdapter(messageAdapter);
            messageListView.scrollToPosition(messageLists.size() - 1);
        }
    }

    /**
     * Runs KapchatReadMessages from the given offset on the thread pool; onResume and the update
     * receiver pass 0.
     */
    @Override
    public void readMessageList(int conditionLimit) {
        KapchatReadMessages readMessages = new KapchatReadMessages(KapchatScreenActivity.this, KapchatScreenActivity.this, conditionLimit);
        readMessages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inserts an older page at index 0 and scrolls to messageList.size(), where the previous top
     * row now sits, so the reader stays in place; for example, 20 new rows move the old first row
     * to index 20. An empty page ends local paging and asks the server instead.
     */
    @Override
    public void getPaginationList(ArrayList<KapchatMessageList> messageList) {
        if(messageList !=null && messageList.size()>0 )
        {
            isPagination = true;
            messageLists.addAll(0, messageList);
            messageListView.setAdapter(messageAdapter);
            messageListView.scrollToPosition(messageList.size());
        }else
        {
            Log.d("update", "pagination list is set as false");
            isPagination = false;
            getPaginationFromServer();
        }
    }
    /**
     * Clears isPaginationFromServer before starting, so only one server fetch runs;
     * updateMessageList sets it again when rows arrive.
     */
    public void getPaginationFromServer()
    {
        isPaginationFromServer = false;
        KapchatPaginationFromServer task=new KapchatPaginationFromServer(KapchatScreenActivity.this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * After a history wipe, empties the list and turns off local paging. Scrolling to the top can
     * then only take the server path, and only while isPaginationFromServer is set.
     */
    @Override
    public void clearMessages(Boolean clear) {
        if (clear) {
            isPagination = false;
            nPageLimit = 0;
            messageLists.clear();
            messageListView.setAdapter(messageAdapter);
        }
    }

    /**
     * Removes rows whose conversation id matches any deleted id. Walking i downward keeps the
     * indexes of unvisited rows valid after a remove, and the inner break stops at the first
     * match. position ends as the lowest removed index, and the view scrolls to the row above it;
     * removing rows 7 and 4 scrolls to 3.
     */
    @Override
    public void clearMultiple(Boolean clear, ArrayList<String> ids) {
        int position=0;
        if (clear) {
            if (messageLists != null && messageLists.size() > 0) {
                for (int i = messageLists.size()-1; i >=0; i--) {
                    for (int j = 0; j < ids.size(); j++) {
                        if (messageLists.get(i).getConversationId().equalsIgnoreCase(ids.get(j))) {
                            messageLists.remove(i);
                            position = i;
                            break;
                        }
                    }
                }
                messageListView.setAdapter(messageAdapter);
                if(position<=messageLists.size())
                    messageListView.scrollToPosition(position-1);
                else
                    messageListView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
            }
        }
    }

    /**
     * Merges server rows and sorts the whole list by ascending send date. Dates that fail to parse
     * compare as equal. After the merge, the loader closes and server paging is enabled again.
     */
    @Override
    public void updateMessageList(Boolean isUpdate, ArrayList<KapchatMessageList> newMessages) {
        messageLists.addAll(newMessages);
        Collections.sort(messageLists, new Comparator<KapchatMessageList>() {
            @Override
            public int compare(KapchatMessageList o1, KapchatMessageList o2) {
                try {
                    Long o1senddate = Long.parseLong(o1.getSendDate());
                    Long o2senddate = Long.parseLong(o2.getSendDate());
                    if (o1senddate < o2senddate)
                        return -1;
                    else if (o1senddate > o2senddate)
                        return 1;
                    else return 0;

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("testcomp", "exception on comparison " + o1.getSendDate() + " o2 senddate " + o2.getSendDate());
                }
                return 0;

            }
        });

        messageListView.setAdapter(messageAdapter);
        // Scrolls to newMessages.size(), which is where the first earlier row lands if every new
        // row sorts before it.
        messageListView.scrollToPosition(newMessages.size());
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.dismiss();
        isPaginationFromServer = true;
    }

    /**
     * Marks the screen as absent and stops the countdown. The question stays in preferences, so
     * checkPendingTimerNotification can restore it on resume.
     */
    @Override
    protected void onStop()
    {
        SharedPreferences pref=getSharedPreferences("kapchatpreference",MODE_PRIVATE);
        SharedPreferences.Editor editor=pref.edit();
        editor.putString("screenPresent","no");
        editor.commit();

        if(kapchatTimer!=null)
            kapchatTimer.cancel();

        super.onStop();
    }

    /**
     * Receivers and service bindings are released inside one try, so an exception at any step
     * skips the steps after it. Services are unbound through the application context because they
     * were bound through it.
     */
    @Override
    protected void onDestroy() {
        try{
            unregisterReceiver(updateReceiver);
            unregisterReceiver(onlineStatusReceiver);
            unregisterReceiver(notificationReceiver);
            if(isUploadBind)
                getApplicationContext().unbindService(uploadServiceConnection);
            if(isDownloadBind)
                getApplicationContext().unbindService(downloadServiceConnection);
        }catch (Exception e){e.printStackTrace();}
        super.onDestroy();
    }

    /**
     * Handles the camera (10), a content picker (11), the attachment screen (13), code 14 and the
     * folder picker (15). Paths 10, 11 and 15 compress into Kaphatsend and hand the file to
     * KapchatAttachmentActivity, which returns with code 13.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10 && resultCode == RESULT_OK) {
            String imagepath = "";
            // On N and later, the saved value is the FileProvider path. Replacing
            // "/external_files" with the storage root rebuilds the file path:
            // /external_files/Kaphatcapture/kapchatimage_2_123.jpg becomes
            // <root>/Kaphatcapture/kapchatimage_2_123.jpg.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                imagepath = getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("savedimage","").replace("/external_files", Environment.getExternalStorageDirectory().toString());
            else
                imagepath = getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("savedimage","");

            File imageFile = new File(imagepath);
            Log.d("test", "file name " + imagepath);
            // A missing or zero-length file is rejected with a toast.
            if (imageFile.exists() && imageFile.length() > 0) {
                File root = new File(Environment.getExternalStorageDirectory(), "Kaphatsend");
                if (!root.isFile())
                    root.mkdirs();
                long timeInMillis = Calendar.getInstance().getTimeInMillis();
                File photoSavePath = new File(root, "kapchatsend_3_" + timeInMillis + ".jpg");
                // When compression succeeds the compressed copy is used; otherwise the original
                // capture is checked and sent.
                if (KapchatImageUtils.compressImage(imagepath, photoSavePath)) {
                    imagepath = photoSavePath.getAbsolutePath();
                }

                photoSavePath = new File(imagepath);
                // Files must be under 5,000,000 bytes, so a 6,200,000-byte result is refused with
                // the 5MB toast.
                if (photoSavePath.exists() && photoSavePath.length() < 5000000) {
                    KapchatAttachmentStructure structure = new KapchatAttachmentStructure();
                    structure.setFilepath(imagepath);
                    attachmentList.add(structure);
                    Log.d("message", "picture path is " + imagepath);
                    Intent intent = new Intent(KapchatScreenActivity.this, KapchatAttachmentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("uri", imagepath);
                    bundle.putString("tojid", getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("supportId", ""));
                    bundle.putString("from", "camera");
                    bundle.putString("type", "chat");
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 13);
                } else {
                    Toast.makeText(KapchatScreenActivity.this, "File Size Should be less than 5MB", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(KapchatScreenActivity.this, "Image not available try another !! ", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 11 && data != null) {
            Uri selectedImage = data.getData();
            if (selectedImage != null && selectedImage.getPath() != null && !selectedImage.getPath().equalsIgnoreCase("")) {
                String path = "";
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = KapchatScreenActivity.this.getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    path = cursor.getString(columnIndex);
                } else {
                    path = selectedImage.getPath().replace("file://", "");
                }

                if (path != null && !path.equalsIgnoreCase("")) {
                    File imagePath = new File(path);
                    File root = new File(Environment.getExternalStorageDirectory(), "Kaphatsend");
                    if (!root.isFile())
                        root.mkdirs();
                    long timeInMillis = Calendar.getInstance().getTimeInMillis();
                    File photoSavePath = new File(root, "kapchatsend_3_" + timeInMillis + ".jpg");
                    Boolean isCompressed=false;
                    try {
                        isCompressed = KapchatImageUtils.compressImage(imagePath.getAbsolutePath(), photoSavePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unlike the camera path, a failed compression sends the original file without
                    // the size check.
                    if (isCompressed) {

                        if (photoSavePath.exists() && photoSavePath.length() < 5000000) {
                            Intent intent = new Intent(KapchatScreenActivity.this, KapchatAttachmentActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("uri", photoSavePath.getAbsolutePath());
                            bundle.putString("tojid", getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("supportId", ""));
                            bundle.putString("from", "gallery");
                            bundle.putString("type", "chat");
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 13);

                        } else {
                            Toast.makeText(KapchatScreenActivity.this, "File Size Should be less than 5MB", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Intent intent = new Intent(KapchatScreenActivity.this, KapchatAttachmentActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("uri", imagePath.getAbsolutePath());
                        bundle.putString("tojid", getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("supportId", ""));
                        bundle.putString("from", "gallery");
                        bundle.putString("type", "chat");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 13);
                    }
                } else {

                    showPopUpNotification("The photo is currently not available in the device.");
                }
            }

        } else if (requestCode == 13 && resultCode == RESULT_OK) {

            // A "result" extra of "Permission Failed" shows a dialog that restarts the gallery
            // permission check.
            if(data !=null && data.getExtras() !=null && data.getExtras().getString("result") !=null)
            {
                if(data.getExtras().getString("result").equalsIgnoreCase("Permission Failed"))
                {
                    AlertDialog.Builder builder=new AlertDialog.Builder(KapchatScreenActivity.this);
                    builder.setCancelable(false);
                    builder.setMessage(getResources().getString(R.string.app_name)+" need permission to attach images , Please enable permission and then try attaching attachments");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkGalleryPermission();
                        }
                    }).create().show();
                }
            }else if(mBind!=null && isUploadBind) {
                try {
                    mBind.getService().readAllMessages();
                }catch (Exception e){e.printStackTrace();}
            }else {
                Intent intent = new Intent(KapchatScreenActivity.this, KapchatUploadService.class);
                isUploadBind = getApplicationContext().bindService(intent, uploadServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }else if(requestCode == 14)
        {
            // Returning with code 14 only suppresses the next onResume reload.
            isRefresh=false;
        }else if(requestCode == 15 && data !=null && data.getExtras()!=null
                && data.getExtras().getString("selectedImage") !=null)
        {
            // Same compress, size check and hand-off as the content picker path.
            String imagePath = ""+data.getExtras().getString("selectedImage");
            if(imagePath != null && !imagePath.equalsIgnoreCase("")) {
                File imageFileInfo = new File(imagePath);
                File root = new File(Environment.getExternalStorageDirectory(), "Kaphatsend");
                if (!root.isFile())
                    root.mkdirs();
                long timeInMillis = Calendar.getInstance().getTimeInMillis();
                File photoSavePath = new File(root, "kapchatsend_3_" + timeInMillis + ".jpg");
                Boolean isCompressed = false;
                try {
                    isCompressed = KapchatImageUtils.compressImage(imageFileInfo.getAbsolutePath(), photoSavePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isCompressed) {

                    if (photoSavePath.exists() && photoSavePath.length() < 5000000) {
                        Intent intent = new Intent(KapchatScreenActivity.this, KapchatAttachmentActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("uri", photoSavePath.getAbsolutePath());
                        bundle.putString("tojid", getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("supportId", ""));
                        bundle.putString("from", "gallery");
                        bundle.putString("type", "chat");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 13);

                    } else {
                        Toast.makeText(KapchatScreenActivity.this, "File Size Should be less than 5MB", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Intent intent = new Intent(KapchatScreenActivity.this, KapchatAttachmentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("uri", imageFileInfo.getAbsolutePath());
                    bundle.putString("tojid", getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("supportId", ""));
                    bundle.putString("from", "gallery");
                    bundle.putString("type", "chat");
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 13);
                }
            }else{
                showPopUpNotification("Not able to access the selected file. please try with some other");
            }
         }
    }

    /**
     * Marks the row with status "5" and the file path. After 20 ms it asks the upload service to
     * process queued messages, binding first if needed. The timer does not wait for the update
     * task; the delay only gives it a head start, and the TimerTask runs on the Timer's own
     * thread.
     */
    public void retry(String conId, String fpath) {
        ArrayList<KapchatMessageList> itemsList = new ArrayList<>();
        KapchatMessageList item = new KapchatMessageList();
        item.setConversationId(conId);
        item.setMimeurl(fpath);
        item.setMessageStatus("5");
        itemsList.add(item);
        KapchatUpdateConversationId conversationId = new KapchatUpdateConversationId(getApplicationContext(), null);
        conversationId.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemsList);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mBind != null) {
                    mBind.getService().readAllMessages();
                } else {
                    Intent intent = new Intent(KapchatScreenActivity.this, KapchatUploadService.class);
                    isUploadBind = getApplicationContext().bindService(intent, uploadServiceConnection, Context.BIND_AUTO_CREATE);
                }
                timer.cancel();
            }
        }, 20);
    }
    /**
     * Conversation id for the download service callback. It is set in the timer task before
     * binding, so onServiceConnected downloads the same row.
     */
    public String downloadConversationId="0";
    /**
     * Marks the row with status "11". After 20 ms it starts the download for conId, either
     * directly on a bound service or by binding, after which downloadServiceConnection downloads
     * downloadConversationId.
     */
    public void downloadAttach(String conId, String fpath) {
        ArrayList<KapchatMessageList> itemsList = new ArrayList<>();
        KapchatMessageList item = new KapchatMessageList();
        item.setConversationId(conId);
        item.setMessageStatus("11");
        item.setMimeurl(fpath);
        itemsList.add(item);

        KapchatUpdateConversationId conversationId = new KapchatUpdateConversationId(KapchatScreenActivity.this, null);
        conversationId.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemsList);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                downloadConversationId=conId;

                if (mDownloadBind != null && isDownloadBind) {
                    try {
                        mDownloadBind.getService().downloadata(conId);
                    }catch (Exception e){e.printStackTrace();}
                } else {
                    Intent intent = new Intent(KapchatScreenActivity.this, Kapchatdownloadservice.class);
                    isDownloadBind = getApplicationContext().bindService(intent, downloadServiceConnection, Context.BIND_AUTO_CREATE);
                }
                timer.cancel();
            }
        }, 20);
    }

    /**
     * True when an active network exists and reports connected; used at start and on every
     * connectivity broadcast.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the binder and at once asks the service to read all messages, so binding alone starts
     * the upload processing.
     */
    private ServiceConnection uploadServiceConnection =new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("notify","service is disconnected");
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("notify","service is binded");
            mBind=(KapchatUploadService.Localbinder)service;
            if(mBind!=null)
            {
                mBind.getService().readAllMessages();
            }
        }
    };

    /**
     * On connect it downloads downloadConversationId, the id last stored by downloadAttach.
     */
    private ServiceConnection downloadServiceConnection =new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("notify","service is disconnected");
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("notify","service is binded");
            mDownloadBind=(Kapchatdownloadservice.DownloadGroupbinder)service;
            if(mDownloadBind!=null)
            {
                mDownloadBind.getService().downloadata(downloadConversationId);
            }
        }
    };

    /**
     * Handles the "com.solnebex.kapchatupdate" broadcast. The extras are tested in a fixed order,
     * and the first match wins: chatlistener, updateStatus, downloadStatus, uploadStatus. Any
     * other intent counts as new messages.
     */
    public class UpdateChatListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().getString("chatlistener") != null && intent.getExtras().getString("chatlistener").equalsIgnoreCase("yes")) {
                chatlistener();
            }else if(intent != null && intent.getExtras() != null && intent.getExtras().getString("updateStatus") != null && intent.getExtras().getString("updateStatus").equalsIgnoreCase("yes")){
                ArrayList<KapchatMessageList> updateList = (ArrayList<KapchatMessageList>)intent.getSerializableExtra("updateList");
                if(updateList !=null && updateList.size()>0 && messageLists !=null && messageLists.size()>0)
                {
                    // Each update is matched to rows by case-insensitive conversation id, and
                    // every match gets the new status. One notifyDataSetChanged then refreshes the
                    // view, and the work grows with updates times rows.
                    for(int i=0;i<updateList.size();i++)
                    {
                        for(int j=0;j<messageLists.size();j++)
                        {
                            if(updateList.get(i).getConversationId().equalsIgnoreCase(messageLists.get(j).getConversationId()))
                            {
                                messageLists.get(j).setMessageStatus(updateList.get(i).getMessageStatus());
                            }

                        }
                    }
                    messageAdapter.notifyDataSetChanged();
                }

            }else if(intent != null && intent.getExtras() != null && intent.getExtras().getString("downloadStatus") != null
                    && intent.getExtras().getString("downloadStatus").equalsIgnoreCase("yes")){
                // Download results also replace the mime URL, download flag, download path and
                // blob of the matched rows.
                ArrayList<KapchatMessageList> updateList = (ArrayList<KapchatMessageList>)intent.getSerializableExtra("downloadList");
                if(updateList !=null && updateList.size()>0 && messageLists !=null && messageLists.size()>0)
                {
                    for(int i=0;i<updateList.size();i++)
                    {
                        for(int j=0;j<messageLists.size();j++)
                        {
                            if(updateList.get(i).getConversationId().equalsIgnoreCase(messageLists.get(j).getConversationId()))
                            {
                                messageLists.get(j).setMessageStatus(updateList.get(i).getMessageStatus());
                                messageLists.get(j).setMimeurl(updateList.get(i).getMimeurl());
                                messageLists.get(j).setDownload(updateList.get(i).getDownload());
                                messageLists.get(j).setDownloadPath(updateList.get(i).getDownloadPath());
                                messageLists.get(j).setBlob(updateList.get(i).getBlob());
                            }

                        }
                    }
                    messageAdapter.notifyDataSetChanged();
                }

            }else if(intent != null && intent.getExtras() != null && intent.getExtras().getString("uploadStatus") != null
                    && intent.getExtras().getString("uploadStatus").equalsIgnoreCase("yes")){
                // Upload results replace the mime URL and status of the matched rows.
                ArrayList<KapchatUpdateAttachments> updateList = (ArrayList<KapchatUpdateAttachments>)intent.getSerializableExtra("uploadList");
                if(updateList !=null && updateList.size()>0 && messageLists !=null && messageLists.size()>0)
                {
                    for(int i=0;i<updateList.size();i++)
                    {
                        for(int j=0;j<messageLists.size();j++)
                        {
                            if(updateList.get(i).getConversationid().equalsIgnoreCase(messageLists.get(j).getConversationId()))
                            {
                                messageLists.get(j).setMimeurl(updateList.get(i).getMimeurl());
                                messageLists.get(j).setMessageStatus(updateList.get(i).getMessagestatus());
                            }

                        }
                    }
                    messageAdapter.notifyDataSetChanged();
                }

            }else
            {
                // A generic update first ends any running question countdown. It then reloads from
                // offset 0 unless rows are selected, so a selection in action mode is not lost.
                checkTimerVisibility();
                if(!hasCheckedItems) {
                    nPageLimit = 0;
                    isPagination = true;
                    readMessageList(0);
                }
            }
        }
    }

    /**
     * Reacts to connectivity changes by toggling the offline banner. When the device is back
     * online with a known supportId and no connection object at all, it starts KapchatService with
     * "reconnect" set to "yes". An existing but disconnected connection does not start the service
     * here.
     */
    public class OnlineStatusReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            if(isOnline(context))
            {
               showOfflineText.setVisibility(View.GONE);

                if(!context.getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("supportId","").equalsIgnoreCase("")) {
                    Bundle extras = new Bundle();
                    extras.putString("reconnect", "yes");
                    Intent reconnectIntent = new Intent(context, KapchatService.class);
                    reconnectIntent.putExtras(extras);
                    if (KapchatConnection.mConnection == null) {
                        context.startService(reconnectIntent);
                    }
                }


            }else
            {
                showOfflineText.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Handles "com.solnebex.NOTIFICATION_RECEIVED". An "isShowNotification" of yes shows the popup
     * when "msg" is non-empty. An "isTriggerNotification" of yes opens the question view, and no
     * cancels it. Any other intent hides the popup.
     */
    public class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().getString("isShowNotification") != null
                    && intent.getExtras().getString("isShowNotification").equalsIgnoreCase("yes")) {
                if (intent != null && intent.getExtras() != null && intent.getExtras().getString("msg") != null
                                && !intent.getExtras().getString("msg").equalsIgnoreCase("")) {
                    showActivityPopUpNotification(""+intent.getExtras().getString("msg"));
                }
            }else if(intent != null && intent.getExtras() != null && intent.getExtras().getString("isTriggerNotification") != null
                    && intent.getExtras().getString("isTriggerNotification").equalsIgnoreCase("yes")){

                showTimerNotificatication();
            }else if(intent != null && intent.getExtras() != null && intent.getExtras().getString("isTriggerNotification") != null
                    && intent.getExtras().getString("isTriggerNotification").equalsIgnoreCase("no")){
                if(kapchatTimer!=null)
                    kapchatTimer.cancel();
                interactionLayout.setVisibility(View.GONE);
            }else
            {
                popupNotification.setVisibility(View.GONE);
            }

        }
    }
    /**
     * Indefinite snackbar that stays until "Ok" is pressed; used when a picked file cannot be
     * read.
     */
    public void showPopUpNotification(String msg)
    {
        final Snackbar snackbar = Snackbar.make(primaryView,msg, Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
        snackbar.setAction("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }
    /****** POPUP NOTIFICATION INSIDE THE CHAT SCREEN **************/
    public void showActivityPopUpNotification(String msg) {
        // Records "popupPresent" as "yes" before showing the in-screen banner; onCreate resets it
        // to "no".
        SharedPreferences pref = getSharedPreferences("kapchatpreference", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("popupPresent", "yes");
        editor.commit();
        popupNotification.setVisibility(View.VISIBLE);
        popupMessage.setText(msg);
    }

    /****** DELETING ROWS **************/
    public void deleteRows()
    {
        // Hands the selected ids to KapchatMultipleDelete, which also receives this activity.
        // Finishing action mode then runs onDestroyActionMode, which clears the selections and
        // enables input again.
        KapchatMultipleDelete deleteTask = new KapchatMultipleDelete(KapchatScreenActivity.this, KapchatScreenActivity.this, selectedMessageList);
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        selectedMessageList.clear();
        mActionMode.finish();
    }

    /**** Actionmode view set to false when on destroy ***/
    public void setNullToActionMode()
    {
        // Resets the action-mode state and enables the input box that onCreateActionMode disabled.
        mActionMode = null;
        hasCheckedItems = false;
        typeMessage.setEnabled(true);
        typeMessage.setClickable(true);
    }

    /***** Call on ListItem Clicked Function *************/
    private void onListItemSelect(int position) {
        // Toggles the row. Action mode opens on the first selection and finishes when the count
        // drops to zero, and the title reads "<n> selected", such as "3 selected". The toolbar
        // check guards only the startSupportActionMode assignment.
        updateSelected(position);
        hasCheckedItems = selectedMessageList.size() > 0;
        if (hasCheckedItems && mActionMode == null) {
            if(toolbar!=null)
            // there are some selected items, start the actionMode
            mActionMode = startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    typeMessage.setEnabled(false);
                    typeMessage.setClickable(false);
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.kapchatactionmode, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Keeps the delete item on the bar instead of in the overflow menu.
                    menu.findItem(R.id.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (item.getItemId() == R.id.delete) {
                        deleteRows();
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    unselectAllmessages();
                    setNullToActionMode();
                }
            });
        } else if (!hasCheckedItems) {
            // there no selected items, finish the actionMode
            if(mActionMode!=null)
                mActionMode.finish();
        }

        if (mActionMode != null)
            mActionMode.setTitle(selectedMessageList.size() + " selected");
    }

    /****** Update Selected to false/true  in array or list ***************/
    public void updateSelected(int position)
    {
        // Flips isSelected on the row at position and mirrors the change in selectedMessageList:
        // selecting appends the id, and deselecting removes the last matching id. An empty message
        // list makes this a no-op.
        if(messageLists !=null && messageLists.size()>0)
        {

            if(messageLists.get(position).isSelected)
            {
                messageLists.get(position).setSelected(false);
                for(int j=selectedMessageList.size()-1;j>=0;j--){
                    if(selectedMessageList.get(j).equalsIgnoreCase(messageLists.get(position).getConversationId())){
                        selectedMessageList.remove(j);
                        break;
                    }
                }
            }else {
                messageLists.get(position).setSelected(true);
                selectedMessageList.add(messageLists.get(position).getConversationId());
            }

            messageAdapter.notifyDataSetChanged();
        }
    }

    /****** Unselect all messages in array or list ***************/
    public void unselectAllmessages()
    {
        // For each row, removes its id from the selection and clears its flag. The final clear
        // drops any ids whose rows are no longer in the list.
        if(messageLists !=null && messageLists.size()>0)
        {
            if(selectedMessageList !=null && selectedMessageList.size()>0)
            {
                for(int i=0;i<messageLists.size();i++)
                {
                    for(int j=selectedMessageList.size()-1;j>=0;j--){
                        if(selectedMessageList.get(j).equalsIgnoreCase(messageLists.get(i).getConversationId())){
                            selectedMessageList.remove(j);
                            messageLists.get(i).setSelected(false);
                            break;
                        }
                    }
                }
                messageAdapter.notifyDataSetChanged();
            }
        }
        selectedMessageList.clear();
    }

    /****** INSERT MESSAGES IN BULK **************/
    public void insertBulkPaginationMessage(ArrayList<Message> messageList, ArrayList<DelayInformation> delayedlist, Boolean fromServer) {
        // Turns raw XMPP messages into rows and stores them with KapchatSyncMessageInsert. Only
        // bodies starting with "{" are parsed; "SUPPORT" and "TRIGGER" types become rows, and
        // other types are skipped.
        if(messageList !=null && messageList.size()>0)
        {
            ArrayList<KapchatMessageList> newlist = new ArrayList<>();

            for(int i=0;i<messageList.size();i++) {
                Message message = messageList.get(i);
                if (message.getBody() != null && !message.getBody().equalsIgnoreCase("") && message.getBody().startsWith("{")) {
                    Gson gson = new Gson();
                    KapchatMessageParsing parsing = gson.fromJson(message.getBody(), KapchatMessageParsing.class);
                    if (parsing != null && parsing.getType().equalsIgnoreCase("SUPPORT")) {
                        KapchatSendMessageStructure structure = parsing.getChatMessage();

                        if (structure != null) {
                            KapchatMessageList newmsgList = new KapchatMessageList();
                            Boolean isNotification=false;

                            // A plain message uses its own text. If a notification is attached,
                            // the notification text is used instead and the row is marked as a
                            // notification.
                            if(structure.getMessage()!=null && structure.getNotification()==null){
                                newmsgList.setMessage(structure.getMessage());
                            }

                            else if(structure.getNotification()!=null) {
                                newmsgList.setMessage(structure.getNotification().getNotificationMsg());
                                isNotification=true;
                            }


                            newmsgList.setSendDate(""+structure.getSentDate());

                              newmsgList.setSendDateLong(structure.getSentDate());

                            try{
                                // Conversation ids continue from the last row in messageLists:
                                // with a last id of 57, the message at i=2 gets 60. i counts every
                                // input message, so skipped ones leave gaps. On an empty list or a
                                // non-numeric id, the id is left unset.
                                newmsgList.setConversationId(""+(Integer.parseInt(messageLists.get(messageLists.size()-1).getConversationId())+1+i));
                            }catch (Exception e){
                                e.printStackTrace();
                            }


                            // Notification rows get type "3". They are kept only when the
                            // notification is marked persist; otherwise isNotification stays true
                            // and the row is dropped below.
                            if (isNotification) {
                                if(structure.getNotification()!=null && structure.getNotification().isPersist()) {
                                    isNotification = false;
                                }

                                newmsgList.setToJid("" + structure.getFromJid());
                                newmsgList.setFromJid(message.getTo().toString());
                                newmsgList.setMessageType("3");
                            } else {
                                // Direction comes from the bare sender JID, the part before "/".
                                // If it differs from the stored userName the row is incoming (type
                                // "1"); otherwise it is the user's own message (type "2") with the
                                // JIDs swapped.
                                if (!structure.getFromJid().split("/")[0].equalsIgnoreCase(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", ""))) {
                                    newmsgList.setFromJid("" + structure.getFromJid());
                                    newmsgList.setToJid(message.getTo().toString());
                                    newmsgList.setMessageType("1");
                                } else {
                                    newmsgList.setToJid("" + structure.getFromJid());
                                    newmsgList.setFromJid(message.getTo().toString());
                                    newmsgList.setMessageType("2");
                                }
                            }

                            newmsgList.setDownload("0");
                            newmsgList.setDownloadPath("0");
                            newmsgList.setMessageStatus("1");
                            // Attachments get status "9" and show their label as the text instead
                            // of the message.
                            if(structure.getMime() !=null) {
                                newmsgList.setMime("" + structure.getMime());
                                newmsgList.setMessageStatus("9");
                                newmsgList.setMessage("" + structure.getLabel());
                            }
                            else
                                newmsgList.setMime("0");
                            if(structure.getUrl() !=null)
                                newmsgList.setMimeurl("" + structure.getUrl());
                            else
                                newmsgList.setMimeurl("0");

                            newmsgList.setBlob(new byte[]{0});
                            newmsgList.setStanzaId(message.getStanzaId());

                            if(!isNotification)
                                newlist.add(newmsgList);
                        }

                    } else if (parsing!=null && parsing.getType().equalsIgnoreCase("TRIGGER")) {
                        KapchatQANotification qaNotification= parsing.getTriggerNotification();
                        if (qaNotification != null) {
                            KapchatMessageList newmsgList = new KapchatMessageList();
                            // A trigger stores its question as an incoming row, or its answer as
                            // an outgoing row, depending on isAnswer.
                            if(!qaNotification.isAnswer){
                                newmsgList.setMessage(qaNotification.getQuestion());
                            }
                            else
                                newmsgList.setMessage(qaNotification.getAnswer());

                            newmsgList.setSendDate(""+qaNotification.getSentDate());
                            if (!qaNotification.isAnswer) {
                                    newmsgList.setFromJid("" + qaNotification.getFromJid());
                                    newmsgList.setToJid(message.getTo().toString());
                                    newmsgList.setMessageType("1");
                            } else {
                                newmsgList.setToJid("" + qaNotification.getFromJid());
                                newmsgList.setFromJid(message.getTo().toString());
                                newmsgList.setMessageType("2");
                            }
                            newmsgList.setDownload("0");
                            newmsgList.setDownloadPath("0");
                            newmsgList.setMessageStatus("1");
                            newmsgList.setMime("0");
                            newmsgList.setMimeurl("0");

                            newmsgList.setBlob(new byte[]{0});
                            newmsgList.setStanzaId(message.getStanzaId());
                            newlist.add(newmsgList);
                        }
                    }

                }
            }
            // Nothing is inserted when no message produced a row.
            if(newlist.size()>0)
            {
                KapchatSyncMessageInsert synchMsg = new KapchatSyncMessageInsert(getApplicationContext(),KapchatScreenActivity.this);
                synchMsg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newlist);
            }
        }

    }

    /****** SHOWING TRIGGER NOTIFICATION VIEWS  **************/
    private void showTimerNotificatication() {
        // Rebuilds the question bar from the stored QUESTION_ANSWER_JSON. Any running countdown is
        // cancelled first, so this class never has two timers running at once.
        if(kapchatTimer!=null){
            kapchatTimer.cancel();
            interactionLayout.setVisibility(View.GONE);

        }


        String jsondata=getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("QUESTION_ANSWER_JSON","");
        if(!jsondata.equalsIgnoreCase("")) {
            Gson gson=new Gson();
            KapchatQANotification qaNotification=gson.fromJson(jsondata, KapchatQANotification.class);


            timerTextView.setText(qaNotification.getQuestion());

            answerLayout.removeAllViews();
            if(qaNotification.getAnswerList()!=null && qaNotification.getAnswerList().length >0) {
                for(final String answer : qaNotification.getAnswerList()) {
                    View view;
                    // The answers "yes", "ok" and "done", ignoring case and surrounding spaces,
                    // get the positive layout; every other answer gets the negative one. Each
                    // button stores the question and sends its answer through insertQuestion.
                    if(answer.toLowerCase().trim().equalsIgnoreCase("yes") || answer.toLowerCase().trim().equalsIgnoreCase("ok") || answer.toLowerCase().trim().equalsIgnoreCase("done")) {
                        view = LayoutInflater.from(this).inflate(R.layout.kapchat_item_answer_layout_positive, null, false);
                        TextView textView = view.findViewById(R.id.positive);
                        textView.setText(answer);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                insertQuestion(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("QUESTION_ANSWER_JSON", ""),true,answer);
                            }
                        });
                    }else
                    {
                        view = LayoutInflater.from(this).inflate(R.layout.kapchat_itme_answer_layout_negative, null, false);
                        TextView textView = view.findViewById(R.id.negative);
                        textView.setText(answer);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                insertQuestion(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("QUESTION_ANSWER_JSON", ""),true,answer);
                            }
                        });
                    }
                    answerLayout.addView(view);
                }
            }
            // The countdown starts only if more than 5 seconds of the window remain. For a
            // question sent 10,000 ms ago with an expiration of 30,000, 10,000 < 25,000, so a
            // 20,000 ms timer with a 1000 ms step starts. At 26,000 ms elapsed, the question is
            // stored unanswered instead.
            if(qaNotification!=null && (System.currentTimeMillis()-qaNotification.getSentDate())< qaNotification.getExpiration()-5000) {

                long notificationDiff = System.currentTimeMillis()-qaNotification.getSentDate();

                kapchatTimer = new KapchatTimer(qaNotification.getExpiration()-notificationDiff, 1000, this);
                kapchatTimer.start();
                interactionLayout.setVisibility(View.VISIBLE);
            }
            else{
                interactionLayout.setVisibility(View.GONE);
                insertQuestion(jsondata,false,"");
            }

        }

    }

    /**
     * Sends the chosen answer. It stores the answer as an outgoing row and sends a "TRIGGER" body
     * carrying both the answered question, with isAnswer true, and a normal support message. The
     * stored question JSON is cleared afterwards, whether or not the send succeeded.
     */
    private void answerTimerNotification(String answer) {
       if(kapchatTimer!=null)
           kapchatTimer.cancel();
        interactionLayout.setVisibility(View.GONE);

        String jsondata=getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("QUESTION_ANSWER_JSON","");
        Gson gson=new Gson();
        KapchatQANotification qaNotification=gson.fromJson(jsondata, KapchatQANotification.class);

        if(qaNotification!=null) {
            ArrayList<KapchatMessageList> newmessageLists = new ArrayList<KapchatMessageList>();
            KapchatMessageList msgList = new KapchatMessageList();
            msgList.setSendDate(""+System.currentTimeMillis());
            msgList.setFromJid(""+qaNotification.getFromJid());
            msgList.setToJid(qaNotification.getToJid());
            msgList.setMessageType("2");
            msgList.setMessage(answer);
            msgList.setDownload("0");
            msgList.setDownloadPath("0");
            msgList.setMime("0");
            msgList.setMimeurl("0");
            qaNotification.setFromJid(msgList.getFromJid());
            qaNotification.setToJid(msgList.getToJid());
            qaNotification.setSenderName(""+getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("contactName",""));
            msgList.setBlob(new byte[]{0});

            if (KapchatConnection.mConnection != null && KapchatConnection.mConnection.isAuthenticated()) {
                msgList.setMessageStatus("1");
            } else {
                msgList.setMessageStatus("2");
            }

            try {
                Message message = new Message();
                KapchatSendMessageStructure messageStructure = new KapchatSendMessageStructure();
                messageStructure.enquiryId = "0";
                messageStructure.fromJid = "" + getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("userName", "");
                messageStructure.leadId = Integer.parseInt(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("leadId", "0"));
                messageStructure.message = "" + answer;
                messageStructure.messageId = null;
                messageStructure.receiverName = null;
                messageStructure.sentDate = System.currentTimeMillis();
                messageStructure.senderName = "" + getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("contactName", "");
                messageStructure.supportId = "" + getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("supportId", "");
                messageStructure.toJid = null;
                messageStructure.fromResource=getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("kapchatresource","");
                if(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("guestsession","").equalsIgnoreCase("true")) {
                    messageStructure.taskId = Integer.parseInt(getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("taskId", ""));
                    messageStructure.ticketId = getSharedPreferences("kapchatpreference", MODE_PRIVATE).getString("ticketId", "");

                }


                qaNotification.setAnswer(answer);
                qaNotification.isAnswer = true;

                // Same concatenated JSON shape as the other sends, with an extra
                // "supportChatTrigger" object and the type fixed to "TRIGGER".
                String messageBody = "{"+
                        "\"key\":" + "\"" + KapchatHelper.supportmessagekey + "\"," +
                        "\"supportChatTrigger\":" + new Gson().toJson(qaNotification) + "," +
                        "\"supportChatMessage\":" + new Gson().toJson(messageStructure) + "," +
                        "\"type\":" + "\"" + "TRIGGER" +
                        "\"}";
                Log.d("test", "" + messageBody);
                message.setBody("" + messageBody);
                message.setType(Message.Type.chat);
                String id = message.getStanzaId()+(new Random().nextInt(900000)+100000);
                message.setStanzaId(id);
                MarkableElement markableElement = new MarkableElement();
                markableElement.setId(id);
                message.addExtension(markableElement);
                msgList.setStanzaId(message.getStanzaId());
                if (KapchatConnection.mConnection != null && KapchatConnection.mConnection.isConnected() && KapchatConnection.mConnection.isAuthenticated()) {
                    newChat.sendMessage(message);
                    SharedPreferences pref = getSharedPreferences("kapchatpreference", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("lastLogout", "" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                    editor.commit();

                } else {
                    msgList.setMessageStatus("2");
                }
            } catch (Exception e) {
                msgList.setMessageStatus("2");
                e.printStackTrace();
                Log.d("kapchat", "exception on sending message");
            }


            newmessageLists.add(msgList);
            KapchatMessageInsertion msgInsertion = new KapchatMessageInsertion(getApplicationContext(), null, false);
            msgInsertion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newmessageLists);
            SharedPreferences pref = getSharedPreferences("kapchatpreference", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("QUESTION_ANSWER_JSON", "");
            editor.commit();
        }
    }

    /*** CHECK STORED PREF RESULT IS EMPTY OR NOT FOR CALLING TIMER CLASS *************/
    private void checkPendingTimerNotification() {
        // On resume, shows a stored question if its window is still open, using the same 5-second
        // margin as showTimerNotificatication. Otherwise it stores the question unanswered and
        // clears it.
        String jsondata=getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("QUESTION_ANSWER_JSON","");

        if(!jsondata.equalsIgnoreCase("")) {
            Gson gson=new Gson();
            KapchatQANotification qaNotification=gson.fromJson(jsondata, KapchatQANotification.class);

            Log.d("time","time 1: "+(System.currentTimeMillis()-qaNotification.getSentDate()));
            Log.d("time","time 2: "+(qaNotification.getExpiration()-5000));

            if(qaNotification!=null && (System.currentTimeMillis()-qaNotification.getSentDate())< qaNotification.getExpiration()-5000) {

                interactionLayout.setVisibility(View.VISIBLE);
                showTimerNotificatication();
            }
            else{
                interactionLayout.setVisibility(View.GONE);
                insertQuestion(jsondata,false,"");
            }

        }else
        {
            interactionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the whole seconds left by integer division, so 19,600 ms displays "19 s".
     */
    @Override
    public void onTimerTick(long millisUntilFinished) {
        interactionLayout.setVisibility(View.VISIBLE);
        notificationTimerText.setText(millisUntilFinished/1000+" s");
    }

    /**
     * When time runs out, the question is stored as an unanswered incoming row and cleared from
     * preferences.
     */
    @Override
    public void onTimerEnd() {
        interactionLayout.setVisibility(View.GONE);
        insertQuestion(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("QUESTION_ANSWER_JSON",""),false,"");

    }

    /**
     * Stores the question as an incoming row with its original send date and stanza id; an empty
     * string does nothing. Without an answer it clears the stored JSON and hides the bar. With an
     * answer it hands off to answerTimerNotification, which reads the JSON again, so the clear
     * must not happen first.
     */
    public void insertQuestion(String jsondata,boolean isAnswer,String answer)
    {
        if(!jsondata.equalsIgnoreCase("")) {
            Gson gson=new Gson();
            KapchatQANotification qaNotification=gson.fromJson(jsondata, KapchatQANotification.class);
            if(qaNotification!=null) {
                ArrayList<KapchatMessageList> newmessageLists = new ArrayList<KapchatMessageList>();
                KapchatMessageList msgList = new KapchatMessageList();
                msgList.setSendDate(""+qaNotification.getSentDate());
                msgList.setFromJid(""+qaNotification.getFromJid());
                msgList.setToJid(qaNotification.getToJid());
                msgList.setMessageType("1");
                msgList.setMessage(qaNotification.getQuestion());
                msgList.setDownload("0");
                msgList.setDownloadPath("0");
                msgList.setMessageStatus("1");
                msgList.setMime("0");
                msgList.setMimeurl("0");
                msgList.setBlob(new byte[]{0});
                msgList.setStanzaId(qaNotification.getStanzaId());

                newmessageLists.add(msgList);
                KapchatMessageInsertion msgInsertion = new KapchatMessageInsertion(getApplicationContext(), null, false);
                msgInsertion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newmessageLists);
                if(!isAnswer){
                    SharedPreferences pref = getSharedPreferences("kapchatpreference", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("QUESTION_ANSWER_JSON", "");
                    editor.commit();
                    interactionLayout.setVisibility(View.GONE);
                }
            }
            if(isAnswer)
                answerTimerNotification(answer);
        }
    }

    /**
     * Used for generic updates: a running countdown is cancelled and its question stored
     * unanswered. kapchatTimer stays non-null after cancel, so later calls repeat this; by then
     * the JSON is empty and insertQuestion does nothing.
     */
    public void checkTimerVisibility() {
        if(kapchatTimer!=null){
            kapchatTimer.cancel();
            interactionLayout.setVisibility(View.GONE);
            insertQuestion(getSharedPreferences("kapchatpreference",MODE_PRIVATE).getString("QUESTION_ANSWER_JSON",""),false,"");
        }
    }
}
