/*
 * Gson model for one chat message payload that is sent or received, where each @SerializedName
 * ties a field to the JSON key of the same name. Gson reads and writes the public fields directly,
 * so the getters and setters serve Java callers only. A key missing from incoming JSON leaves its
 * field at the Java default: null for String and KapchatNotification fields, 0 for the long and
 * int fields.
 */
package com.solnebex.kapchatsdk;

import com.solnebex.kapchatsdk.structure.KapchatNotification;
import com.google.gson.annotations.SerializedName;

// model class for the message sending and receiving
public class KapchatSendMessageStructure {

    @SerializedName("mime")
    public String mime;

    @SerializedName("messageId")
    public String messageId;

    @SerializedName("senderName")
    public String senderName;

    @SerializedName("enquiryId")
    public String enquiryId;

    @SerializedName("receiverName")
    public String receiverName;

    /**
     * Held as a long, so the JSON value must be a number rather than a date string, and a missing
     * value reads as 0.
     */
    @SerializedName("sentDate")
    public long sentDate;

    @SerializedName("ticketId")
    public String ticketId;

    /**
     * Nested JSON object that Gson turns into a KapchatNotification; it stays null when the key is
     * absent.
     */
    @SerializedName("notification")
    public KapchatNotification notification;

    @SerializedName("url")
    public String url;

    @SerializedName("label")
    public String label;

    @SerializedName("message")
    public String message;

    @SerializedName("fromJid")
    public String fromJid;

    @SerializedName("fromResource")
    public String fromResource;

    @SerializedName("toJid")
    public String toJid;

    @SerializedName("supportId")
    public String supportId;

    /**
     * A primitive int, so an absent taskId cannot be told apart from an explicit 0.
     */
    @SerializedName("taskId")
    public int taskId;

    /**
     * Like taskId, a missing leadId reads as 0.
     */
    @SerializedName("leadId")
    public int leadId;

    public KapchatNotification getNotification() {
        return notification;
    }

    public void setNotification(KapchatNotification notification) {
        this.notification = notification;
    }

    /**
     * Spelled "Ticketid" with a lowercase i, yet it reads and writes the ticketId field that Gson
     * maps to the "ticketId" key.
     */
    public String getTicketid() {
        return ticketId;
    }

    public void setTicketid(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    /**
     * Returns the raw numeric value exactly as it was set or parsed from JSON.
     */
    public long getSentDate() {
        return sentDate;
    }

    public void setSentDate(long sentDate) {
        this.sentDate = sentDate;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getFromJid() {
        return fromJid;
    }

    public void setFromJid(String fromJid) {
        this.fromJid = fromJid;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSupportId() {
        return supportId;
    }

    public void setSupportId(String supportId) {
        this.supportId = supportId;
    }

    public String getEnquiryId() {
        return enquiryId;
    }

    public void setEnquiryId(String enquiryId) {
        this.enquiryId = enquiryId;
    }

    public String getToJid() {
        return toJid;
    }

    public void setToJid(String toJid) {
        this.toJid = toJid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getLeadId() {
        return leadId;
    }

    public void setLeadId(int leadId) {
        this.leadId = leadId;
    }

    public String getFromResource() {
        return fromResource;
    }

    public void setFromResource(String fromResource) {
        this.fromResource = fromResource;
    }
}
