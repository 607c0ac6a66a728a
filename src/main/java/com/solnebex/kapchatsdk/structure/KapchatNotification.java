package com.solnebex.kapchatsdk.structure;

import com.google.gson.annotations.SerializedName;

/**
 * The "notification" part of a chat message: its text, and whether it is kept as a row.
 */
public class KapchatNotification {
    @SerializedName("notificationMsg")
    public String notificationMsg;
    @SerializedName("persist")
    public boolean persist;

    public String getNotificationMsg() {
        return notificationMsg;
    }

    public boolean isPersist() {
        return persist;
    }
}
