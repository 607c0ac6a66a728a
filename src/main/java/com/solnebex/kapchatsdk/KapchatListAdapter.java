/*
 * Renders a chat message list in a RecyclerView. It picks one of four row layouts from the message
 * type and mime, then draws date headers, times, smiley characters, delivery-status icons and
 * image attachments. getItemViewType returns the position, so onCreateViewHolder can read the
 * message at that index. onCreateViewHolder records the sender or receiver choice in
 * isReceiverLayout, and the viewholder constructor reads that flag right after, so the two steps
 * must stay in that order. onBindViewHolder sets visibility from each message's status and wires
 * click listeners that call back into the hosting KapchatScreenActivity to retry, download,
 * request permission or show a snackbar.
 */
package com.solnebex.kapchatsdk;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.kapchatsdk.activity.KapchatScreenActivity;
import com.solnebex.kapchatsdk.interfaces.IkapchatMessages;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class KapchatListAdapter extends RecyclerView.Adapter <KapchatListAdapter.viewholder>{
    /**
     * The click listeners cast this to KapchatScreenActivity, so the adapter must be built with
     * that activity and not with any other context.
     */
    Context context=null;
    /**
     * Held by reference, not copied. Every bind reads the caller's list, and a download click
     * writes a new status into it.
     */
    ArrayList<KapchatMessageList> messageLists=null;
    /**
     * Passes a value from onCreateViewHolder to the viewholder constructor it calls next. True
     * means a receiver layout, whose holder also binds retryText, messageContentLayout and
     * infoLayout.
     */
    Boolean isReceiverLayout=false;
    /**
     * Text patterns, paired by index with smileySymbols. The constructor gives each list 14
     * entries.
     */
    ArrayList<String> smileyCharacter=new ArrayList<>();
    ArrayList<String> smileySymbols=new ArrayList<>();
    IkapchatMessages ikapchatMessages=null;
    /**
     * Only the first entry is checked before a download starts.
     */
    String[] PERMISSIONS_LIST = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Result of the last permission check, overwritten on each download click.
     */
    int permission=0;
    /**
     * Drawable ids resolved from theme attributes in the constructor. The value is 0 when the
     * style does not set the attribute.
     */
    int messageSendResourceId=0;
    int messageOfflineResourceId=0;
    int messageCancelResourceId=0;
    public KapchatListAdapter(Context context, ArrayList<KapchatMessageList> messageLists, IkapchatMessages ikapchatMessages) {
        this.context=context;
        this.messageLists=messageLists;
        this.ikapchatMessages=ikapchatMessages;
        // Both lists must be filled in matching order, because the bind loop uses one index for
        // both.
        addSmileySymbols();
        addSmileyUnicodes();
        // Each attribute is read through its own TypedArray, which is recycled before the variable
        // is reused. getResourceId(0, 0) returns the single requested attribute, or 0 if it is
        // missing.
        TypedArray attributes=context.getTheme().obtainStyledAttributes(R.style.KapchatTheme_Base_Activity,
                new int[]{R.attr.kc_message_status_send_icon});
        messageSendResourceId=attributes.getResourceId(0, 0);
        attributes.recycle();
        attributes=context.getTheme().obtainStyledAttributes(R.style.KapchatTheme_Base_Activity,
                new int[]{R.attr.kc_message_status_offline_icon});
        messageOfflineResourceId=attributes.getResourceId(0, 0);
        attributes.recycle();
        attributes=context.getTheme().obtainStyledAttributes(R.style.KapchatTheme_Base_Activity,
                new int[]{R.attr.kc_message_status_cancel_icon});
        messageCancelResourceId=attributes.getResourceId(0, 0);
        attributes.recycle();
    }

    @NonNull
    @Override
    public viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view=null;
            // viewType equals the position, so it indexes the message directly. Type "1" picks a
            // sender layout and any other type a receiver layout. Mime "0" picks the text layout
            // and any other mime the image layout.
            if(messageLists.get(viewType).getMessageType().equalsIgnoreCase("1")){
                // Must be set before the viewholder constructor at the return, because that
                // constructor reads it to choose which views to look up.
                isReceiverLayout=false;
                if(messageLists.get(viewType).getMime().equalsIgnoreCase("0")) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_kapchatsenderlayout, parent, false);
                }else{
                    view = LayoutInflater.from(context).inflate(R.layout.item_kapchatsenderimagelayout, parent, false);
                }
            }else{
                isReceiverLayout=true;
                if(messageLists.get(viewType).getMime().equalsIgnoreCase("0")) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_kapchatreceiverlayout, parent, false);
                }else{
                    view = LayoutInflater.from(context).inflate(R.layout.item_kapchatreceiverimagelayout, parent, false);
                }
            }
        return new viewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull viewholder holder, int position) {
            // Row 0 always shows the date header. A later row shows it only when its formatted
            // date differs from the previous message's, so the second of two messages sent on the
            // same day gets no header. If parsing or formatting fails, the error is printed and
            // the header keeps its current state.
            if(position!=0){
                try {
                    long sendDate = Long.parseLong(messageLists.get(position).getSendDate());
                    long previousDate = Long.parseLong(messageLists.get(position - 1).getSendDate());
                    if (KapchatHelper.getFormattedDate(context, previousDate).equalsIgnoreCase(KapchatHelper.getFormattedDate(context, sendDate))) {
                        holder.timeLayout.setVisibility(GONE);
                    } else {
                        holder.timeLayout.setText(KapchatHelper.getFormattedDate(context, sendDate));
                        holder.timeLayout.setVisibility(VISIBLE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                try {
                    long sendDate = Long.parseLong(messageLists.get(position).getSendDate());
                    holder.timeLayout.setText(KapchatHelper.getFormattedDate(context, sendDate));
                    holder.timeLayout.setVisibility(VISIBLE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        // Reset first so a rebind does not keep an old retry notice. Only receiver holders have
        // this view.
        if(holder.retryText!=null) {
            holder.retryText.setVisibility(GONE);
        }
            // Type "3" rows show the message text as an info line in place of the bubble. Sender
            // holders have no messageContentLayout, so this changes nothing for them.
            if(messageLists.get(position).getMessageType().equalsIgnoreCase("3")){

                if(holder.messageContentLayout!=null) {
                    holder.messageContentLayout.setVisibility(GONE);
                    holder.infoLayout.setVisibility(VISIBLE);
                    holder.infoLayout.setText(messageLists.get(position).getMessage());
                }
            }else{
                if(holder.messageContentLayout!=null && holder.infoLayout!=null) {
                    holder.messageContentLayout.setVisibility(VISIBLE);
                    holder.infoLayout.setVisibility(GONE);
                }
                // "image/jpeg" gives ["image", "jpeg"]. A mime of "0" means no attachment and
                // hides every attachment view. Any other first part matches neither branch.
                String[] mimes=messageLists.get(position).getMime().split("/");

                if (messageLists.get(position).getMime().equalsIgnoreCase("0")) {
                    holder.attachmentImage.setVisibility(GONE);
                    holder.clickToDownload.setVisibility(GONE);
                    holder.downloadBackgroundView.setVisibility(GONE);
                    holder.progress.setVisibility(GONE);
                    holder.attachmentRetry.setVisibility(GONE);
                } else if (mimes[0].equalsIgnoreCase("image")) {
                    holder.attachmentImage.setVisibility(VISIBLE);
                    // Status "5", "6" or "11" shows the progress bar, and "11" is the value the
                    // download click sets below. Status "7" shows the retry text and "9" shows the
                    // download button over its background. Any other status shows none of them.
                    if (messageLists.get(position).getMessageStatus().equalsIgnoreCase("5") || messageLists.get(position).getMessageStatus().equalsIgnoreCase("6") ||
                            messageLists.get(position).getMessageStatus().equalsIgnoreCase("11")) {
                        holder.progress.setVisibility(VISIBLE);
                        holder.attachmentRetry.setVisibility(GONE);
                        holder.downloadBackgroundView.setVisibility(GONE);
                        holder.clickToDownload.setVisibility(GONE);
                    } else if (messageLists.get(position).getMessageStatus().equalsIgnoreCase("7")) {
                        holder.progress.setVisibility(GONE);
                        holder.attachmentRetry.setVisibility(VISIBLE);
                        holder.downloadBackgroundView.setVisibility(GONE);
                        holder.clickToDownload.setVisibility(GONE);

                    } else if (messageLists.get(position).getMessageStatus().equalsIgnoreCase("9")) {
                        holder.progress.setVisibility(GONE);
                        holder.attachmentRetry.setVisibility(GONE);
                        holder.clickToDownload.setVisibility(VISIBLE);
                        holder.downloadBackgroundView.setVisibility(VISIBLE);
                    } else {
                        holder.progress.setVisibility(GONE);
                        holder.downloadBackgroundView.setVisibility(GONE);
                        holder.attachmentRetry.setVisibility(GONE);
                        holder.clickToDownload.setVisibility(GONE);
                    }
                    // These listeners read the message at the position given to this bind, and
                    // pass its conversation id and remote URL to the activity.
                    holder.attachmentRetry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((KapchatScreenActivity) context).retry(messageLists.get(position).getConversationId(),
                                    messageLists.get(position).getMimeurl());
                        }
                    });
                    holder.clickToDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Without read permission, the activity is asked to request it and the
                            // message is left unchanged. With permission, the status becomes "11"
                            // and the full rebind shows the progress bar before the download is
                            // asked for.
                            permission = ActivityCompat.checkSelfPermission(context, PERMISSIONS_LIST[0]);
                            if (permission == PackageManager.PERMISSION_GRANTED) {
                                messageLists.get(position).setMessageStatus("11");
                                notifyDataSetChanged();
                                ((KapchatScreenActivity) context).downloadAttach(messageLists.get(position).getConversationId(),
                                        messageLists.get(position).getMimeurl());

                            } else {
                                ((KapchatScreenActivity) context).requestPermission();
                            }
                        }
                    });


                    // Download flag "0" loads the remote URL under the download overlay. The
                    // button appears only if the status block above left the progress bar hidden,
                    // so that block must run first.
                    if (messageLists.get(position).getDownload().equalsIgnoreCase("0")) {
                        holder.attachmentImage.setVisibility(VISIBLE);
                        holder.downloadBackgroundView.setVisibility(VISIBLE);
                        if(holder.progress.getVisibility()==GONE){
                            holder.clickToDownload.setVisibility(VISIBLE);
                        }else{
                            holder.clickToDownload.setVisibility(GONE);
                        }
                        Glide.with(context).load(messageLists.get(position).getMimeurl()).into(holder.attachmentImage);
                    } else {
                        // Downloaded images load from disk. A path that starts with the external
                        // storage root is used as it is, and any other path is appended to that
                        // root, so "/pics/a.jpg" becomes root + "/pics/a.jpg". If that file is
                        // gone, the blob field is loaded instead. Both message-type branches below
                        // apply this rule.
                        holder.downloadBackgroundView.setVisibility(View.GONE);
                        holder.clickToDownload.setVisibility(View.GONE);
                        holder.attachmentImage.setVisibility(VISIBLE);


                        if(messageLists.get(position).getMessageType().equalsIgnoreCase("1")){
                            if (messageLists.get(position).getDownloadPath().startsWith(Environment.getExternalStorageDirectory().toString())) {
                                // download path is already absolute
                                if (new File(messageLists.get(position).getDownloadPath()).exists()) {
                                    Glide.with(context).load(messageLists.get(position).getDownloadPath()).into(holder.attachmentImage);
                                } else {

                                    Glide.with(context).load(messageLists.get(position).getBlob()).into(holder.attachmentImage);
                                }

                            } else {

                                if (new File(Environment.getExternalStorageDirectory() + messageLists.get(position).getDownloadPath()).exists()) {
                                    Glide.with(context).load(Environment.getExternalStorageDirectory() + messageLists.get(position).getDownloadPath()).into(holder.attachmentImage);
                                } else {

                                    Glide.with(context).load(messageLists.get(position).getBlob()).into(holder.attachmentImage);
                                }
                            }
                        }else{
                            if (messageLists.get(position).getDownloadPath().startsWith(Environment.getExternalStorageDirectory().toString())) {
                                // download path is already absolute
                                if (new File(messageLists.get(position).getDownloadPath()).exists()) {
                                    Glide.with(context).load(messageLists.get(position).getDownloadPath()).into(holder.attachmentImage);
                                } else {
                                    Glide.with(context).load(messageLists.get(position).getBlob()).into(holder.attachmentImage);
                                }

                            } else {

                                if (new File(Environment.getExternalStorageDirectory() + messageLists.get(position).getDownloadPath()).exists()) {
                                    Glide.with(context).load(Environment.getExternalStorageDirectory() + messageLists.get(position).getDownloadPath()).into(holder.attachmentImage);
                                } else {
                                    Glide.with(context).load(messageLists.get(position).getBlob()).into(holder.attachmentImage);
                                }
                            }
                        }

                        // Clicking opens the local file in an image viewer. Only images whose
                        // download flag is not "0" get this listener.
                        holder.attachmentImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String toOpen="";
                                // For type "2", the part after the storage root is kept: root +
                                // "/pics/a.jpg" splits into ["", "pics/a.jpg"] and gives
                                // "/pics/a.jpg". With no root prefix, the split returns one
                                // element and the path is kept unchanged.
                                if(messageLists.get(position).getMessageType().equalsIgnoreCase("2")){
                                    try{
                                        String[] splited = messageLists.get(position).getDownloadPath().split(Pattern.quote(Environment.getExternalStorageDirectory().getPath() + "/"), 2);

                                        if(splited!=null && splited.length>1) {
                                            toOpen = "/" + splited[1];
                                        }else{
                                            toOpen = messageLists.get(position).getDownloadPath();
                                        }
                                    }catch (Exception e){
                                        toOpen = messageLists.get(position).getDownloadPath();
                                    }
                                }else {
                                    toOpen = messageLists.get(position).getDownloadPath();
                                }
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri uri=null;
                                File file;
                                // Lets the receiving viewer read the content URI.
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Log.d("test", "filte list "+ Environment.getExternalStorageDirectory() + toOpen);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    intent.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(Environment.getExternalStorageDirectory() + toOpen)), "image/*");
                                    file = new File(Environment.getExternalStorageDirectory() + toOpen);
                                } else {
                                    uri = Uri.parse("file://" + Environment.getExternalStorageDirectory() + toOpen);
                                    intent.setDataAndType(uri, "image/*");
                                    file = new File(Environment.getExternalStorageDirectory() + toOpen);
                                }
                                // The viewer starts only when the root + toOpen file exists, and
                                // otherwise the activity shows a snackbar. Request code 14 is
                                // passed back to the activity's onActivityResult.
                                if (file.exists()) {
                                    ((KapchatScreenActivity) context).startActivityForResult(intent, 14);


                                } else {
                                    ((KapchatScreenActivity) context).showSnackbar("Downloaded file is not present in your local storage");
                                }
                            }
                        });
                    }
                }
                // The bubble time comes from the same send date. A value that fails to parse
                // leaves the old text.
                try {
                    long sendDate = Long.parseLong(messageLists.get(position).getSendDate());
                    holder.timeStamp.setText(KapchatHelper.getFormattedTime(context, sendDate));
                }catch (Exception e){
                    e.printStackTrace();
                }



                // Each smiley pattern is replaced by its HTML character reference, which
                // Html.fromHtml later renders as a character. Patterns are applied in list order.
                String messageBind = messageLists.get(position).getMessage();
                for (int i = 0; i < smileyCharacter.size(); i++) {
                    if (messageBind.contains(smileyCharacter.get(i))) {
                        messageBind = messageBind.replace(smileyCharacter.get(i), smileySymbols.get(i));
                    }
                }

                if (messageBind != null && messageBind.length() > 0) {
                    // Newlines become <br> because Html.fromHtml would otherwise render them as
                    // spaces.
                    messageBind = messageBind.trim().replace("\n", "<br>");
                }

                if (messageBind != null && messageBind.length() > 0) {
                    // Text that starts with either prefix is blanked, which leaves the bubble with
                    // no caption.
                    if (messageBind.startsWith("kapchatsend_") || messageBind.startsWith("Screenshot 20")) {
                        messageBind = "";
                    }
                }

                // Status "1" shows the send icon, "3" the cancel icon and "4" the white tick. Any
                // other status shows the offline icon and makes the resend area visible.
                if (messageLists.get(position).getMessageStatus().equalsIgnoreCase("1")) {
                    holder.resendClick.setVisibility(View.GONE);
                    holder.messageStatus.setImageResource(messageSendResourceId);

                } else if (messageLists.get(position).getMessageStatus().equalsIgnoreCase("3")) {
                    holder.resendClick.setVisibility(View.GONE);
                    holder.messageStatus.setImageResource(messageCancelResourceId);

                } else if(messageLists.get(position).getMessageStatus().equalsIgnoreCase("4")){
                    holder.resendClick.setVisibility(View.GONE);
                    holder.messageStatus.setImageResource(R.drawable.kapchatwhitetickmark);

                }else{
                    holder.resendClick.setVisibility(View.VISIBLE);
                    holder.messageStatus.setImageResource(messageOfflineResourceId);
                }

                // setTextIsSelectable(true) switches the TextView to a spannable buffer, which is
                // what lets getText() be cast to Spannable after setText. Keep this call before
                // that cast.
                holder.message.setTextIsSelectable(true);

                // The text is followed by a run of non-breaking spaces, longer for messages whose
                // type is not "1". Html.fromHtml keeps these, where it would collapse plain
                // spaces.
                if (messageLists.get(position).getMessageType().equalsIgnoreCase("1")) {
                    holder.message.setText(Html.fromHtml(messageBind + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
                } else {
                    holder.message.setText(Html.fromHtml(messageBind + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
                }
                KapchatHelper.removeUnderlines((Spannable) holder.message.getText());


                // Status "2" (when a resend view exists) or status "10" marks a failed send.
                // Receiver rows then show a retry note, and the resend area gets a click handler.
                if ((holder.resendClick != null && messageLists.get(position).getMessageStatus().equalsIgnoreCase("2")) || messageLists.get(position).getMessageStatus().equalsIgnoreCase("10")) {
                    if(holder.retryText!=null){
                        holder.retryText.setVisibility(View.VISIBLE);
                        holder.retryText.setText("Message not sent, Please click to retry");
                    }
                    holder.resendClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                                // A resend happens only if the device is online and the shared
                                // KapchatConnection is connected; the message is then handed to
                                // KapchatOfflineMessage by its conversation id. Otherwise a dialog
                                // asks the user to check the connection. The dialog cannot be
                                // dismissed by tapping outside it, and its Ok button only closes
                                // it.
                                boolean is_net_connected = ((KapchatScreenActivity) context).isOnline(context);

                                if (is_net_connected && KapchatConnection.mConnection != null && KapchatConnection.mConnection.isConnected()) {
                                    if (holder.retryText != null) {
                                        holder.retryText.setText("Sending...");
                                    }
                                    new KapchatOfflineMessage(context, messageLists.get(position).getConversationId());
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setCancelable(false);
                                    builder.setMessage("Please check your internet connection and try again !!");
                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.create().show();

                                }

                        }
                    });
                }
                // The selection highlight follows the item's isSelected flag on each bind, so the
                // row must be rebound after that flag changes.
                if (messageLists.get(position).isSelected) {
                    holder.isSelectedView.setVisibility(View.VISIBLE);
                } else {
                    holder.isSelectedView.setVisibility(View.GONE);
                }
            }

    }

    @Override
    public void onViewDetachedFromWindow(@NonNull viewholder holder) {
        super.onViewDetachedFromWindow(holder);

    }

    @Override
    public void onViewAttachedToWindow(@NonNull viewholder holder) {
        super.onViewAttachedToWindow(holder);

    }

    @Override
    public int getItemCount() {
        // The row count is the shared list's current size.
        return this.messageLists.size();
    }

    /**
     * Order matters here. ">:(" and ">:)" come before ":(" and ":)", so the shorter patterns
     * cannot replace part of them first; reversing them would leave a stray ">" in front of the
     * symbol.
     */
    private void addSmileySymbols() {
        smileyCharacter.add(":-(");
        smileyCharacter.add(">:(");
        smileyCharacter.add(">:)");
        smileyCharacter.add("(^.^)b");
        smileyCharacter.add(";)");
        smileyCharacter.add(":D");
        smileyCharacter.add(":P");
        smileyCharacter.add("8)");
        smileyCharacter.add(":S");
        smileyCharacter.add(":\\");
        smileyCharacter.add(":(");
        smileyCharacter.add(":O");
        smileyCharacter.add(":)");
        smileyCharacter.add("<3");
    }

    /**
     * Entry i replaces entry i of smileyCharacter. Each string is an HTML numeric character
     * reference.
     */
    private void addSmileyUnicodes() {

        smileySymbols.add("&#x1f604;");
        smileySymbols.add("&#x1f616;");
        smileySymbols.add("&#x1f608;");
        smileySymbols.add("&#x1F44D");
        smileySymbols.add("&#x1f609;");
        smileySymbols.add("&#x1F601;");
        smileySymbols.add("&#x1F60B;");
        smileySymbols.add("&#x1f620;");
        smileySymbols.add("&#x1f614;");
        smileySymbols.add("&#x1f615;");
        smileySymbols.add("&#x1f611;");
        smileySymbols.add("&#x1F632");
        smileySymbols.add("&#x1F603;");
        smileySymbols.add("&#x2764");
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type. onCreateViewHolder therefore receives the position,
        // and a recycled holder is reused only for the same position.
        return position;
    }

    /**
     * Finds the row's views once. Which set it finds depends on isReceiverLayout as
     * onCreateViewHolder left it.
     */
    public class viewholder extends RecyclerView.ViewHolder {
        TextView timeLayout=null,message=null;
        TextView timeStamp=null;
        ImageView messageStatus=null;
        View resendClick=null;
        ImageView attachmentImage=null,clickToDownload=null;
        View downloadBackgroundView=null,emptyView=null;
        ProgressBar progress=null;
        TextView attachmentRetry=null;
        View isSelectedView=null;
        TextView retryText=null;
        RelativeLayout messageContentLayout=null;
        TextView infoLayout=null;

        public viewholder(@NonNull View itemView) {
            super(itemView);

            // Receiver layouts also bind retryText, messageContentLayout and infoLayout. Sender
            // holders leave those null, and the bind code checks for null before using them.
            if (isReceiverLayout) {
                timeLayout = itemView.findViewById(R.id.timelayout);
                message = itemView.findViewById(R.id.message);
                timeStamp = itemView.findViewById(R.id.timestamp);
                messageStatus = itemView.findViewById(R.id.messagestatus);
                resendClick = itemView.findViewById(R.id.cancelclick);
                attachmentImage = itemView.findViewById(R.id.sendingimage);
                clickToDownload = itemView.findViewById(R.id.download);
                downloadBackgroundView = itemView.findViewById(R.id.downloadbg_view);
                progress = itemView.findViewById(R.id.progressbar);
                attachmentRetry = itemView.findViewById(R.id.retry);
                isSelectedView = itemView.findViewById(R.id.holderView);
                retryText = itemView.findViewById(R.id.retryText);
                messageContentLayout=itemView.findViewById(R.id.holderSelectLayout);
                infoLayout=itemView.findViewById(R.id.infolayout);
            } else {
                timeLayout = itemView.findViewById(R.id.timelayout);
                message = itemView.findViewById(R.id.message);
                timeStamp = itemView.findViewById(R.id.timestamp);
                messageStatus = itemView.findViewById(R.id.messagestatus);
                resendClick = itemView.findViewById(R.id.cancelclick);
                attachmentImage = itemView.findViewById(R.id.sendingimage);
                clickToDownload = itemView.findViewById(R.id.download);
                downloadBackgroundView = itemView.findViewById(R.id.downloadbg_view);
                progress = itemView.findViewById(R.id.progressbar);
                attachmentRetry = itemView.findViewById(R.id.retry);
                isSelectedView = itemView.findViewById(R.id.holderView);
            }
        }
    }
}
