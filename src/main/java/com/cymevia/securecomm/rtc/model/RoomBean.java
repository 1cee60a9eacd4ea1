/*
 * Describes a call room: a result code and message, call type, start time, relay flag, token and a
 * list of ICE server entries, and turns those entries into WebRTC PeerConnection.IceServer
 * objects. parseFromJsonObject fills the bean from a server reply, keeping only ICE entries whose
 * URL scheme is stun, turn or turns. The bean can be sent through a Parcel. The converted server
 * list is not written to the Parcel. getPeerConnectionIceServers builds it from iceServers on
 * first use and caches it. chooseIceServer instead builds a list limited to the URLs a remote
 * message names.
 */
package com.cymevia.securecomm.rtc.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.ui.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class RoomBean implements Parcelable {
    private static final String TAG = RoomBean.class.getCanonicalName();
    private int code;
    private String msg;
    /**
     * Defaults to an empty string, so callType is non-null until a caller or the parser sets it.
     */
    private String callType = "";
    private List<IceServersBean> iceServers = new ArrayList<>();
    private boolean isCallee;
    private String targetUid;
    private long startTime;
    private boolean isForceRelay;
    private String agoraToken;
    /**
     * Cache for getPeerConnectionIceServers. It is not parceled, so a bean rebuilt from a Parcel
     * starts with null here and rebuilds the list on first request.
     */
    private List<PeerConnection.IceServer> peerConnectionIceServers;

    public RoomBean() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. A mismatch would shift
     * every later value.
     */
    private RoomBean(Parcel in) {
        code = in.readInt();
        msg = in.readString();
        callType = in.readString();
        iceServers = in.createTypedArrayList(IceServersBean.CREATOR);
        // Parcel has no boolean read here, so the flag travels as a byte where any non-zero value
        // means true.
        isCallee = in.readByte() != 0;
        targetUid = in.readString();
        startTime = in.readLong();
        isForceRelay = in.readByte() != 0;
        agoraToken = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is code, msg, callType, iceServers, isCallee, targetUid, startTime,
        // isForceRelay, agoraToken, and it must stay in step with the Parcel constructor.
        dest.writeInt(code);
        dest.writeString(msg);
        dest.writeString(callType);
        dest.writeTypedList(iceServers);
        dest.writeByte((byte) (isCallee ? 1 : 0));
        dest.writeString(targetUid);
        dest.writeLong(startTime);
        dest.writeByte((byte) (isForceRelay ? 1 : 0));
        dest.writeString(agoraToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Android Parcelable mechanism uses this factory to rebuild beans through the private
     * Parcel constructor.
     */
    public static final Creator<RoomBean> CREATOR = new Creator<RoomBean>() {
        @Override
        public RoomBean createFromParcel(Parcel in) {
            return new RoomBean(in);
        }

        @Override
        public RoomBean[] newArray(int size) {
            return new RoomBean[size];
        }
    };

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getTargetUid() {
        return targetUid;
    }

    public void setTargetUid(String targetUid) {
        this.targetUid = targetUid;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public List<IceServersBean> getIceServers() {
        return iceServers;
    }

    public void setIceServers(ArrayList<IceServersBean> iceServers) {
        this.iceServers = iceServers;
    }

    /**
     * Rebuilds the cache when it is null or empty. Once it is filled, later changes to iceServers
     * are not reflected here. If conversion gives an empty list, it is rebuilt on each call.
     */
    public List<PeerConnection.IceServer> getPeerConnectionIceServers() {
        if (peerConnectionIceServers == null || peerConnectionIceServers.size() == 0) {
            peerConnectionIceServers = convertIceServer(iceServers);
        }
        return peerConnectionIceServers;
    }

    public boolean isCallee() {
        return isCallee;
    }

    public void setCallee(boolean callee) {
        isCallee = callee;
    }

    /**
     * Sets isCallee to true only. Use setCallee(boolean) to clear it.
     */
    public void setCallee() {
        isCallee = true;
    }

    public void setIsForceRelay(boolean isForceRelay) {
        this.isForceRelay = isForceRelay;
    }

    public boolean getIsForceRelay() {
        return isForceRelay;
    }

    public String getAgoraToken() {
        return agoraToken;
    }

    public void setAgoraToken(String agoraToken) {
        this.agoraToken = agoraToken;
    }

    /**
     * Keeps the input order and drops entries whose URL is null or empty, so two beans with URLs
     * "" and "turn:h" give one server.
     */
    static public List<PeerConnection.IceServer> convertIceServer(List<IceServersBean> iceServers) {

        List<PeerConnection.IceServer> peerConnectionIceServers = new ArrayList<>();

        for (IceServersBean iceServer : iceServers) {
            Log.i(TAG, "convertIceServer IceServersBean:" + iceServer.toString());

            if (iceServer.getUrl() != null && !iceServer.getUrl().isEmpty()) {
                peerConnectionIceServers.add(
                        createPeerConnectionIceServer(iceServer)
                );

            }
        }

        return peerConnectionIceServers;
    }

    /**
     * Results follow the order of callTurn, not of iceServers. A turn URL that matches no entry
     * adds nothing, and one that matches two entries adds both.
     */
    public List<PeerConnection.IceServer> chooseIceServer(List<String> callTurn) {

        List<PeerConnection.IceServer> chooseIceServers = new ArrayList<>();

        for (String turn : callTurn) {
            for (IceServersBean iceServer : iceServers) {
                if (iceServer.getUrl().equals(turn)) {
                    Log.i(TAG, "chooseIceServer IceServersBean:" + iceServer.toString());
                    chooseIceServers.add(
                            createPeerConnectionIceServer(iceServer)
                    );
                }
            }
        }
        return chooseIceServers;
    }

    private static PeerConnection.IceServer createPeerConnectionIceServer(IceServersBean iceServer) {
        // Each server is built with the secure TLS certificate policy, so certificates are checked
        // on TLS-based URLs.
        final PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(iceServer.getUrl())
                .setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE);
        // Username and password are set only as a pair and only when both are non-empty. Otherwise
        // the server is created without credentials.
        if (iceServer.getCredential() != null && iceServer.getCredential().getUsername() != null
                && iceServer.getCredential().getUsername().length() > 0
                && iceServer.getCredential().getPassword() != null
                && iceServer.getCredential().getPassword().length() > 0) {
            builder.setUsername(iceServer.getCredential().getUsername()).
                    setPassword(iceServer.getCredential().getPassword());
        }
        return builder.createIceServer();
    }

    /**
     * @param jsonObject
     * @return true: OK
     * false:JSONException
     */
    public boolean parseFromJsonObject(JSONObject jsonObject) {
        try {
            if (jsonObject.has("code")) {
                setCode(jsonObject.getInt("code"));
            }
            if (jsonObject.has("msg")) {
                setMsg(jsonObject.getString("msg"));
            }
            if (jsonObject.has("callType")) {
                setCallType(jsonObject.getString("callType"));
            }
            if (jsonObject.has("startTime")) {
                setStartTime(jsonObject.getLong("startTime"));
            }
            if (jsonObject.has("isForceRelay")) {
                setIsForceRelay(jsonObject.getBoolean("isForceRelay"));
            }

            // Accepted entries are appended to iceServers. Parsing twice into one bean therefore
            // duplicates them, and it also clears nothing already cached for
            // getPeerConnectionIceServers unless that cache is empty.
            if (jsonObject.has("peerConnectionIceServers")) {
                JSONArray peerConnectionIceServersArray = jsonObject.getJSONArray("peerConnectionIceServers");

                for (int i = 0; i < peerConnectionIceServersArray.length(); i++) {
                    JSONObject peerConnectionObject = peerConnectionIceServersArray.getJSONObject(i);
                    IceServersBean iceServersBean = null;

                    /////// 解析urls在线预览程序Json数据多余字段没有解析
                    if (!peerConnectionObject.isNull("urls")) {
                        String urls = peerConnectionObject.getString("urls");

                        if (urls != null && urls.length() > 0) {
                            // Splitting on ':' exposes the scheme. "turn:example.org:3478" gives
                            // ["turn", "example.org", "3478"], and the whole unsplit string is
                            // stored as the URL.
                            String[] serverUrl = urls.split(":");

                            if (serverUrl[0].equals("stun") ||
                                    serverUrl[0].equals("turns") ||
                                    serverUrl[0].equals("turn")
                            ) {
                                iceServersBean = new IceServersBean();
                                iceServersBean.setUrl(urls);

                                // A missing or JSON-null credential leaves the bean without a
                                // Credential. A credential object that lacks a username or
                                // password gets only the fields it has.
                                if (!peerConnectionObject.isNull("credential")) {

                                    JSONObject credentialObject = peerConnectionObject.getJSONObject("credential");
                                    IceServersBean.Credential credential = new IceServersBean.Credential();

                                    if (!credentialObject.isNull("username")) {
                                        credential.setUsername(credentialObject.getString("username"));
                                    }

                                    if (!credentialObject.isNull("password")) {
                                        credential.setPassword(credentialObject.getString("password"));
                                    }
                                    iceServersBean.setCredential(credential);
                                }
                            }
                        }

                        // iceServersBean stays null when the scheme is rejected or urls is empty,
                        // so only accepted entries reach the list.
                        if (iceServersBean != null) {
                            this.iceServers.add(iceServersBean);
                        }
                    }
                }
            }
            // Read after the server list, so a JSONException while parsing servers leaves
            // agoraToken unset.
            if (jsonObject.has("agoraToken")) {
                setAgoraToken(jsonObject.getString("agoraToken"));
            }
        } catch (JSONException e) {
            // Unlike RemoteMsgBean, the failure is reported through the return value. Fields and
            // servers parsed before the error stay in the bean.
            Log.i(TAG, "parseFromJsonObject body json error:" + e);
            e.printStackTrace();

            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Lists the parceled fields, including the token, and leaves out the cached PeerConnection
        // server list.
        return "RoomBean{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", callType='" + callType + '\'' +
                ", iceServers=" + iceServers +
                ", isCallee=" + isCallee +
                ", targetUid=" + targetUid +
                ", startTime=" + startTime +
                ", isForceRelay=" + isForceRelay +
                ", agoraToken=" + agoraToken +
                '}';
    }
}
