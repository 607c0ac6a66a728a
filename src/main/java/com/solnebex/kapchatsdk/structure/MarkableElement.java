/*
 * Smack extension for the chat-markers markable element. toXML writes it with its id, and the
 * nested Provider builds one from parsed XML. Received answers it with the same id in the same
 * namespace.
 */
package com.solnebex.kapchatsdk.structure;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Chat marker {@code <markable xmlns='urn:xmpp:chat-markers:0' id='…'/>}: asks the receiver for a
 * receipt that names the id.
 */
public class MarkableElement implements ExtensionElement {
    public static final String ELEMENT = "markable";
    public static final String NAMESPACE = "urn:xmpp:chat-markers:0";

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // optAttribute leaves the id attribute out when id is null, giving <markable
        // xmlns='urn:xmpp:chat-markers:0'/>.
        xml.optAttribute("id", id);
        xml.closeEmptyElement();
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<MarkableElement> {
        @Override
        public MarkableElement parse(XmlPullParser parser, int initialDepth) throws Exception {
            MarkableElement markableElement = new MarkableElement();
            // Reads only the id attribute, and a missing attribute gives a null id.
            markableElement.setId(parser.getAttributeValue("", "id"));
            return markableElement;
        }
    }
}
