/*
 * Drives the chat screen end to end against the real support servers set up by KapchatServers,
 * with an agent connection standing in for support. Each test signs a customer in, opens
 * KapchatScreenActivity through a Robolectric controller, and checks both what the agent receives
 * as XMPP message JSON and what the screen's list shows. The tests also check what reaches the
 * local database. setUp gives each test fresh shared state and a new customer, and tearDown signs
 * the SDK out and closes the agent, so no connection outlives its test.
 */
package com.solnebex.kapchatsdk.activity;

import static com.solnebex.kapchatsdk.KapchatServers.await;
import static com.solnebex.kapchatsdk.KapchatServers.supportBody;
import static com.solnebex.kapchatsdk.KapchatTestSupport.context;
import static com.solnebex.kapchatsdk.KapchatTestSupport.idle;
import static com.solnebex.kapchatsdk.KapchatTestSupport.preferences;
import static com.solnebex.kapchatsdk.KapchatTestSupport.row;
import static com.solnebex.kapchatsdk.KapchatTestSupport.store;
import static com.solnebex.kapchatsdk.KapchatTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnebex.kapchatsdk.KapchatConnection;
import com.solnebex.kapchatsdk.KapchatHelper;
import com.solnebex.kapchatsdk.KapchatMessageList;
import com.solnebex.kapchatsdk.KapchatServers;
import com.solnebex.kapchatsdk.KapchatTestSupport;
import com.solnebex.kapchatsdk.R;
import com.solnebex.kapchatsdk.database.KapchatDatabaseInstance;
import com.solnebex.kapchatsdk.structure.MarkableElement;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.mam.MamManager;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class KapchatScreenOnlineTest {
    /**
     * The support side of each chat; the tests read from it what the app sent and use it to send
     * to the customer.
     */
    private KapchatServers.Agent agent;
    /**
     * A customer code new to the servers for each test, so server-side history starts empty.
     */
    private String customer;
    private ActivityController<KapchatScreenActivity> controller;
    private KapchatScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        KapchatTestSupport.reset();
        KapchatServers.pointAtThisMachine();
        agent = new KapchatServers.Agent();
        customer = KapchatServers.newCustomer();
    }

    @After
    public void tearDown() {
        KapchatServers.signOut();
        // Null when setUp failed before creating the agent; the check keeps tearDown from masking
        // that failure.
        if (agent != null) {
            agent.close();
        }
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, and idle() then runs the
        // work those steps posted before any test looks at the screen.
        controller = Robolectric.buildActivity(KapchatScreenActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private void open() {
        open(new Intent(context(), KapchatScreenActivity.class));
    }

    private ArrayList<KapchatMessageList> rowsShown() {
        return KapchatTestSupport.shown(activity);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.chatListView);
    }

    /**
     * Throws if the body is not a JSON object, which fails the test instead of hiding a malformed
     * send.
     */
    private static JsonObject body(Message message) {
        return JsonParser.parseString(message.getBody()).getAsJsonObject();
    }

    @Test
    public void olderMessagesComeFromTheArchiveOnceTheLocalPagesAreUsedUp() throws Exception {
        KapchatServers.signIn(customer);
        // Dates one second apart starting an hour ago, so m0 is oldest and m34 newest, which fixes
        // the order checked at the end.
        long first = System.currentTimeMillis() - 3600000;
        for (int i = 0; i < 35; i++) {
            agent.send(customer, supportBody("m" + i, first + i * 1000));
        }
        // All 35 arrive live and are stored; only then is the customer moved to an empty device.
        await(() -> stored().size() == 35, 20);
        // The same customer on a new device: nothing stored, the history on the server.
        KapchatServers.signOut();
        preferences().edit().clear().commit();
        KapchatTestSupport.reset();
        KapchatDatabaseInstance.getDbInstance(context()).deleteMessage();
        KapchatServers.signIn(customer);
        // After signing in with no stored rows, 30 of the 35 come back from the server archive and
        // are stored locally, leaving m0 to m4 on the server only.
        await(() -> stored().size() == 30, 20);

        open();
        // The first page shows 20 rows; scrolling to the top loads the other 10 stored rows,
        // giving 30 without any server call.
        await(() -> rowsShown().size() == 20, 10);
        list().scrollToPosition(0);
        idle();
        assertEquals(30, rowsShown().size());

        list().scrollToPosition(0);
        // With the local pages used up, a second scroll to the top must fetch the last 5 from the
        // archive, so the list reaches 35 with m0 at index 0.
        await(() -> rowsShown().size() == 35, 10);
        for (int i = 0; i < 35; i++) {
            assertEquals("m" + i, rowsShown().get(i).getMessage());
        }
    }

    @Test
    public void sendingStoresTheRowAsSentAndSupportGetsTheBody() throws Exception {
        KapchatServers.signIn(customer);
        // The template extra is sent on open, so the agent's first message is the template and the
        // typed text comes second.
        open(new Intent(context(), KapchatScreenActivity.class).putExtra("templateMessage", "Order 42"));
        Message template = agent.next();
        assertEquals("Order 42", body(template).getAsJsonObject("supportChatMessage").get("message").getAsString());

        ((EditText) activity.findViewById(R.id.typemessage)).setText("hello");
        activity.findViewById(R.id.sendbutton).performClick();
        Message sent = agent.next();
        JsonObject body = body(sent);
        assertEquals("SUPPORT", body.get("type").getAsString());
        assertEquals("hello", body.getAsJsonObject("supportChatMessage").get("message").getAsString());
        assertEquals(customer, body.getAsJsonObject("supportChatMessage").get("fromJid").getAsString());
        assertTrue(sent.hasExtension("markable", MarkableElement.NAMESPACE));
        // Two rows: the template at index 0 and the typed message at index 1, whose stored stanza
        // id must equal the one the agent received.
        await(() -> rowsShown().size() == 2, 10);
        assertEquals("hello", rowsShown().get(1).getMessage());
        assertEquals("1", rowsShown().get(1).getMessageStatus());
        assertEquals(sent.getStanzaId(), rowsShown().get(1).getStanzaId());
        // Nothing else may be queued at the agent after the one send, for example a second copy of
        // it.
        assertNull(agent.received.poll());
        agent.send(customer, supportBody("hi", System.currentTimeMillis()));
        assertFalse(agent.echoed());
    }

    @Test
    public void eachNextCustomerFindsNoEarlierRowsAndKeepsTheConnection() throws Exception {
        KapchatServers.signIn(customer);
        store(row("earlier", "1", "1", "e1", System.currentTimeMillis()));
        for (int round = 0; round < 3; round++) {
            // The connection of the customer before this round, kept to check that signing in the
            // next one closes it.
            XMPPTCPConnection previous = KapchatConnection.mConnection;
            String next = KapchatServers.newCustomer();
            KapchatServers.signIn(next);
            await(() -> !previous.isConnected(), 10);
            // The old connection reports disconnected before its teardown work has finished, so
            // the test waits briefly and drains the main looper before reading the new connection.
            Thread.sleep(200);
            idle();
            assertEquals(next + "@localhost", KapchatConnection.mConnection.getUser().asBareJid().toString());

            open();
            // Neither the row stored for the first customer nor earlier rounds' messages may
            // appear for a new customer.
            assertEquals(0, rowsShown().size());
            ((EditText) activity.findViewById(R.id.typemessage)).setText("hello " + round);
            activity.findViewById(R.id.sendbutton).performClick();
            JsonObject sent = body(agent.next()).getAsJsonObject("supportChatMessage");
            assertEquals("hello " + round, sent.get("message").getAsString());
            assertEquals(next, sent.get("fromJid").getAsString());
            // Destroys this round's screen so the next round's open() builds a new activity bound
            // to the new connection.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aSignedOutCustomersRowsDoNotReachTheNextOne() {
        KapchatServers.signIn(customer);
        store(row("for the first customer", "1", "1", "f1", System.currentTimeMillis()));
        // Logging out, then draining the looper so the logout's posted work is done before the
        // next customer signs in.
        KapchatHelper.logoutKapchat(context());
        idle();

        KapchatServers.signIn(KapchatServers.newCustomer());
        open();
        assertEquals(0, rowsShown().size());
    }

    @Test
    public void tappingANotSentRowResendsIt() throws Exception {
        KapchatServers.signIn(customer);
        store(row("try again", "2", "2", "r1", System.currentTimeMillis() - 3600000));
        open();
        // Waiting until the row is shown also makes sure its view holder exists for the click
        // below.
        await(() -> rowsShown().size() == 1, 10);

        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cancelclick).performClick();
        Message resent = agent.next();
        assertEquals("try again", body(resent).getAsJsonObject("supportChatMessage").get("message").getAsString());
        // The same row, not a new one, moves from status "2" to "1" once the resend goes out.
        await(() -> "1".equals(rowsShown().get(0).getMessageStatus()), 10);
        agent.send(customer, supportBody("thanks", System.currentTimeMillis()));
        assertFalse(agent.echoed());
    }

    @Test
    public void endingTheChatSendsTheUnstoredTerminationAndStoresANotice() throws Exception {
        KapchatServers.signIn(customer);
        open();
        shadowOf(activity).clickMenuItem(R.id.endchat);
        Message end = agent.next();
        // Besides the text, the termination carries the XMPP processing hints no-permanent-store
        // and no-copy and the carbons private element. The archive query below checks that the
        // server kept nothing of it.
        assertTrue(body(end).getAsJsonObject("supportChatMessage").get("message").getAsString().endsWith("has terminated the chat session. Please do the needful and close the chat session."));
        assertTrue(end.hasExtension("no-permanent-store", "urn:xmpp:hints"));
        assertTrue(end.hasExtension("no-copy", "urn:xmpp:hints"));
        assertTrue(end.hasExtension("private", "urn:xmpp:carbons:2"));
        // Locally it is stored as a single notice row of type "3" with the customer-side wording,
        // not the text sent to support.
        await(() -> rowsShown().size() == 1, 10);
        assertEquals("3", rowsShown().get(0).getMessageType());
        assertEquals("you have terminated the chat session.", rowsShown().get(0).getMessage());

        MamManager.MamQueryResult archive = MamManager.getInstanceFor(agent.connection).queryArchive(JidCreate.from(customer + "@localhost"));
        assertTrue(archive.forwardedMessages.isEmpty());
    }

    @Test
    public void aQuestionFromSupportIsShownAndTheAnswerGoesBackAsTrigger() throws Exception {
        KapchatServers.signIn(customer);
        open();
        // A question with two answers and a 60000 ms expiry, which makes the screen show the
        // interaction panel with a countdown.
        agent.send(customer, "{\"key\":\"kapchat\",\"type\":\"TRIGGER\",\"supportChatTrigger\":{\"question\":\"Solved?\","
                + "\"answerList\":[\"Yes\",\"No\"],\"isAnswer\":false,\"sentDate\":" + System.currentTimeMillis()
                + ",\"expiration\":60000,\"fromJid\":\"agent@localhost\",\"toJid\":\"" + customer + "@localhost\"}}");
        await(() -> activity.findViewById(R.id.interaction_layout).getVisibility() == View.VISIBLE, 10);
        assertEquals("Solved?", ((TextView) activity.findViewById(R.id.timer_question)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.notification_timer)).getText().toString().endsWith(" s"));

        ((LinearLayout) activity.findViewById(R.id.answer_layout)).getChildAt(0).performClick();
        JsonObject answer = body(agent.next());
        assertEquals("TRIGGER", answer.get("type").getAsString());
        assertTrue(answer.getAsJsonObject("supportChatTrigger").get("isAnswer").getAsBoolean());
        assertEquals("Yes", answer.getAsJsonObject("supportChatTrigger").get("answer").getAsString());
        assertEquals("Solved?", answer.getAsJsonObject("supportChatTrigger").get("question").getAsString());
        // Two rows after answering, with the chosen answer stored at index 1 with status "1".
        await(() -> rowsShown().size() == 2, 10);
        assertEquals("Yes", rowsShown().get(1).getMessage());
        assertEquals("1", rowsShown().get(1).getMessageStatus());
    }

    @Test
    public void aNotificationFromSupportShowsThePopup() throws Exception {
        KapchatServers.signIn(customer);
        open();
        // A notification with persist false is only shown as the popup; the assert at the end
        // checks that no row is stored for it.
        agent.send(customer, "{\"key\":\"kapchat\",\"supportChatMessage\":{\"fromJid\":\"agent\",\"sentDate\":" + System.currentTimeMillis()
                + ",\"notification\":{\"notificationMsg\":\"Your agent changed\",\"persist\":false}},\"type\":\"SUPPORT\"}");
        await(() -> activity.findViewById(R.id.popupNotification).getVisibility() == View.VISIBLE, 10);
        assertEquals("Your agent changed", ((TextView) activity.findViewById(R.id.popupMessage)).getText().toString());
        assertEquals(0, rowsShown().size());
    }

    @Test
    public void aGuestAsksThenSignsOutWithTheHomeButton() {
        KapchatServers.signIn("guest" + System.nanoTime());
        open();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure to close this session ?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog must drop the connection, clear the stored user name and finish
        // the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(KapchatConnection.mConnection);
        assertEquals("", preferences().getString("userName", ""));
        assertTrue(activity.isFinishing());
    }
}
