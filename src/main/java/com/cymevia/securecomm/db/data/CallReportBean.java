/*
 * Collects the statistics of a single call and turns them into a JSONObject report. While the call
 * runs, callers feed delay samples through addDelay, bump counters such as reconnects and peer
 * recreations through the add methods, and set the remaining values with setters. At report time
 * createJsonReport derives the maximum, minimum, mean, standard deviation and over-threshold count
 * from the same delay list. A positive user rating switches the report to a short rating-only
 * form; otherwise every collected value is sent.
 */
package com.cymevia.securecomm.db.data;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class CallReportBean {
    /**
     * Every delay sample in arrival order. It is created empty by init, grows through addDelay and
     * is never trimmed, so all delay statistics cover the whole call.
     */
    private ArrayList<Long> delayList = null;
    private long sendJitterReceived = 0;;
    private long receiveJitterReceived = 0;
    private String localAudioCodec = "";
    private String remoteAudioCodec = "";
    private String localIp = "";
    private String remoteIp = "";
    private String localNetworkType = "";
    private String remoteNetworkType = "";
    private int packetsSent = 0;
    private int sentPacketsLost = 0;
    private int packetsReceived = 0;
    private int receivedPacketsLost = 0;
    private long callDuration = 0;
    private String turnDomain = "";
    private String roomName = "";
    private int audioOutputZero = 0;

    private String recorderNetworkType = "";
    private String recorderTimeZone = "";
    private String recorderTelecom = "";
    private String recorderDevice = "";
    private String recorderDeviceModel = "";
    private String recorderWifiSsid = "";
    /**
     * A value above zero makes createJsonReport send the short rating report instead of the
     * statistics.
     */
    private int userRating;
    /**
     * Incremented by addReCreatePeer and reported under the key createOfferTimes.
     */
    private int reCreatePeer = 0;
    private int reConnectSocketIO = 0;
    private int totalCount = 0;
    private long apiResponseTime = 0;
    private String turnSpeedTestRecord = "";
    private String turnSpeedTestRecord2 = "";
    private int callState;

    public CallReportBean() {
        init();
    }

    /**
     * Sets every field to its starting value and creates a new empty delay list. The constructor
     * calls it once, so an instance starts with no samples and zero counters.
     */
    private void init() {
        delayList = new ArrayList<>();
        sendJitterReceived = 0;
        receiveJitterReceived = 0;
        localAudioCodec = "";
        remoteAudioCodec = "";
        localIp = "";
        remoteIp = "";
        localNetworkType = "";
        remoteNetworkType = "";
        packetsSent = 0;
        sentPacketsLost = 0;
        packetsReceived = 0;
        receivedPacketsLost = 0;
        callDuration = 0;
        turnDomain = "";
        roomName = "";
        audioOutputZero = 0;

        recorderNetworkType = "";
        recorderTimeZone = "";
        recorderTelecom = "";
        recorderDevice = "";
        recorderDeviceModel = "";
        recorderWifiSsid = "";
        reCreatePeer = 0;
        reConnectSocketIO = 0;
        totalCount = 0;
        apiResponseTime = 0;
        turnSpeedTestRecord = "";
        turnSpeedTestRecord2 = "";
        userRating = 0;
        callState = 0;
    }

    public void addDelay(long delay) {
        delayList.add(delay);
    }

    /**
     * Keeps the largest sample, starting from 0, so an empty list, or one holding only negative
     * values, yields 0. With samples 30, 120 and 45 the result is 120.
     */
    public long getMaxDelay() {
        long max = 0;
        for (long delay : delayList) {
            if (delay > max) {
                max = delay;
            }
        }

        return max;
    }

    /**
     * Uses -1 to mean no value yet, so the first sample always replaces it. An empty list returns
     * -1, which the report sends as delayMin. With samples 30, 120 and 45 the result is 30.
     */
    public long getMinDelay() {
        long min = -1;
        for (long delay : delayList) {
            if (min == -1 || delay < min) {
                min = delay;
            }
        }

        return min;
    }

    /**
     * Integer mean: the sum is divided by the count in long arithmetic, so any fraction is
     * dropped. Samples 30, 120 and 45 give 195 / 3 = 65, and samples 10 and 11 give 10. An empty
     * list returns 0 without dividing.
     */
    public long getDelayAvg() {
        int size = delayList.size();
        long sum = 0;
        if (size > 0) {
            for (long delay : delayList) {
                sum += delay;
            }

            sum /= delayList.size();
        }

        return sum;
    }

    public void addTotalCount() {
        totalCount++;
    }

    /**
     * Counts events, and the report sends the count under the key audioOutputLevel; it is a count,
     * not a level.
     */
    public void addAudioOutputZero() {
        audioOutputZero++;
    }

    public long getSendJitterReceived() {
        return sendJitterReceived;
    }

    public void setSendJitterReceived(long sendJitterReceived) {
        this.sendJitterReceived = sendJitterReceived;
    }

    public long getReceiveJitterReceived() {
        return receiveJitterReceived;
    }

    public void setReceiveJitterReceived(long receiveJitterReceived) {
        this.receiveJitterReceived = receiveJitterReceived;
    }

    public String getLocalAudioCodec() {
        return localAudioCodec;
    }

    public void setLocalAudioCodec(String localAudioCodec) {
        this.localAudioCodec = localAudioCodec;
    }

    public String getRemoteAudioCodec() {
        return remoteAudioCodec;
    }

    public void setRemoteAudioCodec(String remoteAudioCodec) {
        this.remoteAudioCodec = remoteAudioCodec;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public String getLocalNetworkType() {
        return localNetworkType;
    }

    public void setLocalNetworkType(String localNetworkType) {
        this.localNetworkType = localNetworkType;
    }

    public String getRemoteNetworkType() {
        return remoteNetworkType;
    }

    public void setRemoteNetworkType(String remoteNetworkType) {
        this.remoteNetworkType = remoteNetworkType;
    }

    public int getPacketsSent() {
        return packetsSent;
    }

    public void setPacketsSent(int packetsSent) {
        this.packetsSent = packetsSent;
    }

    public int getSentPacketsLost() {
        return sentPacketsLost;
    }

    public void setSentPacketsLost(int sentPacketsLost) {
        this.sentPacketsLost = sentPacketsLost;
    }

    public int getPacketsReceived() {
        return packetsReceived;
    }

    public void setPacketsReceived(int packetsReceived) {
        this.packetsReceived = packetsReceived;
    }

    public int getReceivedPacketsLost() {
        return receivedPacketsLost;
    }

    public void setReceivedPacketsLost(int receivedPacketsLost) {
        this.receivedPacketsLost = receivedPacketsLost;
    }

    public long getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(long callDuration) {
        this.callDuration = callDuration;
    }

    public String getTurnDomain() {
        return turnDomain;
    }

    public void setTurnDomain(String turnDomain) {
        this.turnDomain = turnDomain;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public int getAudioOutputZero() {
        return audioOutputZero;
    }

    public String getRecorderNetworkType() {
        return recorderNetworkType;
    }

    public void setRecorderNetworkType(String recorderNetworkType) {
        this.recorderNetworkType = recorderNetworkType;
    }

    public String getRecorderTimeZone() {
        return recorderTimeZone;
    }

    public void setRecorderTimeZone(String recorderTimeZone) {
        this.recorderTimeZone = recorderTimeZone;
    }

    public String getRecorderTelecom() {
        return recorderTelecom;
    }

    public void setRecorderTelecom(String recorderTelecom) {
        this.recorderTelecom = recorderTelecom;
    }

    public String getRecorderDevice() {
        return recorderDevice;
    }

    public void setRecorderDevice(String recorderDevice) {
        this.recorderDevice = recorderDevice;
    }

    public String getRecorderDeviceModel() {
        return recorderDeviceModel;
    }

    public void setRecorderDeviceModel(String recorderDeviceModel) {
        this.recorderDeviceModel = recorderDeviceModel;
    }

    public String getRecorderWifiSsid() {
        return recorderWifiSsid;
    }

    public void setRecorderWifiSsid(String recorderWifiSsid) {
        this.recorderWifiSsid = recorderWifiSsid;
    }

    public int getReCreatePeer() {
        return reCreatePeer;
    }

    public void addReCreatePeer() {
        reCreatePeer++;
    }

    public int getReConnectSocketIO() {
        return reConnectSocketIO;
    }

    public void addReConnectSocketIO() {
        reConnectSocketIO++;
    }

    public long getApiResponseTime() {
        return apiResponseTime;
    }

    public void setApiResponseTime(long apiResponseTime) {
        this.apiResponseTime = apiResponseTime;
    }

    public String getTurnSpeedTestRecord() {
        return turnSpeedTestRecord;
    }

    public void setTurnSpeedTestRecord(String turnSpeedTestRecord) {
        this.turnSpeedTestRecord = turnSpeedTestRecord;
    }

    public String getTurnSpeedTestRecord2() {
        return turnSpeedTestRecord2;
    }

    public void setTurnSpeedTestRecord2(String turnSpeedTestRecord2) {
        this.turnSpeedTestRecord2 = turnSpeedTestRecord2;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Counts samples strictly greater than the given threshold, so a sample equal to it is not
     * counted. With threshold 100 and samples 30, 120, 45 and 100 the result is 1.
     */
    private int getOverDelayCount(long overDelayCount) {
        int count = 0;
        for (long delay : delayList) {
            if (delay > overDelayCount) {
                count++;
            }
        }

        return count;
    }

    /**
     * Population standard deviation: the squared distances from the mean are averaged over n, not
     * n - 1. Samples 30, 120 and 45 have mean 65 and squared distances 1225, 3025 and 400, which
     * sum to 4650. That gives variance 1550 and a result of about 39.37. Any exception leaves the
     * result at 0, because stdDev is assigned only at the end.
     */
    private double getStdDelay() {
        double stdDev = 0;
        try {
            // No samples: a NaN result would be rejected by JSONObject.put
            if (delayList.isEmpty()) {
                return stdDev;
            }

            double sum = 0;
            for (long delay : delayList) {
                sum += delay;
            }

            double mean = sum / delayList.size();
            double[] squareDiffs = new double[delayList.size()];
            for (int i = 0; i < delayList.size(); i++) {
                // Each boxed sample is unboxed to long and the double mean is subtracted from it,
                // so the difference keeps its fraction.
                squareDiffs[i] = Math.pow(delayList.get(i) - mean, 2);
            }

            double sumSquareDiffs = 0;
            for (double squareDiff : squareDiffs) {
                sumSquareDiffs += squareDiff;
            }

            stdDev = Math.sqrt(sumSquareDiffs / delayList.size());
        } catch (Exception e) {
            // Do nothing
        }

        return stdDev;
    }

    public void setUserRating(int rating) {
        this.userRating = rating;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    /**
     * Builds the report with userId and room always first, and passes overDelayThreshold on to
     * getOverDelayCount. Every put sits in one try block with an empty catch. If any put throws,
     * the object comes back holding only the keys added before that point.
     */
    public JSONObject createJsonReport(long userId, long overDelayThreshold) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
            jsonObject.put("room", roomName);

            // Rating report: only userId, room and userRating are sent. A rating of 0 or below
            // falls through to the full statistics branch.
            if (userRating > 0) {
                jsonObject.put("userRating", userRating);
            } else {
                jsonObject.put("turnDomain", turnDomain);
                jsonObject.put("callingDuration", callDuration);
                // misc, and further down isp and wifiSsid, are sent as fixed empty strings rather
                // than read from any field.
                jsonObject.put("misc", "");

                jsonObject.put("localIp", localIp);
                jsonObject.put("localNetworkType", localNetworkType);

                jsonObject.put("remoteIp", remoteIp);
                jsonObject.put("remoteNetworkType", remoteNetworkType);

                jsonObject.put("sendPackage", packetsSent);
                jsonObject.put("sendPackageLost", sentPacketsLost);
                jsonObject.put("receivePackageLost", receivedPacketsLost);
                jsonObject.put("receivePackage", packetsReceived);

                // The three delay figures are computed from the same list at this moment; with no
                // samples they come out as 0, -1 and 0.
                jsonObject.put("delayMax", getMaxDelay());
                jsonObject.put("delayMin", getMinDelay());
                jsonObject.put("delayAvg", getDelayAvg());

                jsonObject.put("sendJitter", sendJitterReceived);
                jsonObject.put("receivedJitter", receiveJitterReceived);

                jsonObject.put("remoteAudioCodec", remoteAudioCodec);
                jsonObject.put("localAudioCodec", localAudioCodec);

                // audioOutputLevel carries the addAudioOutputZero counter, and socketIoReconnect
                // carries the addReConnectSocketIO counter.
                jsonObject.put("audioOutputLevel", audioOutputZero);
                jsonObject.put("socketIoReconnect", reConnectSocketIO);

                jsonObject.put("networkType", recorderNetworkType);

                jsonObject.put("timezone", recorderTimeZone);
                jsonObject.put("isp", "");

                jsonObject.put("device", recorderDevice);
                jsonObject.put("deviceModel", recorderDeviceModel);
                jsonObject.put("wifiSsid", "");

                jsonObject.put("createOfferTimes", reCreatePeer);

                jsonObject.put("totalCount", totalCount);
                // Counts samples strictly above the caller's threshold; see getOverDelayCount.
                jsonObject.put("overDelayCount", getOverDelayCount(overDelayThreshold));

                // Always a finite number, since getStdDelay returns 0 for an empty list instead of
                // dividing by zero.
                jsonObject.put("stdDelay", getStdDelay());

                jsonObject.put("apiResponseTime", apiResponseTime);
                jsonObject.put("turnSpeedTestRecord", turnSpeedTestRecord);
                jsonObject.put("turnSpeedTestRecord2", turnSpeedTestRecord2);

                jsonObject.put("callState", callState);
            }
        } catch (Exception e) {

        }

        return jsonObject;
    }
}
