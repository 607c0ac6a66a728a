package com.solnebex.kapchatsdk;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * Holds the one XMPP connection that KapchatService opens and the rest of the SDK sends through.
 */
public class KapchatConnection {
    public static XMPPTCPConnection mConnection = null;
}
