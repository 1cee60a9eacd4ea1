/*
 * Defines topic strings as constants, grouped by the segment they start with: user/, chatroom/,
 * bot/ or sys/. Most are patterns with one %s slot that String.format fills with an id; for
 * example, String.format(TOPIC_MESSAGEBOX, "42") gives "user/42/MessageBox". The sys/ entries and
 * the bare names such as ChangePhoto have no slot.
 */
package com.cymevia.securecomm.mqtt;

public class Topics {
    /**
     * Has no slash and no %s, so String.format with an extra argument returns it unchanged because
     * unused arguments are ignored.
     */
    public static final String TOPIC_CHANGE_NICKMAE = "ChangeNickName";
    public static final String TOPIC_ANNOUNCE = "sys/Announce";
    public static final String TOPIC_PERSON_ANNOUNCE = "user/%s/Announce";
    public static final String TOPIC_MESSAGEBOX = "user/%s/MessageBox";
    public static final String TOPIC_GROUP_MESSAGEBOX = "chatroom/%s/MessageBox";
    public static final String TOPIC_ALIVE = "user/%s/Alive";
    public static final String TOPIC_USER_PROFILE = "user/%s/UserProfile";
    public static final String TOPIC_TYPING_MESSAGE = "user/%s/typingMessage";
    public static final String TOPIC_GROUP_TYPING_MESSAGE = "chatroom/%s/typingMessage";
    public static final String TOPIC_BOT_MessageBox = "bot/%s/MessageBox";
    public static final String TOPIC_BOT_PROFILE = "bot/%s/UserProfile";
    public static final String TOPIC_EXTEND_MESSAGE = "ExtendMessage";
    public static final String TOPIC_CALL_INVITE = "user/%s/CallInvite";
    public static final String TOPIC_SECRETBASE = "user/%s/SecretBase";
    public static final String TOPIC_SERVER_LOGOUT = "user/%s/ServerLogout";
    public static final String TOPIC_DATA_TRANSFER = "user/%s/DataTransfer";
    public static final String TOPIC_SYS_REMOTE_CONTROL = "sys/RemoteControl";
    public static final String TOPIC_REMOTE_CONTROL = "user/%s/RemoteControl";
    public static final String TOPIC_GROUP_TITLE = "chatroom/%s/Title";
    public static final String TOPIC_CHANGE_PHOTO = "ChangePhoto";
    public static final String TOPIC_GROUP_ANNOUNCE = "chatroom/%s/Announce";
    public static final String TOPIC_GROUP_MEMBERLIST = "chatroom/%s/Memberlist";
    public static final String TOPIC_QUICK_CHATLIST_REFRESH = "QuickChatListRefresh";
    public static final String TOPIC_SHOW_NEW = "ShowNew";

    /**
     * Same user/%s/ shape as TOPIC_ALIVE; only the last segment differs.
     */
    public static final String TOPIC_DESKTOP_ALIVE = "user/%s/DesktopAlive";
}
