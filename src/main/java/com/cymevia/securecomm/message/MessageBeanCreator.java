/*
 * Static factories that build outgoing messages, holding no state. Each one builds the MQTT topic
 * from a recipient id and group flag with combineTopic and an echo tag from a unique id with
 * combineEcho. It then fills a payload with a fixed or given message type and a sender device
 * code, and sets a duplicate check mode on data payloads. The edit, delete and key factories use
 * fixed message types 71, 70 and 90.
 */
package com.cymevia.securecomm.message;

import com.cymevia.securecomm.ui.util.PreferenceUtil;

public class MessageBeanCreator {

    /**
     * Echo prefixes: key for id 0, group and personal otherwise.
     */
    public static final String TOPIC_PREFIX_KEY = "k#";
    public static final String TOPIC_PREFIX_GROUP = "g#";
    public static final String TOPIC_PREFIX_PERSONAL = "p#";

    /**
     * Sender device codes placed in the payload's from field.
     */
    private static final int FROM_MOBILE_DEVICE = 0;
    private static final int FROM_TASK_DEVICE = 3;

    /**
     * Same fields as createEncodeMessage, but marked as sent from the task device with duplicate
     * check mode 1.
     */
    public static DataSendMessage createScheduleMessage(String account,
                                                        String roomNumber,
                                                        long uniqueId,
                                                        long localSequenceId, String displayName, String avatar,
                                                        long hashId, String userId,
                                                        boolean isGroup,
                                                        int type, int messageType, String textMessage, long sendTime,
                                                        long doTime) {
        String topic = combineTopic(userId, isGroup);
        String echo = combineEcho(uniqueId, isGroup);

        SendDataMessagePayload payload = new SendDataMessagePayload(
                account, roomNumber, uniqueId, localSequenceId,
                messageType, type, displayName, avatar, hashId, FROM_TASK_DEVICE, userId, doTime, textMessage, sendTime,
                0L);

        payload.setDuplicateCheckMode(1);

        return new DataSendMessage(topic, messageType, echo, payload);
    }

    /**
     * Marked as sent from the mobile device with duplicate check mode 0; doTime is passed through
     * unchanged.
     */
    public static DataSendMessage createEncodeMessage(String account,
                                                      String roomNumber,
                                                      long uniqueId,
                                                      long localSequenceId, String displayName, String avatar,
                                                      long hashId, String userId,
                                                      boolean isGroup,
                                                      int type, int messageType, String textMessage, long sendTime,
                                                      long doTime) {
        String topic = combineTopic(userId, isGroup);
        String echo = combineEcho(uniqueId, isGroup);

        SendDataMessagePayload payload = new SendDataMessagePayload(
                account, roomNumber, uniqueId, localSequenceId,
                messageType, type, displayName, avatar, hashId, FROM_MOBILE_DEVICE, userId, doTime, textMessage,
                sendTime, 0L);

        payload.setDuplicateCheckMode(0);

        return new DataSendMessage(topic, messageType, echo, payload);
    }

    /**
     * The constructor fills the sender code with 0, and setMsgFrom then replaces it with the
     * caller's value.
     */
    public static DataSendMessage createEditMessage(String account,
                                                    String roomNumber,
                                                    long uniqueId,
                                                    long localSequenceId, String displayName, String avatar,
                                                    long hashId, String userId,
                                                    boolean isGroup,
                                                    int from, String textMessage, long sendTime, long editGlobalId) {
        String topic = combineTopic(userId, isGroup);
        String echo = combineEcho(uniqueId, isGroup);

        // 71: edited message type
        SendDataMessagePayload payload = new SendDataMessagePayload(
                account, roomNumber, uniqueId, localSequenceId,
                71, 2, displayName, avatar, hashId, 0, userId, sendTime, textMessage, 0L, 0L);
        payload.setMsgFrom(from);
        payload.setEditGlobalId(editGlobalId);

        payload.setDuplicateCheckMode(2);

        return new DataSendMessage(topic, 71, echo, payload);
    }

    /**
     * With no unique id, combineEcho gets 0 and gives a time-based "k#" echo.
     */
    public static DataSendMessage createDeleteMessage(String account,
                                                      String roomNumber, String displayName,
                                                      String userId,
                                                      boolean isGroup,
                                                      String targetUserAccountId, long globalId) {
        String topic = combineTopic(userId, isGroup);
        String echo = combineEcho(0, isGroup);

        // 70: deleted message type
        SendDataMessagePayload payload = new SendDataMessagePayload(account, roomNumber, 70,
                displayName, FROM_MOBILE_DEVICE, userId, globalId, targetUserAccountId, 0L, 0L);
        payload.setDuplicateCheckMode(2);
        return new DataSendMessage(topic, 70, echo, payload);
    }

    /**
     * Topic comes from roomNumber. Payload fields map by position: account as user id, the stored
     * nickname for roomNumber as display name, displayName as key owner, globalId as send time,
     * and the account's stored UUID.
     */
    public static KeySendMessage createSaveKeyMessage(String roomNumber, long hashId, String displayName,
                                                      boolean isGroup, long globalId, String account) {
        String topic = combineTopic(roomNumber, isGroup);
        String echo = combineEcho(0, isGroup);
        // 90: key message type
        KeyMessagePayload payload = new KeyMessagePayload(account, PreferenceUtil.getInstance().getNickName(roomNumber),
                90, hashId, FROM_MOBILE_DEVICE,
                displayName, globalId, PreferenceUtil.getInstance().getUUID(account));
        return new KeySendMessage(topic, 90, echo, payload);
    }

    private static String combineTopic(String userId, boolean isGroup) {
        if (isGroup) {
            return String.format("chatroom/%s/MessageBox", userId);
        } else {
            if (userId.startsWith("@")) {
                return String.format("bot/%s/MessageBox", userId);
            } else {
                return String.format("user/%s/MessageBox", userId);
            }
        }
    }

    /**
     * uniqueId 0 gives "k#" plus current milliseconds whatever isGroup is. Otherwise 7 gives "g#7"
     * for a group and "p#7" for a personal chat. Two calls in the same millisecond give the same
     * key echo.
     */
    private static String combineEcho(long uniqueId, boolean isGroup) {
        if (uniqueId == 0) {
            return TOPIC_PREFIX_KEY + System.currentTimeMillis();
        } else if (isGroup) {
            return TOPIC_PREFIX_GROUP + uniqueId;
        } else {
            return TOPIC_PREFIX_PERSONAL + uniqueId;
        }
    }

}
