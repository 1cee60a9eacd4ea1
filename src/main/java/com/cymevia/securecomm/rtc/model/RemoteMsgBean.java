/*
 * Holds the call-state fields carried by a remote signalling message and fills them from a
 * JSONObject. parseFromJsonObject copies only the keys that are present, through the same setters
 * a caller would use. The callTurn list is appended to, not replaced, so it builds up across
 * repeated parses on one instance.
 */
package com.cymevia.securecomm.rtc.model;

import com.cymevia.securecomm.ui.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMsgBean {
    private static final String TAG = RemoteMsgBean.class.getCanonicalName();
    private int code;
    private String callType;
    private int callTime;
    private boolean isCallerJoinRoom;
    private boolean isCalleeJoinRoom;
    private boolean isCalleeAcceptCall;
    /**
     * Starts as an empty list, so parseFromJsonObject can append to it without a null check unless
     * setCallTurn has replaced it.
     */
    private ArrayList<String> callTurn = new ArrayList<>();

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public int getCallTime() {
        return callTime;
    }

    public void setCallTime(int callTime) {
        this.callTime = callTime;
    }

    public boolean isCallerJoinRoom() {
        return isCallerJoinRoom;
    }

    public void setCallerJoinRoom(boolean callerJoinRoom) {
        isCallerJoinRoom = callerJoinRoom;
    }

    public boolean isCalleeJoinRoom() {
        return isCalleeJoinRoom;
    }

    public void setCalleeJoinRoom(boolean calleeJoinRoom) {
        isCalleeJoinRoom = calleeJoinRoom;
    }

    public boolean isCalleeAcceptCall() {
        return isCalleeAcceptCall;
    }

    public void setCalleeAcceptCall(boolean calleeAcceptCall) {
        isCalleeAcceptCall = calleeAcceptCall;
    }

    /**
     * Returns the live list held by this bean, so changes made by the caller show up here and in
     * later parses.
     */
    public ArrayList<String> getCallTurn() {
        return callTurn;
    }

    public void setCallTurn(ArrayList<String> callTurn) {
        this.callTurn = callTurn;
    }

    /**
     * Each key is read only when present, so a field whose key is absent keeps its earlier value,
     * which is zero, null or false on a new bean.
     */
    public void parseFromJsonObject(JSONObject jsonObject) {
        try {
            if (jsonObject.has("code")) {
                setCode(jsonObject.getInt("code"));
            }
            if (jsonObject.has("callType")) {
                setCallType(jsonObject.getString("callType"));
            }
            if (jsonObject.has("callTime")) {
                setCallTime(jsonObject.getInt("callTime"));
            }
            if (jsonObject.has("isCallerJoinRoom")) {
                setCallerJoinRoom(jsonObject.getBoolean("isCallerJoinRoom"));
            }
            if (jsonObject.has("isCalleeJoinRoom")) {
                setCalleeJoinRoom(jsonObject.getBoolean("isCalleeJoinRoom"));
            }
            if (jsonObject.has("isCalleeAcceptCall")) {
                setCalleeAcceptCall(jsonObject.getBoolean("isCalleeAcceptCall"));
            }
            // Entries are appended in array order. Parsing a second message with callTurn ["a"]
            // into a bean that already holds ["a"] gives ["a", "a"].
            if (jsonObject.has("callTurn")) {
                JSONArray callTranArray = jsonObject.getJSONArray("callTurn");
                for (int i = 0; i < callTranArray.length(); i++) {
                    callTurn.add(callTranArray.getString(i));
                }
            }
        } catch (JSONException e) {
            // The exception is logged and swallowed, so the caller is not told. Fields set before
            // the failing key keep their new values and the later keys are skipped.
            Log.i(TAG, "parseFromJsonObject body json error:" + e);
            e.printStackTrace();
        }
    }
}
