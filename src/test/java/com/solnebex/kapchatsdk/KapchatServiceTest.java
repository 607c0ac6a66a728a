/*
 * Robolectric tests of KapchatService against the servers on this machine, with a second XMPP
 * client acting as the support agent. They cover login work: resending a stored pending row,
 * fetching messages sent while offline, and enabling carbons. They cover an incoming support
 * message: receipt, storage and a grouped notification. They also cover reconnecting after a
 * dropped socket or an explicit reconnect request. Each test starts from reset state with a fresh
 * agent.
 */
package com.solnebex.kapchatsdk;

import static com.solnebex.kapchatsdk.KapchatServers.await;
import static com.solnebex.kapchatsdk.KapchatServers.supportBody;
import static com.solnebex.kapchatsdk.KapchatTestSupport.context;
import static com.solnebex.kapchatsdk.KapchatTestSupport.idle;
import static com.solnebex.kapchatsdk.KapchatTestSupport.preferences;
import static com.solnebex.kapchatsdk.KapchatTestSupport.row;
import static com.solnebex.kapchatsdk.KapchatTestSupport.store;
import static com.solnebex.kapchatsdk.KapchatTestSupport.stored;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solnebex.kapchatsdk.structure.MarkableElement;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class KapchatServiceTest {
    private KapchatServers.Agent agent;

    @Before
    public void setUp() throws Exception {
        KapchatTestSupport.reset();
        KapchatServers.pointAtThisMachine();
        // The agent logs in before any customer exists, so it is already online to receive what
        // the service sends at login.
        agent = new KapchatServers.Agent();
    }

    @After
    public void tearDown() {
        // The customer's connection goes first, then the agent's.
        KapchatServers.signOut();
        if (agent != null) {
            agent.close();
        }
    }

    @Test
    public void loggingInResendsPendingMessagesAndFetchesTheArchive() throws Exception {
        String customer = KapchatServers.newCustomer();
        Intent start = KapchatServers.initialise(customer);
        // Sent before the service starts, so the customer can only get it from the archive fetched
        // at login, dated a second back.
        agent.send(customer, supportBody("sent while you were away", System.currentTimeMillis() - 1000));
        // The agent's jid is in place before the service starts, ahead of the resend.
        preferences().edit().putString("supportId", "agent@localhost").commit();
        // A row stored before login, dated a minute back, which the test expects resent with
        // stanza id p1.
        store(row("pending", "2", "2", "p1", System.currentTimeMillis() - 60000));

        KapchatServers.startService(start);
        // Login turns on message carbons and broadcasts an intent with chatlistener set to yes.
        assertTrue(CarbonManager.getInstanceFor(KapchatConnection.mConnection).getCarbonsEnabled());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "yes".equals(intent.getStringExtra("chatlistener"))));
        // next skips the agent's own archived message, so what arrives here is the resent row.
        Message resent = agent.next();
        assertTrue(resent.getBody().contains("\"message\":\"pending\""));
        assertEquals("p1", resent.getStanzaId());
        // The resent row now reads 2/1/pending, its second field changed from 2 to 1. Being a
        // minute old, it comes before the archived message, which is a second old.
        await(() -> stored().size() == 2 && stored().get(0).equals("2/1/pending"), 10);
        assertEquals("1/1/sent while you were away", stored().get(1));
        // Login records a lastLogout value.
        assertTrue(!preferences().getString("lastLogout", "").isEmpty());
    }

    @Test
    public void aMessageFromSupportIsStoredAnsweredAndNotifiedWhileTheScreenIsAway() throws Exception {
        String customer = KapchatServers.newCustomer();
        KapchatServers.signIn(customer);
        MarkableElement markable = new MarkableElement();
        markable.setId("mark-1");
        // Only this first message carries a markable element, so only it should be answered with a
        // receipt.
        agent.send(customer, supportBody("first", System.currentTimeMillis()), markable);
        Message receipt = null;
        long end = System.currentTimeMillis() + 20000;
        // Polls the agent's queue directly rather than using next, because next skips messages
        // without a body, and a receipt has none.
        while (receipt == null && System.currentTimeMillis() < end) {
            idle();
            Message message = agent.received.poll();
            if (message != null && message.getExtension("received", MarkableElement.NAMESPACE) != null) {
                receipt = message;
            }
            Thread.sleep(50);
        }
        // The receipt arrives parsed as Smack's own ChatMarkersElements type, not this package's
        // Received, and must carry the markable id.
        assertEquals("mark-1", ((ChatMarkersElements.ReceivedExtension) receipt.getExtension("received", MarkableElement.NAMESPACE)).getId());
        agent.send(customer, supportBody("second", System.currentTimeMillis()));
        await(() -> stored().size() == 2, 10);
        // echoed waits a second and checks that none of the agent's own stanza ids came back to
        // it.
        assertFalse(agent.echoed());
        assertEquals("1/1/first", stored().get(0));
        assertEquals("1/1/second", stored().get(1));

        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both messages end up in the single notification with id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // Lines run newest first, and the summary counts both unread messages.
        assertArrayEquals(new CharSequence[]{"second", "first"}, lines);
        assertEquals("2 unread messages", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // The tap intent must be an immutable PendingIntent.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void aConnectionLostWhileOnlineIsMadeAgain() throws Exception {
        String customer = KapchatServers.newCustomer();
        KapchatServers.startService(KapchatServers.initialise(customer));
        XMPPTCPConnection lost = KapchatConnection.mConnection;
        // Closing the socket through reflection breaks the link without calling disconnect, so the
        // service sees an unexpected loss rather than a sign-out.
        Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(lost)).close();

        // Success needs a new connection object rather than the old one revived, authenticated as
        // the same customer.
        await(() -> KapchatConnection.mConnection != null && KapchatConnection.mConnection != lost
                && KapchatConnection.mConnection.isAuthenticated(), 20);
        assertEquals(customer + "@localhost", KapchatConnection.mConnection.getUser().asBareJid().toString());
        assertFalse(lost.isConnected());
    }

    @Test
    public void aLostConnectionIsMadeAgainWhenAskedToReconnect() {
        String customer = KapchatServers.newCustomer();
        KapchatService service = KapchatServers.startService(KapchatServers.initialise(customer));
        // Leaves no connection, so the one awaited below must come from the reconnect start.
        KapchatServers.signOut();

        // Calls onStartCommand directly with reconnect set to yes and start id 2, the first start
        // having used 1.
        service.onStartCommand(new Intent(context(), KapchatService.class).putExtra("reconnect", "yes"), 0, 2);
        await(() -> KapchatConnection.mConnection != null && KapchatConnection.mConnection.isAuthenticated(), 20);
        assertEquals(customer + "@localhost", KapchatConnection.mConnection.getUser().asBareJid().toString());
    }
}
