/*
 * Gson target for the stored notification list: the JSON key "KapchatNotificationStructure" holds
 * the array of entries written by KapchatMessageInsertion.
 */
package com.solnebex.kapchatsdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KapchatNotifcationParse {
    @SerializedName("KapchatNotificationStructure")
    ArrayList<KapchatNotificationStructure> list=null;

    public ArrayList<KapchatNotificationStructure> getList() {
        return list;
    }

    public void setList(ArrayList<KapchatNotificationStructure> list) {
        this.list = list;
    }
}
