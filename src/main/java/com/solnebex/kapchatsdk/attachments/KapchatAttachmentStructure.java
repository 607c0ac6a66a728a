/*
 * Holds one chat attachment record as fourteen public String fields, each with a plain getter and
 * setter pair and no other logic.
 */
package com.solnebex.kapchatsdk.attachments;

import java.io.Serializable;

/**
 * Every field is a String, so Java serialization needs nothing more from this class; that lets
 * instances travel as one Serializable value, for example in a Bundle.
 */
public class KapchatAttachmentStructure implements Serializable {

    /**
     * The fields are public, so writing a field directly and calling its setter do the same thing;
     * no setter checks or converts its value.
     */
    public String filepath;
    public String type;
    public String fromjid;
    public String tojid;
    public String body;
    /**
     * The send date is kept as a String; nothing here parses or formats it.
     */
    public String senddate;
    public String download;
    public String downloadpath;
    public String messagestatus;
    public String mime;
    public String mimeurl;
    public String sendername;
    public String conversationid;
    public String groupid;

    /**
     * This is the only constructor, and it leaves every field null until a setter or a direct
     * write fills it.
     */
    public KapchatAttachmentStructure() {

    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFromjid() {
        return fromjid;
    }

    public void setFromjid(String fromjid) {
        this.fromjid = fromjid;
    }

    public String getTojid() {
        return tojid;
    }

    public void setTojid(String tojid) {
        this.tojid = tojid;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSenddate() {
        return senddate;
    }

    public void setSenddate(String senddate) {
        this.senddate = senddate;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public String getDownloadpath() {
        return downloadpath;
    }

    public void setDownloadpath(String downloadpath) {
        this.downloadpath = downloadpath;
    }

    public String getMessagestatus() {
        return messagestatus;
    }

    public void setMessagestatus(String messagestatus) {
        this.messagestatus = messagestatus;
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

    public String getSendername() {
        return sendername;
    }

    public void setSendername(String sendername) {
        this.sendername = sendername;
    }

    public String getConversationid() {
        return conversationid;
    }

    public void setConversationid(String conversationid) {
        this.conversationid = conversationid;
    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }
}
