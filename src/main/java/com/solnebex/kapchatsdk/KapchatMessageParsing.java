/*
 * Maps a message body to and from JSON with Gson, through the names in SerializedName. When
 * parsing, Gson skips body members that have no field here.
 */
package com.solnebex.kapchatsdk;

import com.solnebex.kapchatsdk.structure.KapchatQANotification;
import com.google.gson.annotations.SerializedName;

/**
 * A message body as sent and received:
 * {"key":…,"type":…,"supportChatMessage":{…},"supportChatTrigger":{…}}.
 */
public class KapchatMessageParsing {
    @SerializedName("type")
    public String type;
    @SerializedName("supportChatMessage")
    public KapchatSendMessageStructure chatMessage;
    @SerializedName("supportChatTrigger")
    public KapchatQANotification triggerNotification;

    public String getType() {
        return type;
    }

    public KapchatSendMessageStructure getChatMessage() {
        return chatMessage;
    }

    public KapchatQANotification getTriggerNotification() {
        return triggerNotification;
    }
}
