/*
 * Holds one stored chat message as public fields, mostly with getter and setter pairs.
 * KapchatAttachmentActivity fills one row per picked file and hands the list to
 * KapchatMessageInsertion. Every field, including the thumbnail bytes, is serialized with the row.
 */
package com.solnebex.kapchatsdk;

import java.io.Serializable;

/**
 * One row of kapchatmessages. Serializable, since lists of rows travel in broadcast intents.
 */
public class KapchatMessageList implements Serializable {
    public String conversationId;
    public String message;
    public String fromJid;
    public String toJid;
    /**
     * Epoch milliseconds as text; the attachment screen writes System.currentTimeMillis() + "".
     */
    public String sendDate;
    /**
     * Only a setter exists, so code that reads the time uses the field directly.
     */
    public long sendDateLong;
    /**
     * The attachment screen sets "2" here for file rows.
     */
    public String messageType;
    /**
     * "5" marks a row queued for KapchatUploadService.
     */
    public String messageStatus;
    public String mime;
    public String mimeurl;
    public String download;
    public String downloadPath;
    /**
     * A JPEG thumbnail of the file, or the single byte 0 when the file could not be decoded as an
     * image.
     */
    public byte[] blob;
    public String stanzaId;
    /**
     * Both flags start false and have setters only.
     */
    public boolean isSelected = false;
    public boolean isMessagePresent = false;

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFromJid() {
        return fromJid;
    }

    public void setFromJid(String fromJid) {
        this.fromJid = fromJid;
    }

    public String getToJid() {
        return toJid;
    }

    public void setToJid(String toJid) {
        this.toJid = toJid;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public void setSendDateLong(long sendDateLong) {
        this.sendDateLong = sendDateLong;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(String messageStatus) {
        this.messageStatus = messageStatus;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getMimeurl() {
        return mimeurl;
    }

    public void setMimeurl(String mimeurl) {
        this.mimeurl = mimeurl;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public byte[] getBlob() {
        return blob;
    }

    public void setBlob(byte[] blob) {
        this.blob = blob;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setMessagePresent(boolean messagePresent) {
        isMessagePresent = messagePresent;
    }
}
