package com.solnebex.kapchatsdk.interfaces;

import com.solnebex.kapchatsdk.KapchatMessageList;

import java.util.ArrayList;

/**
 * Answers of the database tasks: the rows read, a page of older rows, rows merged from the server
 * and the outcome of a delete.
 */
public interface IkapchatMessages {
    void readMessageList(int conditionLimit);

    void getMessageList(ArrayList<KapchatMessageList> messageList);

    void getPaginationList(ArrayList<KapchatMessageList> messageList);

    void updateMessageList(Boolean isUpdate, ArrayList<KapchatMessageList> messageList);

    void clearMultiple(Boolean clear, ArrayList<String> conversationIdLists);

    void clearMessages(Boolean clear);
}
