package com.solnebex.kapchatsdk;

import static com.solnebex.kapchatsdk.KapchatTestSupport.context;
import static com.solnebex.kapchatsdk.KapchatTestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The online tests' side of the servers that stubs/servers.sh starts: the SDK pointed at this
 * machine, a customer signed in through the sign-in stand-in, and the support agent as a Smack
 * client.
 */
public final class KapchatServers {
    public static final String SUPPORT_KEY = "demo-support-key";
    public static final String ENCRYPTION_KEY = "demo-encryption-key";

    private KapchatServers() {
    }

    public static void pointAtThisMachine() {
        KapchatHelper.Host = "localhost";
        KapchatHelper.serviceName = "localhost";
        KapchatHelper.mServiceName = "@localhost";
        KapchatHelper.loginUrl = "http://localhost:8085/login";
    }

    /** A customer code no earlier test used. */
    public static String newCustomer() {
        return "c" + System.nanoTime();
    }

    /** Signs in as the SDK does and returns the service start it asks Android for. */
    public static Intent initialise(String customerCode) {
        KapchatHelper.initialise(context(), customerCode, SUPPORT_KEY, ENCRYPTION_KEY, null);
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Does what Android would for a service start: creates KapchatService and hands it the intent. */
    public static KapchatService startService(Intent intent) {
        KapchatService service = Robolectric.buildService(KapchatService.class, intent).create().startCommand(0, 1).get();
        await(() -> KapchatConnection.mConnection != null && KapchatConnection.mConnection.isAuthenticated(), 20);
        return service;
    }

    public static void signIn(String customerCode) {
        startService(initialise(customerCode));
    }

    /** Runs the main looper until the condition holds. */
    public static void await(BooleanSupplier condition, int seconds) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in " + seconds + " s");
    }

    /** Drops the connection as the SDK does: first from the field, so that nothing reconnects. */
    public static void signOut() {
        XMPPTCPConnection connection = KapchatConnection.mConnection;
        KapchatConnection.mConnection = null;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** The support agent: the second account of the sign-in stand-in's company. */
    public static class Agent implements AutoCloseable {
        public final XMPPTCPConnection connection;
        public final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        /** The ids the agent sent. */
        private final Set<String> sent = ConcurrentHashMap.newKeySet();

        public Agent() throws Exception {
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword("agent", "agentpass")
                    .setXmppDomain("localhost")
                    .setHostAddress(InetAddress.getByName("localhost"))
                    .setPort(5222)
                    .setResource("agent-" + System.nanoTime())
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .build();
            connection = new XMPPTCPConnection(config);
            connection.addSyncStanzaListener(stanza -> received.add((Message) stanza), MessageTypeFilter.CHAT);
            connection.connect().login();
        }

        public Message send(String customer, String body, ExtensionElement... extensions) throws Exception {
            Message message = new Message(JidCreate.entityBareFrom(customer + "@localhost"), Message.Type.chat);
            message.setBody(body);
            for (ExtensionElement extension : extensions) {
                message.addExtension(extension);
            }
            sent.add(message.getStanzaId());
            connection.sendStanza(message);
            return message;
        }

        /** The next message with a body that is not one of the agent's own, waiting while the main looper runs. */
        public Message next() {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            while (System.nanoTime() < end) {
                idle();
                Message message = received.poll();
                if (message != null && message.getBody() != null && !message.getBody().isEmpty() && !sent.contains(message.getStanzaId())) {
                    return message;
                }
                if (message == null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            throw new AssertionError("the agent got no message");
        }

        /** Whether one of the agent's own messages came back within a second. */
        public boolean echoed() {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
            while (System.nanoTime() < end) {
                idle();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return received.stream().anyMatch(message -> sent.contains(message.getStanzaId()));
        }

        @Override
        public void close() {
            connection.disconnect();
        }
    }

    /** A chat body as the agent's side sends it. */
    public static String supportBody(String message, long sentDate) {
        return "{\"key\":\"" + KapchatHelper.supportmessagekey + "\",\"supportChatMessage\":{\"fromJid\":\"agent\",\"message\":\""
                + message + "\",\"sentDate\":" + sentDate + "},\"type\":\"SUPPORT\"}";
    }
}
