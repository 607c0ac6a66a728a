/*
 * One entry of the stored notification list. Its JSON keys are crossed: message is written under
 * "tojid" and tojid under "message". Gson applies the same mapping in both directions, so entries
 * read back unchanged.
 */
package com.solnebex.kapchatsdk;

import com.google.gson.annotations.SerializedName;

public class KapchatNotificationStructure {
    @SerializedName("tojid")
    public
    String message=null;
    @SerializedName("message")
    public
    String tojid=null;

    public String getTojid() {
        return tojid;
    }

    public void setTojid(String tojid) {
        this.tojid = tojid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
