package com.solnebex.kapchatsdk.structure;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * {@code <no-permanent-store xmlns='urn:xmpp:hints'/>}: Asks the server not to archive the message.
 */
public class NoPermanantStoreElement implements ExtensionElement {
    @Override
    public String getElementName() {
        return "no-permanent-store";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:hints";
    }

    @Override
    public CharSequence toXML() {
        return "<no-permanent-store xmlns='urn:xmpp:hints'/>";
    }
}
