package com.solnebex.kapchatsdk.structure;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * {@code <private xmlns='urn:xmpp:carbons:2'/>}: Keeps the message out of message carbons.
 */
public class NoCarbon implements ExtensionElement {
    @Override
    public String getElementName() {
        return "private";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:carbons:2";
    }

    @Override
    public CharSequence toXML() {
        return "<private xmlns='urn:xmpp:carbons:2'/>";
    }
}
