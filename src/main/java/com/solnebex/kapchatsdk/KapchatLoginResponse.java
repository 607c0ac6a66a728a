/*
 * Gson model of the login response. Each field is filled from the JSON key named in its
 * SerializedName, and the getters and setters read and write those public fields. A key missing
 * from the JSON leaves a String field null and an int field 0.
 */
package com.solnebex.kapchatsdk;

import com.google.gson.annotations.SerializedName;

public class KapchatLoginResponse {
    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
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

    public String getResourcePrefix() {
        return resourcePrefix;
    }

    public void setResourcePrefix(String resourcePrefix) {
        this.resourcePrefix = resourcePrefix;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getUploadSecretKey() {
        return uploadSecretKey;
    }

    public void setUploadSecretKey(String uploadSecretKey) {
        this.uploadSecretKey = uploadSecretKey;
    }

    public String getUploadAccessKey() {
        return uploadAccessKey;
    }

    public void setUploadAccessKey(String uploadAccessKey) {
        this.uploadAccessKey = uploadAccessKey;
    }

    /**
     * Filled from the JSON key "errorcode". It stays null when the key is absent.
     */
    @SerializedName("errorcode")
    public String errorCode;

    public String getSupportId() {
        return supportId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setSupportId(String supportId) {
        this.supportId = supportId;
    }

    /**
     * Filled from the JSON key "sid", and read through getSupportId.
     */
    @SerializedName("sid")
    public String supportId;

    /**
     * status, customerId, customerName and chatUserName map from "status", "customer_id", "name"
     * and "username".
     */
    @SerializedName("status")
    public String status;
    @SerializedName("customer_id")
    public String customerId;
    @SerializedName("name")
    public String customerName;
    @SerializedName("username")
    public String chatUserName;
    public int getCmId() {
        return cmId;
    }

    public void setCmId(int cmId) {
        this.cmId = cmId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getChatUserName() {
        return chatUserName;
    }

    public void setChatUserName(String chatUserName) {
        this.chatUserName = chatUserName;
    }

    public String getChatPassword() {
        return chatPassword;
    }

    public void setChatPassword(String chatPassword) {
        this.chatPassword = chatPassword;
    }

    /**
     * cmId, taskId and leadId are ints, so Gson needs a JSON number or a numeric string under
     * those keys. A missing key gives 0.
     */
    @SerializedName("cm_id")
    public int cmId;

    /**
     * Filled from the JSON key "password".
     */
    @SerializedName("password")
    public String chatPassword;

    @SerializedName("ticketid")
    public String ticketId;
    @SerializedName("taskid")
    public int taskId;

    @SerializedName("leadid")
    public int leadId;

    @SerializedName("resourcePrefix")
    public String resourcePrefix;
    /**
     * Filled from the JSON key "bpartner".
     */
    @SerializedName("bpartner")
    public String bucketName;

    /**
     * uploadSecretKey maps from "bkey" and uploadAccessKey from "baccess". Both are public, so
     * they can be read directly as well as through the getters.
     */
    @SerializedName("bkey")
    public String uploadSecretKey;
    @SerializedName("baccess")
    public String uploadAccessKey;


}
