package com.cymevia.securecomm.api.account.data;

/**
 * Base of the server responses in this package: every reply carries a status and a message.
 * Callers treat status 1 as success.
 */
public class DefaultData {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
