/*
 * Read-only holder of a status, a message and a list of RetainMessageData taken from the payloads
 * JSON key through its Gson annotation; there are no setters.
 */
package com.cymevia.securecomm.api.account.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.cymevia.securecomm.mqtt.data.RetainMessageData;

import java.util.List;

public class GetRetainMessageData {

    private int status;
    private String message;

    @SerializedName("payloads")
    private List<RetainMessageData> payloads;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<RetainMessageData> getPayloads() {
        return payloads;
    }

    /**
     * Concatenates the three fields; an unset message or list prints as null.
     */
    @NonNull
    @Override
    public String toString() {
        return "status: " + status + ", "
                + "message: " + message + ", "
                + "payloads: " + payloads;
    }
}
