/*
 * Delivery receipt extension that echoes a markable message's id back in the same chat-markers
 * namespace. The id is fixed at construction and written by toXML.
 */
package com.solnebex.kapchatsdk.structure;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Delivery receipt {@code <received xmlns='urn:xmpp:chat-markers:0' id='…'/>} for a markable
 * message.
 */
public class Received implements ExtensionElement {
    public static final String ELEMENT = "received";

    private final String id;

    public Received(String id) {
        this.id = id;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return MarkableElement.NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // A null id leaves the attribute out rather than writing an empty one.
        xml.optAttribute("id", id);
        xml.closeEmptyElement();
        return xml;
    }
}
