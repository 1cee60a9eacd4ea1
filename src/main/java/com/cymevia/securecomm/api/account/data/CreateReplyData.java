package com.cymevia.securecomm.api.account.data;

/**
 * Response of creating a reply to a note. Callers only check the status and log it.
 */
public class CreateReplyData extends DefaultData {

    @Override
    public String toString() {
        return "CreateReplyData{" +
                "status=" + getStatus() +
                ", message='" + getMessage() + '\'' +
                '}';
    }
}
