package com.solnebex.kapchatsdk.structure;

import java.io.Serializable;

/**
 * The new url and status of one attachment row; lists of them travel in the upload broadcast.
 */
public class KapchatUpdateAttachments implements Serializable {
    public String conversationid;
    public String mimeurl;
    public String messagestatus;

    public String getConversationid() {
        return conversationid;
    }

    public void setConversationid(String conversationid) {
        this.conversationid = conversationid;
    }

    public String getMimeurl() {
        return mimeurl;
    }

    public void setMimeurl(String mimeurl) {
        this.mimeurl = mimeurl;
    }

    public String getMessagestatus() {
        return messagestatus;
    }

    public void setMessagestatus(String messagestatus) {
        this.messagestatus = messagestatus;
    }
}
