/*
 * Holds a Volley JSON response listener and error listener together with a start time and a
 * request id; every field is set once by the only constructor and read back through getters, since
 * no setter exists.
 */
package com.cymevia.securecomm.api.account.data;

import com.android.volley.Response;

import org.json.JSONObject;

public class WsProxyData {

    /**
     * These defaults never survive, because the sole constructor assigns all four fields.
     */
    private Response.Listener<JSONObject> responseListener = null;
    private Response.ErrorListener errorListener = null;
    private long startTime = 0;
    private String requestId = "";

    public WsProxyData(Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener, long startTime, String requestId) {
        this.responseListener = responseListener;
        this.errorListener = errorListener;
        this.startTime        = startTime;
        this.requestId        = requestId;
    }

    public Response.Listener<JSONObject> getResponseListener() {
        return responseListener;
    }

    public Response.ErrorListener getErrorListener() {
        return errorListener;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * The request id is wrapped in single quotes, so an empty id prints as ''.
     */
    @Override
    public String toString() {
        return "WsProxyData{" +
                "responseListener=" + responseListener +
                ", errorListener=" + errorListener +
                ", startTime=" + startTime +
                ", requestId='" + requestId + '\'' +
                '}';
    }
}
