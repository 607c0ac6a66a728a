package com.solnebex.kapchatsdk.structure;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * {@code <no-copy xmlns='urn:xmpp:hints'/>}: Asks the server not to copy the message to other resources.
 */
public class NoCopy implements ExtensionElement {
    @Override
    public String getElementName() {
        return "no-copy";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:hints";
    }

    @Override
    public CharSequence toXML() {
        return "<no-copy xmlns='urn:xmpp:hints'/>";
    }
}
