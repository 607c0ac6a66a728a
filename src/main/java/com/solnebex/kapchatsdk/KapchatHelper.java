package com.solnebex.kapchatsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.style.URLSpan;
import android.util.Log;

import com.solnebex.kapchatsdk.activity.KapchatScreenActivity;
import com.solnebex.kapchatsdk.interfaces.IKapchatListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * The SDK's public face: signs the customer in, starts the chat service and screen, and signs out.
 * The server addresses are fields that the app sets before calling initialise.
 */
public class KapchatHelper {
    /** Address of the XMPP server. */
    public static String Host = "localhost";
    /** XMPP domain. */
    public static String serviceName = "localhost";
    /** "@" + XMPP domain, appended to user names to make their JIDs. */
    public static String mServiceName = "@localhost";
    /** Address of the sign-in service that initialise posts the keys to. */
    public static String loginUrl = "http://localhost:8085/login";
    /** The "key" of every message body. */
    public static String supportmessagekey = "kapchat";
    /** The "type" of a chat message body. */
    public static String supporttype = "SUPPORT";

    /** The service start that waits for the old user's history to be cleared. */
    private static Intent pendingServiceIntent = null;

    /**
     * Signs in with the three keys, stores what the answer carries and starts KapchatService. A
     * different user than the stored one first has the stored history cleared. Failures reach the
     * listener and start nothing.
     */
    public static void initialise(Context context, String customerCode, String supportKey, String encryptionKey, IKapchatListener listener) {
        new KapchatLogin(context.getApplicationContext(), customerCode, supportKey, encryptionKey, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static class KapchatLogin extends AsyncTask<Void, Void, String> {
        Context context;
        String customerCode, supportKey, encryptionKey;
        IKapchatListener listener;

        KapchatLogin(Context context, String customerCode, String supportKey, String encryptionKey, IKapchatListener listener) {
            this.context = context;
            this.customerCode = customerCode;
            this.supportKey = supportKey;
            this.encryptionKey = encryptionKey;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            try {
                JsonObject body = new JsonObject();
                body.addProperty("customerCode", customerCode);
                body.addProperty("supportKey", supportKey);
                body.addProperty("encryptionKey", encryptionKey);
                connection = (HttpURLConnection) new URL(loginUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(15 * 1000);
                connection.setReadTimeout(15 * 1000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while (in != null && (count = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, count);
                }
                return answer.toString("UTF-8");
            } catch (Exception e) {
                Log.d("kapchat", "exception on login " + e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String answer) {
            super.onPostExecute(answer);
            KapchatLoginResponse response = null;
            try {
                response = new Gson().fromJson(answer, KapchatLoginResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (response == null) {
                report("Login failed: no answer from the login service");
            } else if (response.getErrorCode() != null && !response.getErrorCode().equalsIgnoreCase("")) {
                report("Login failed: error " + response.getErrorCode());
            } else if (response.getChatUserName() == null || response.getChatPassword() == null || response.getSupportId() == null) {
                report("Login failed: the answer misses the chat user or the support id");
            } else {
                SharedPreferences preferences = context.getSharedPreferences("kapchatpreference", Context.MODE_PRIVATE);
                String ticketId = response.getTicketId() == null ? "" : response.getTicketId();
                preferences.edit()
                        .putString("resourcePrefix", response.getResourcePrefix() == null ? "CMApp" : response.getResourcePrefix())
                        .putString("leadId", "" + response.getLeadId())
                        .putString("taskId", "" + response.getTaskId())
                        .putString("ticketId", ticketId)
                        .putString("guestsession", ticketId.equalsIgnoreCase("") ? "false" : "true")
                        .commit();

                Intent intent = new Intent(context, KapchatService.class);
                intent.putExtra("userName", response.getChatUserName());
                intent.putExtra("password", response.getChatPassword());
                intent.putExtra("contactName", response.getCustomerName());
                intent.putExtra("supportId", response.getSupportId());
                intent.putExtra("bucketName", response.getBucketName());
                intent.putExtra("uploadSecretKey", response.getUploadSecretKey());
                intent.putExtra("uploadAccessKey", response.getUploadAccessKey());

                String storedUser = preferences.getString("userName", "");
                if (!storedUser.equalsIgnoreCase("") && !storedUser.equalsIgnoreCase(response.getChatUserName())) {
                    pendingServiceIntent = intent;
                    new KapchatDelteMessages(context, null, "KapchatHelper").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    context.startService(intent);
                }
            }
        }

        void report(String message) {
            if (listener != null) {
                listener.onResponse(message);
            }
        }
    }

    /**
     * Called once the previous user's history is cleared: drops that user's connection and
     * archive position, then starts the service for the new user, if one waits.
     */
    public void kapchatRelogin(Context context) {
        disconnect();
        context.getSharedPreferences("kapchatpreference", Context.MODE_PRIVATE).edit()
                .putString("lastLogout", "")
                .putString("firstIndex", "")
                .putString("QUESTION_ANSWER_JSON", "")
                .commit();
        if (pendingServiceIntent != null) {
            context.startService(pendingServiceIntent);
            pendingServiceIntent = null;
        }
    }

    public static void startChatScreen(Context context) {
        Intent intent = new Intent(context, KapchatScreenActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Closes the connection and forgets the stored user and keys, so nothing reconnects, then
     * clears the stored history and archive position as for another user.
     */
    public static void logoutKapchat(Context context) {
        disconnect();
        context.stopService(new Intent(context, KapchatService.class));
        context.getSharedPreferences("kapchatpreference", Context.MODE_PRIVATE).edit()
                .remove("userName")
                .remove("password")
                .remove("contactName")
                .remove("supportId")
                .remove("bucketName")
                .remove("uploadSecretKey")
                .remove("uploadAccessKey")
                .commit();
        new KapchatDelteMessages(context.getApplicationContext(), null, "KapchatHelper").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static void disconnect() {
        final XMPPTCPConnection connection = KapchatConnection.mConnection;
        KapchatConnection.mConnection = null;
        KapchatService.isConnecting = false;
        if (connection != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            }).start();
        }
    }

    /** The day header of a row: the date. */
    public static String getFormattedDate(Context context, long millis) {
        return DateFormat.getMediumDateFormat(context).format(new Date(millis));
    }

    /** The time shown on a row, in the device's 12 or 24 hour format. */
    public static String getFormattedTime(Context context, long millis) {
        return DateFormat.getTimeFormat(context).format(new Date(millis));
    }

    /** Shows the links of the text without underline. */
    public static void removeUnderlines(Spannable text) {
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, start, end, 0);
        }
    }
}
