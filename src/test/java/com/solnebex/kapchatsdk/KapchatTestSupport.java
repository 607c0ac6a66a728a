package com.solnebex.kapchatsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.solnebex.kapchatsdk.activity.KapchatScreenActivity;
import com.solnebex.kapchatsdk.database.KapchatDatabaseInstance;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What every test of the SDK shares: a clean process state and stored rows. */
public final class KapchatTestSupport {
    private KapchatTestSupport() {
    }

    /**
     * Forgets the process-wide state of an earlier test and runs the SDK's AsyncTasks in the
     * calling thread, so that a test can wait for them with {@link #idle()}.
     */
    public static void reset() throws Exception {
        Field field = KapchatDatabaseInstance.class.getDeclaredField("dbInstance");
        field.setAccessible(true);
        field.set(null, null);
        // FileProvider keeps the roots of the first test's storage.
        field = FileProvider.class.getDeclaredField("sCache");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
        KapchatConnection.mConnection = null;
        KapchatService.isConnecting = false;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences preferences() {
        return context().getSharedPreferences("kapchatpreference", Context.MODE_PRIVATE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static KapchatMessageList row(String message, String type, String status, String stanzaId, long sendDate) {
        KapchatMessageList row = new KapchatMessageList();
        row.setFromJid(type.equals("1") ? "agent@localhost" : "customer@localhost");
        row.setToJid(type.equals("1") ? "customer@localhost" : "agent@localhost");
        row.setSendDate("" + sendDate);
        row.setMessage(message);
        row.setMessageType(type);
        row.setMessageStatus(status);
        row.setMime("0");
        row.setMimeurl("0");
        row.setDownload("0");
        row.setDownloadPath("0");
        row.setBlob(new byte[]{0});
        row.setStanzaId(stanzaId);
        return row;
    }

    /** Stores the rows the way the SDK does, through KapchatMessageInsertion. */
    @SuppressWarnings("unchecked")
    public static void store(KapchatMessageList... rows) {
        ArrayList<KapchatMessageList> list = new ArrayList<>();
        for (KapchatMessageList row : rows) {
            list.add(row);
        }
        new KapchatMessageInsertion(context(), null, false).execute(list);
        idle();
    }

    /** The stored rows, oldest first, as "type/status/message". */
    public static List<String> stored() {
        ArrayList<String> rows = new ArrayList<>();
        Cursor cursor = KapchatDatabaseInstance.getDbInstance(context()).getReadableDatabase()
                .rawQuery("SELECT * FROM kapchatmessages ORDER BY conversationid", null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndex("messagetype")) + "/" + cursor.getString(cursor.getColumnIndex("messagestatus"))
                    + "/" + cursor.getString(cursor.getColumnIndex("message")));
        }
        cursor.close();
        return rows;
    }

    /** The rows the chat screen shows, in its order. */
    @SuppressWarnings("unchecked")
    public static ArrayList<KapchatMessageList> shown(KapchatScreenActivity screen) {
        try {
            Field field = KapchatScreenActivity.class.getDeclaredField("messageLists");
            field.setAccessible(true);
            return (ArrayList<KapchatMessageList>) field.get(screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
