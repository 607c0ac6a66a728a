/*
 * Plain holder for one attachment download, with public fields behind getters and setters, and
 * nothing here reads or checks them. succes has a setter but no getter, so callers read it through
 * the public field. A new instance has null strings and succes false.
 */
package com.solnebex.kapchatsdk.helper;

/**
 * One attachment download: where it comes from, the file name and extension it is saved under,
 * its row, and whether it succeeded.
 */
public class Kapchatdownloadfile {
    public String filename;
    public String url;
    public String extension;
    public String conversationid;
    public String mimeurl;
    public boolean succes;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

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

    public void setSucces(boolean succes) {
        this.succes = succes;
    }
}
