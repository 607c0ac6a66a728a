/*
 * Exercises the chat screen with no connection or server: history paged in from the local
 * database, sending while disconnected, template messages, clearing, multi-select deletion, timed
 * questions kept in preferences, notification popups, the offline banner and the attachment
 * permission path. setUp resets SDK state and stores a user name and support id in the SDK's
 * preferences. Each test then opens the screen through open, which runs the full lifecycle and
 * drains the main looper. Assertions compare database rows, the screen's in-memory list and the
 * bound row views.
 */
package com.solnebex.kapchatsdk.activity;

import static com.solnebex.kapchatsdk.KapchatTestSupport.context;
import static com.solnebex.kapchatsdk.KapchatTestSupport.idle;
import static com.solnebex.kapchatsdk.KapchatTestSupport.preferences;
import static com.solnebex.kapchatsdk.KapchatTestSupport.row;
import static com.solnebex.kapchatsdk.KapchatTestSupport.store;
import static com.solnebex.kapchatsdk.KapchatTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.kapchatsdk.KapchatHelper;
import com.solnebex.kapchatsdk.KapchatMessageList;
import com.solnebex.kapchatsdk.KapchatService;
import com.solnebex.kapchatsdk.KapchatTestSupport;
import com.solnebex.kapchatsdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class KapchatScreenActivityTest {
    /**
     * Kept so tests can drive further lifecycle steps such as pause and resume.
     */
    private ActivityController<KapchatScreenActivity> controller;
    private KapchatScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        KapchatTestSupport.reset();
        // commit writes synchronously, so the values are present before the screen reads them on
        // create.
        preferences().edit().putString("userName", "customer").putString("supportId", "agent@localhost").commit();
    }

    private void open(Intent intent) {
        // setup() runs create, start, postCreate, resume and makes the window visible; idle() then
        // runs what the screen posted.
        controller = Robolectric.buildActivity(KapchatScreenActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.chatListView);
    }

    private ArrayList<KapchatMessageList> rowsShown() {
        return KapchatTestSupport.shown(activity);
    }

    private View rowView(int position) {
        // Null for rows not laid out, which only matters once the list is longer than the screen.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStoredHistoryAndPagesOlderRowsAtTheTop() {
        // Row i is sent at start + i minutes, so m44 is one minute old; even indexes are type 1,
        // odd ones type 2.
        long start = System.currentTimeMillis() - 45 * 60000L;
        for (int i = 0; i < 45; i++) {
            store(row("m" + i, i % 2 == 0 ? "1" : "2", "1", "s" + i, start + i * 60000L));
        }
        open(new Intent(context(), KapchatScreenActivity.class));

        // The first page is the newest 20 rows, m25 to m44, oldest at the top.
        assertEquals(20, rowsShown().size());
        assertEquals("m25", rowsShown().get(0).getMessage());
        assertEquals(KapchatHelper.getFormattedTime(context(), start + 44 * 60000L), text(rowView(19), R.id.timestamp));
        assertTrue(text(rowView(19), R.id.message).startsWith("m44"));

        // Scrolling to the top prepends the next 20 older rows, m5 to m24, so m25 moves to
        // position 20 and stays bound.
        list().scrollToPosition(0);
        idle();
        assertEquals(40, rowsShown().size());
        assertEquals("m5", rowsShown().get(0).getMessage());
        assertEquals("m25", rowsShown().get(20).getMessage());
        assertTrue(list().findViewHolderForAdapterPosition(20) != null);

        list().scrollToPosition(0);
        idle();
        // Only m0 to m4 remain locally, so the third page adds 5 rows for 45 in all.
        assertEquals(45, rowsShown().size());
        // The local pages are used up: the next one is asked of the server's archive.
        list().scrollToPosition(0);
        idle();
        // Local rows are used up, so the further page shows the progress dialog of the server
        // request.
        assertEquals("Please wait...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The top row's date header is formatted from the oldest row, m0.
        assertEquals(KapchatHelper.getFormattedDate(context(), start), text(rowView(0), R.id.timelayout));
    }

    @Test
    public void sendingWithoutAConnectionStoresTheRowAsNotSent() {
        open(new Intent(context(), KapchatScreenActivity.class));
        EditText input = activity.findViewById(R.id.typemessage);
        // Whitespace-only input stores nothing.
        input.setText("   ");
        activity.findViewById(R.id.sendbutton).performClick();
        idle();
        assertEquals(0, stored().size());

        input.setText("hello");
        activity.findViewById(R.id.sendbutton).performClick();
        idle();
        // A typed message clears the input and is stored as a type 2 row at status 2, which shows
        // the cancel control and the retry text.
        assertEquals("", input.getText().toString());
        assertEquals(1, rowsShown().size());
        KapchatMessageList sent = rowsShown().get(0);
        assertEquals("hello", sent.getMessage());
        assertEquals("2", sent.getMessageType());
        assertEquals("2", sent.getMessageStatus());
        assertEquals(View.VISIBLE, rowView(0).findViewById(R.id.cancelclick).getVisibility());
        assertEquals("Message not sent, Please click to retry", text(rowView(0), R.id.retryText));
    }

    @Test
    public void withoutASupportIdNothingIsSent() {
        // Without a support id the send is refused with a toast and nothing is stored.
        preferences().edit().remove("supportId").commit();
        open(new Intent(context(), KapchatScreenActivity.class));
        ((EditText) activity.findViewById(R.id.typemessage)).setText("hello");
        activity.findViewById(R.id.sendbutton).performClick();
        idle();
        assertEquals("Chat Initialise Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored().size());
    }

    @Test
    public void aTemplateMessageIsStoredOnce() {
        open(new Intent(context(), KapchatScreenActivity.class).putExtra("templateMessage", "I need help"));
        // A second resume must not store the template message again.
        controller.pause().resume();
        idle();
        assertEquals(1, stored().size());
        assertEquals("I need help", rowsShown().get(0).getMessage());
        assertEquals("2", rowsShown().get(0).getMessageStatus());
    }

    @Test
    public void clearChatEmptiesHistoryOnlyWhenConfirmed() {
        store(row("a", "1", "1", "s1", 1000), row("b", "2", "1", "s2", 2000));
        open(new Intent(context(), KapchatScreenActivity.class));

        shadowOf(activity).clickMenuItem(R.id.clearchat);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, stored().size());
        assertEquals(2, rowsShown().size());

        shadowOf(activity).clickMenuItem(R.id.clearchat);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, stored().size());
        // Confirming empties the database and the adapter.
        assertEquals(0, list().getAdapter().getItemCount());
    }

    /**
     * A down event at the row's centre, then the paused main looper's clock advanced by
     * holdMillis, then an up event. The row's x and y are relative to the list, which receives the
     * events; holding past the long-press timeout makes a long press, and 0 makes a tap.
     */
    private void touch(int position, long holdMillis) {
        View view = rowView(position);
        float x = view.getX() + view.getWidth() / 2f;
        float y = view.getY() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        now = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * mActionMode is private; it reads null once the action mode has ended.
     */
    private ActionMode actionMode() throws Exception {
        java.lang.reflect.Field field = KapchatScreenActivity.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity);
    }

    @Test
    public void longPressSelectsRowsAndDeleteRemovesExactlyThem() throws Exception {
        store(row("a", "1", "1", "s1", 1000), row("b", "2", "1", "s2", 2000), row("c", "1", "1", "s3", 3000));
        open(new Intent(context(), KapchatScreenActivity.class));

        // 100 ms past the timeout makes sure the long press fires.
        touch(0, ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals("1 selected", actionMode().getTitle().toString());
        assertEquals(View.VISIBLE, rowView(0).findViewById(R.id.holderView).getVisibility());
        // Once the action mode is active, a plain tap adds a row to the selection.
        touch(2, 0);
        assertEquals("2 selected", actionMode().getTitle().toString());

        // The delete item lives in the action-mode bar, so it is found through the decor view
        // rather than the content view.
        activity.getWindow().getDecorView().findViewById(R.id.delete).performClick();
        idle();
        // Deleting ends the action mode and removes only the two selected rows from both stores,
        // leaving the survivor unselected.
        assertEquals(null, actionMode());
        assertEquals(1, stored().size());
        assertEquals(1, rowsShown().size());
        assertEquals("b", rowsShown().get(0).getMessage());
        assertEquals(false, rowsShown().get(0).isSelected);
    }

    @Test
    public void leavingTheActionModeUnselectsAll() throws Exception {
        store(row("a", "1", "1", "s1", 1000), row("b", "2", "1", "s2", 2000));
        open(new Intent(context(), KapchatScreenActivity.class));
        touch(1, ViewConfiguration.getLongPressTimeout() + 100);
        assertTrue(rowsShown().get(1).isSelected);

        // Leaving the action mode clears selection and hides the highlight without deleting
        // anything.
        actionMode().finish();
        idle();
        assertEquals(false, rowsShown().get(1).isSelected);
        assertEquals(View.GONE, rowView(1).findViewById(R.id.holderView).getVisibility());
        assertEquals(2, stored().size());
    }

    /**
     * A question stored in preferences: three answers, open for 30000 ms from sentDate.
     */
    private String question(long sentDate, String stanzaId) {
        return "{\"question\":\"Is it solved?\",\"answerList\":[\"Yes\",\"No\",\"Maybe\"],\"isAnswer\":false,"
                + "\"sentDate\":" + sentDate + ",\"expiration\":30000,\"fromJid\":\"agent@localhost\","
                + "\"toJid\":\"customer@localhost\",\"stanzaId\":\"" + stanzaId + "\"}";
    }

    @Test
    public void aQuestionShowsItsAnswersAndCountdownAndIsStoredWhenItEnds() {
        preferences().edit().putString("QUESTION_ANSWER_JSON", question(System.currentTimeMillis(), "q1")).commit();
        open(new Intent(context(), KapchatScreenActivity.class));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.interaction_layout).getVisibility());
        assertEquals("Is it solved?", ((TextView) activity.findViewById(R.id.timer_question)).getText().toString());
        LinearLayout answers = activity.findViewById(R.id.answer_layout);
        assertEquals(3, answers.getChildCount());
        // The first answer gets the positive id and every later one the negative id.
        assertEquals(R.id.positive, answers.getChildAt(0).getId());
        assertEquals("Yes", ((TextView) answers.getChildAt(0)).getText().toString());
        assertEquals(R.id.negative, answers.getChildAt(1).getId());
        assertEquals(R.id.negative, answers.getChildAt(2).getId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // 2.5 s into 30 s leaves 27.5 s, shown as 26 or 27 depending on where the countdown ticks
        // fall.
        assertTrue(((TextView) activity.findViewById(R.id.notification_timer)).getText().toString().matches("2[67] s"));

        // Running past expiry hides the question, clears its preference and stores it once as an
        // incoming type 1 row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.interaction_layout).getVisibility());
        assertEquals("", preferences().getString("QUESTION_ANSWER_JSON", ""));
        assertEquals(1, stored().size());
        assertEquals("Is it solved?", rowsShown().get(0).getMessage());
        assertEquals("1", rowsShown().get(0).getMessageType());
    }

    @Test
    public void aQuestionWithLessThanFiveSecondsLeftIsStoredAtOnce() {
        // Sent 26 s ago, only 4 s of the 30 remain, which is under five, so it is stored on open
        // and never shown.
        preferences().edit().putString("QUESTION_ANSWER_JSON", question(System.currentTimeMillis() - 26000, "q1")).commit();
        open(new Intent(context(), KapchatScreenActivity.class));
        assertEquals(View.GONE, activity.findViewById(R.id.interaction_layout).getVisibility());
        assertEquals(1, stored().size());
        assertEquals("", preferences().getString("QUESTION_ANSWER_JSON", ""));
    }

    @Test
    public void anAnswerWithoutAConnectionStoresQuestionAndAnswerAsNotSent() {
        preferences().edit().putString("QUESTION_ANSWER_JSON", question(System.currentTimeMillis(), "q1")).commit();
        open(new Intent(context(), KapchatScreenActivity.class));
        ((LinearLayout) activity.findViewById(R.id.answer_layout)).getChildAt(1).performClick();
        idle();

        assertEquals(2, stored().size());
        assertEquals("Is it solved?", rowsShown().get(0).getMessage());
        KapchatMessageList answer = rowsShown().get(1);
        assertEquals("No", answer.getMessage());
        assertEquals("2", answer.getMessageType());
        assertEquals("2", answer.getMessageStatus());
        assertEquals("", preferences().getString("QUESTION_ANSWER_JSON", ""));
        assertEquals(View.GONE, activity.findViewById(R.id.interaction_layout).getVisibility());
    }

    @Test
    public void aNotificationShowsThePopupUntilCleared() {
        open(new Intent(context(), KapchatScreenActivity.class));
        View popup = activity.findViewById(R.id.popupNotification);
        // An empty message keeps the popup hidden even though showing is asked for.
        activity.sendBroadcast(new Intent("com.solnebex.NOTIFICATION_RECEIVED").putExtra("isShowNotification", "yes").putExtra("msg", ""));
        idle();
        assertEquals(View.GONE, popup.getVisibility());

        activity.sendBroadcast(new Intent("com.solnebex.NOTIFICATION_RECEIVED").putExtra("isShowNotification", "yes").putExtra("msg", "Agent joined"));
        idle();
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Agent joined", ((TextView) activity.findViewById(R.id.popupMessage)).getText().toString());
        // The popup's presence is also recorded in preferences.
        assertEquals("yes", preferences().getString("popupPresent", ""));

        activity.findViewById(R.id.clearpopup).performClick();
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void theOfflineBannerShowsWithoutNetworkAndTheServiceReconnectsWhenItReturns() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the screen show the offline banner on open.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(new Intent(context(), KapchatScreenActivity.class));
        View banner = activity.findViewById(R.id.kapchatonlinestatus);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Drops services started while opening, so the next started service read below is the
        // reconnect.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // Restores the original network and announces the change, which hides the banner and
        // starts KapchatService with reconnect set to yes.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        Intent reconnect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KapchatService.class.getName(), reconnect.getComponent().getClassName());
        assertEquals("yes", reconnect.getStringExtra("reconnect"));
    }

    @Test
    public void withoutStoragePermissionThePreviewReturnsAndTheScreenAsksForIt() {
        open(new Intent(context(), KapchatScreenActivity.class));
        // This test grants no storage permission, so the preview finishes at once with result
        // "Permission Failed".
        activity.startActivityForResult(new Intent(context(), KapchatAttachmentActivity.class).putExtra("uri", "/nowhere.jpg"), 13);
        Intent previewIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        KapchatAttachmentActivity preview = Robolectric.buildActivity(KapchatAttachmentActivity.class, previewIntent).setup().get();
        assertTrue(preview.isFinishing());
        assertEquals("Permission Failed", shadowOf(preview).getResultIntent().getStringExtra("result"));

        // Given that result, the screen asks for the permission in a dialog and stores nothing.
        shadowOf(activity).receiveResult(previewIntent, android.app.Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("need permission to attach images"));
        assertEquals(0, stored().size());
    }
}
