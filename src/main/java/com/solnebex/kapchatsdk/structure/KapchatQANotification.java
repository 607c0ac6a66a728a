/*
 * Gson-mapped support question in which each field is filled from the JSON key named in its
 * SerializedName. The question, answer choices, sent date and expiration have only getters. The
 * answer, both jids, sender name and stanza id have setters. Keys missing from the JSON leave
 * fields at their defaults.
 */
package com.solnebex.kapchatsdk.structure;

import com.google.gson.annotations.SerializedName;

/**
 * A support question (the "supportChatTrigger" of a TRIGGER message) with its answer buttons and
 * time limit, and, once answered, the answer.
 */
public class KapchatQANotification {
    @SerializedName("question")
    public String question;
    @SerializedName("answer")
    public String answer;
    /**
     * Null, not empty, when the JSON has no answerList key.
     */
    @SerializedName("answerList")
    public String[] answerList;
    /**
     * No accessor exists, so it is read through the field, and a missing isAnswer key leaves it
     * false.
     */
    @SerializedName("isAnswer")
    public boolean isAnswer;
    @SerializedName("sentDate")
    public long sentDate;
    /**
     * Like sentDate, this is 0 when its key is absent.
     */
    @SerializedName("expiration")
    public long expiration;
    @SerializedName("fromJid")
    public String fromJid;
    @SerializedName("toJid")
    public String toJid;
    @SerializedName("senderName")
    public String senderName;
    @SerializedName("stanzaId")
    public String stanzaId;

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String[] getAnswerList() {
        return answerList;
    }

    public long getSentDate() {
        return sentDate;
    }

    public long getExpiration() {
        return expiration;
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

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }
}
