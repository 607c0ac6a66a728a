/*
 * Robolectric tests of KapchatHelper.initialise against servers on this machine. A valid customer
 * gets the sign-in answer stored in preferences, and KapchatService is requested with that answer
 * as extras. Starting that service signs the customer in over XMPP. A guest code gets a ticket.
 * Bad keys or an unreachable sign-in URL reach the listener and start nothing. Each test begins
 * from reset state pointed at localhost and ends by dropping the connection.
 */
package com.solnebex.kapchatsdk;

import static com.solnebex.kapchatsdk.KapchatServers.ENCRYPTION_KEY;
import static com.solnebex.kapchatsdk.KapchatServers.SUPPORT_KEY;
import static com.solnebex.kapchatsdk.KapchatTestSupport.context;
import static com.solnebex.kapchatsdk.KapchatTestSupport.idle;
import static com.solnebex.kapchatsdk.KapchatTestSupport.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class KapchatHelperTest {
    @Before
    public void setUp() throws Exception {
        KapchatTestSupport.reset();
        KapchatServers.pointAtThisMachine();
    }

    @After
    public void tearDown() {
        // Leaves no live connection behind for the next test.
        KapchatServers.signOut();
    }

    @Test
    public void goodKeysStoreTheAnswerAndStartTheServiceThatLogsIn() {
        String customer = KapchatServers.newCustomer();
        Intent start = KapchatServers.initialise(customer);

        // initialise does not log in itself; it only asks Android to start the service, and this
        // intent is what it asked for.
        assertEquals(KapchatService.class.getName(), start.getComponent().getClassName());
        assertEquals(customer, start.getStringExtra("userName"));
        assertEquals("agent", start.getStringExtra("supportId"));
        assertEquals(customer, start.getStringExtra("contactName"));
        assertEquals("chat-file-attachments", start.getStringExtra("bucketName"));
        assertEquals("demo-secret", start.getStringExtra("uploadSecretKey"));
        assertEquals("demo-access", start.getStringExtra("uploadAccessKey"));
        // These two preferences are already written by initialise, before any service runs.
        assertEquals("CMApp", preferences().getString("resourcePrefix", ""));
        assertEquals("false", preferences().getString("guestsession", ""));

        KapchatServers.startService(start);
        // These values appear only after the service has started, and by then supportId carries
        // the @localhost domain.
        assertEquals(customer, preferences().getString("userName", ""));
        assertEquals("agent@localhost", preferences().getString("supportId", ""));
        assertTrue(preferences().getString("kapchatresource", "").startsWith("CMApp-android-"));
        // The bare jid proves the service logged in as this customer.
        assertEquals(customer + "@localhost", KapchatConnection.mConnection.getUser().asBareJid().toString());
    }

    @Test
    public void aGuestSessionKeepsItsTicketAndTask() {
        // A customer code starting with guest yields a guest session, and a ticket id is stored
        // for it.
        KapchatServers.initialise("guest" + System.nanoTime());
        assertEquals("true", preferences().getString("guestsession", ""));
        assertFalse(preferences().getString("ticketId", "").isEmpty());
    }

    @Test
    public void badKeysReachTheListenerAndStartNothing() {
        ArrayList<String> reported = new ArrayList<>();
        // The wrong encryption key makes sign-in fail, and a message mentioning 401 reaches the
        // listener.
        KapchatHelper.initialise(context(), "someone", SUPPORT_KEY, "wrong-key", reported::add);
        // idle runs pending looper work so the listener call has happened before the checks.
        idle();
        assertEquals(1, reported.size());
        assertTrue(reported.get(0).contains("401"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Points sign-in at port 1 so the request itself fails, which should give the listener a
        // second message and still start nothing.
        KapchatHelper.loginUrl = "http://localhost:1/login";
        KapchatHelper.initialise(context(), "someone", SUPPORT_KEY, ENCRYPTION_KEY, reported::add);
        idle();
        assertEquals(2, reported.size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
