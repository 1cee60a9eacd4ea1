/*
 * Declares the signalling side of a call: opening and checking a Socket.IO connection for a room,
 * then sending offers, candidates, acceptance, call type changes and hang-ups over it.
 */
package com.cymevia.securecomm.rtc.present;

import com.cymevia.securecomm.rtc.model.RoomBean;

import java.util.HashMap;

import org.json.JSONArray;

public interface SignalConnectPresenter {

    void sendRecreateOffer();

    void sendMessage(String event, String value, HashMap msg, int callType);
    void sendRemoveCandidates(String event, JSONArray candidates) ;
    void sendAccept(boolean isVideoCall);

    void changeCallType(String callType);
    void hangUp(int position);

    void checkSendCandidates();

    boolean initSocketIO(RoomBean room, String token, String url, int type);

    boolean isSocketIOConnected();
    void disconnect();
}
