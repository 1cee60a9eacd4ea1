/*
 * Plain mutable holder for a request id, a user id and a hash_content string. Each value is stored
 * and returned unchanged with no checks, so unset fields read back as null.
 */
package com.cymevia.securecomm.mqtt.data;

public class DataMessageBox {
    private String request_id;
    private String user_id;
    private String hash_content;

    public String getRequestId() {
        return this.request_id;
    }

    public void setRequestId(String request_id) {
        this.request_id = request_id;
    }

    public String getUserId() {
        return this.user_id;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public String getHashContent() {
        return this.hash_content;
    }

    public void setHashContent(String hash_content) {
        this.hash_content = hash_content;
    }
}
