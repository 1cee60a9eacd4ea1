/*
 * Maps MQTT topic strings to a TopicType through an ordered chain of suffix, prefix and
 * exact-match checks. It also builds the JSON payload strings used for chat content, including
 * text with quotes, images, video, voice, files, stickers, feedback, contact cards, edits and
 * delete lists. Every method is static and keeps no state. Most builders use Gson's JsonObject;
 * the full-screen image builder uses org.json so it can nest a JSONObject. Two integer switches
 * translate between MQTT control types and database message types. Only createContactInfoMessage
 * reads outside data, through the database manager of the main account.
 */
package com.cymevia.securecomm.mqtt;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class MqttMessageUtil {
    /**
     * UnKnown is what handleTopic returns when no rule matches or when a matched suffix has an
     * unexpected prefix.
     */
    public enum TopicType {
        ServerLogout,
        UserAlive,
        DesktopAlive,
        UserProfile,
        SysAnnounce,
        MessageBox,
        SecretBase,
        SecureMessageBox,
        PersonalAnnounce,
        GroupTitle,
        GroupMemberList,
        GroupMessageBox,
        AnonymousMessageBox,
        GroupAnnounce,
        DataTransfer,
        RemoteControl,
        SysRemoteControl,
        UnKnown,
        CallInvite,
        ShowNew,
        FeedbackMessage,
        ChangeNickName,
        ChangePhoto,
        TypingMessage,
        GroupTypingMessage,
        QRCodeToken,
        UpdateChatroomData,
        RefreshMessageContent,
        ExtendMessage,
        Announcement,
        QuickChatListRefresh
    }

    /**
     * Non-final fields that handleTopic uses as match text, so assigning a new value changes which
     * topics are recognised.
     */
    public static String RefreshMessageContent = "RefreshMessageContent";
    public static String UpdateChatroomData = "UpdateChatroomData";

    /**
     * Checks run top to bottom and the first match wins; all matching is case-sensitive, and a
     * null topic throws. Example: "sys/RemoteControl" reaches the exact check before the
     * "/RemoteControl" suffix check and gives SysRemoteControl, while "user/7/RemoteControl" gives
     * RemoteControl.
     */
    public static TopicType handleTopic(String topic) {
        if (topic.endsWith("/ServerLogout")) return TopicType.ServerLogout;
        if (topic.endsWith("/Alive")) return TopicType.UserAlive;
        if (topic.endsWith("/DesktopAlive")) return TopicType.DesktopAlive;
        if (topic.endsWith("/UserProfile")) return TopicType.UserProfile;
        // The prefix picks the scope. For example, "chatroom/42/Announce" gives GroupAnnounce. Any
        // other prefix returns UnKnown at once instead of falling through to later rules.
        if (topic.endsWith("/Announce"))
        {
            if (topic.startsWith("sys/"))
                return TopicType.SysAnnounce;
            else if (topic.startsWith("user/"))
                return TopicType.PersonalAnnounce;
            else if (topic.startsWith("chatroom/"))
                return TopicType.GroupAnnounce;
            else
                return TopicType.UnKnown;
        }
        if (topic.endsWith("/SecureMessageBox")) return TopicType.SecureMessageBox;
        // "user/" and "bot/" topics both become MessageBox. An unmatched prefix returns UnKnown
        // without trying later rules.
        if (topic.endsWith("/MessageBox"))
        {
            if (topic.startsWith("user/") || topic.startsWith("bot/"))
                return TopicType.MessageBox;
            else if (topic.startsWith("chatroom/"))
                return TopicType.GroupMessageBox;
            else if (topic.startsWith("anonymous/"))
                return TopicType.AnonymousMessageBox;
            else
                return TopicType.UnKnown;
        }
        if (topic.endsWith("/SecretBase")) return TopicType.SecretBase;
        // Any topic ending in "/Broadcast" is treated as a one-to-one MessageBox, whatever its
        // prefix.
        if (topic.endsWith("/Broadcast")) return TopicType.MessageBox;
        // No slash is required here, so any topic whose text ends in "Announcement" matches.
        // "/Announce" topics were already handled above.
        if (topic.endsWith("Announcement")) return TopicType.Announcement;

        if (topic.endsWith("/Title")) return TopicType.GroupTitle;
        if (topic.endsWith("/Memberlist")) return TopicType.GroupMemberList;
        if (topic.endsWith("/DataTransfer")) return TopicType.DataTransfer;
        // This exact match has to come before the suffix check on the next line, which
        // "sys/RemoteControl" also satisfies.
        if (topic.equals("sys/RemoteControl")) return TopicType.SysRemoteControl;
        if (topic.endsWith("/RemoteControl")) return TopicType.RemoteControl;
        if (topic.endsWith("/CallInvite")) return TopicType.CallInvite;
        // These four rules need the whole topic to equal the word, with no prefix or suffix.
        if (topic.equals("ShowNew")) return  TopicType.ShowNew;
        if (topic.equals("FeedbackMessage")) return TopicType.FeedbackMessage;
        if (topic.equals("ChangeNickName")) return TopicType.ChangeNickName;
        if (topic.equals("ChangePhoto")) return TopicType.ChangePhoto;
        // The suffix uses a lowercase "t". "user/" gives TypingMessage, "chatroom/" gives
        // GroupTypingMessage, and anything else gives UnKnown.
        if (topic.endsWith("/typingMessage"))
        {
            if (topic.startsWith("user/"))
                return TopicType.TypingMessage;
            else if (topic.startsWith("chatroom/"))
                return TopicType.GroupTypingMessage;
            else
                return TopicType.UnKnown;
        }
        if (topic.startsWith("QRCodeToken/")) return TopicType.QRCodeToken;
        // Built from the field, so a topic must end in "/UpdateChatroomData" to match.
        if (topic.endsWith("/" + UpdateChatroomData)) return TopicType.UpdateChatroomData;
        // Prefix match, so "RefreshMessageContent" followed by any text is accepted.
        if (topic.startsWith(RefreshMessageContent)) return TopicType.RefreshMessageContent;
        if (topic.equals("ExtendMessage")) return TopicType.ExtendMessage;
        if (topic.equals("QuickChatListRefresh")) return TopicType.QuickChatListRefresh;
        return TopicType.UnKnown;
    }

    public static String createJsonMessage(String msg) {
        // With both quote arguments null, the result holds only the "msg" key.
        return createJsonMessage(msg, null, null);
    }

    public static String createJsonMessage(String msg, String quoteDisplayName, String quoteContent) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("msg", msg);
        // The quote is added when both values are non-null, even if they are empty strings; the
        // seven-argument overload also rejects empty strings. The display name fills both
        // "account_name" and "display_name".
        if (quoteDisplayName != null && quoteContent != null) {
            JsonObject jsonQuote = new JsonObject();
            jsonQuote.addProperty("account_name", quoteDisplayName);
            jsonQuote.addProperty("display_name", quoteDisplayName);
            jsonQuote.addProperty("content", quoteContent);
            jsonObject.add("quote", jsonQuote);
        }
        return jsonObject.toString();
    }

    /**
     * The optional parts are added independently. A quote is added only when both quote strings
     * are non-empty, and "global_id" is added only when it is above zero. Example: quoteFontSize
     * 18 with a null location yields msg, parse_mode "CUSTOM_STYLE" and CUSTOM_STYLE_FONTSIZE
     * 18.0, with no "location_info".
     */
    public static String createJsonMessage(String msg, String quoteDisplayName, String quoteContent, long quoteGlobalId, float quoteFontSize, String postbackImageData, LatLng location) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("msg", msg);
        if (quoteDisplayName != null && quoteDisplayName.length() > 0 &&
                quoteContent != null && quoteContent.length() > 0 ) {
            JsonObject jsonQuote = new JsonObject();
            jsonQuote.addProperty("account_name", quoteDisplayName);
            jsonQuote.addProperty("display_name", quoteDisplayName);
            jsonQuote.addProperty("content", quoteContent);
            if (quoteGlobalId > 0) {
                jsonQuote.addProperty("global_id", quoteGlobalId);
            }
            jsonObject.add("quote", jsonQuote);
        }
        // -1 is the sentinel for no custom style and is compared exactly; every other value,
        // including 0, turns the style on.
        if (quoteFontSize != -1) {
            jsonObject.addProperty("parse_mode", "CUSTOM_STYLE");
            jsonObject.addProperty("CUSTOM_STYLE_FONTSIZE", quoteFontSize);
        }

        if (postbackImageData != null && postbackImageData.length() > 0) {
            JsonObject jsonPostback = new JsonObject();
            jsonPostback.addProperty("data", postbackImageData);
            jsonObject.add("postback", jsonPostback);
        }
        // The coordinates are copied from the LatLng fields into a nested "location_info" object.
        if (location != null) {
            JsonObject jsonQuote = new JsonObject();
            jsonQuote.addProperty("latitude", location.latitude);
            jsonQuote.addProperty("longitude", location.longitude);
            jsonObject.add("location_info", jsonQuote);
        }
        return jsonObject.toString();
    }

    public static String createGroupCallJson(int numberOfPeople) {
        JsonObject jsonObject = new JsonObject();
        // Produces a single-key object, for example {"conference_call_attendance":3} for 3.
        jsonObject.addProperty("conference_call_attendance", numberOfPeople);
        return jsonObject.toString();
    }

    // Add postback property to message
    public static String createPostbackJsonMessage(String msg, String postbackImageData) {
        // "postback" is nested only when the data is non-null and non-empty, so an empty string
        // yields just {"msg":...}.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("msg", msg);
        if (postbackImageData != null && !postbackImageData.isEmpty()) {
            JsonObject jsonPostback = new JsonObject();
            jsonPostback.addProperty("data", postbackImageData);
            jsonObject.add("postback", jsonPostback);
        }
        return jsonObject.toString();
    }

    public static String createLocalAnnounceImageMessage(String imageKey, String imagePath, int expired) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("image_key", imageKey);
        jsonObject.addProperty("image_path", imagePath);
        // "expired" is written as given; here it is not forced to 0 as it is in the forward
        // variants.
        jsonObject.addProperty("expired", expired);
        return jsonObject.toString();
    }

    public static String createLocalAnnounceFileMessage(String fileKey, String fileName, long fileSize, String filePath) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("file_name", fileName);
        jsonObject.addProperty("file_key", fileKey);
        jsonObject.addProperty("file_size", fileSize);
        jsonObject.addProperty("file_path", filePath);
        return jsonObject.toString();
    }

    /**
     * Same keys as createLocalVoiceMessage, plus an optional "msg" when the text is non-null.
     */
    public static String createLocalVoiceMsg(String voiceKey, String voicePath, long voiceDuration, String zipPW, String txt) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("voice_key", voiceKey);
        jsonObject.addProperty("voice_path", voicePath);
        jsonObject.addProperty("voice_duration", voiceDuration);
        if (zipPW != null) {
            jsonObject.addProperty("zip_password", zipPW);
        }
        if (txt != null) {
            jsonObject.addProperty("msg", txt);
        }
        return jsonObject.toString();
    }

    public static String createLocalVoiceMessage(String voiceKey, String voicePath, long voiceDuration, String zipPW) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("voice_key", voiceKey);
        jsonObject.addProperty("voice_path", voicePath);
        jsonObject.addProperty("voice_duration", voiceDuration);
        // "zip_password" is present only when one is supplied, so readers must treat the key as
        // optional.
        if (zipPW != null) {
            jsonObject.addProperty("zip_password", zipPW);
        }
        return jsonObject.toString();
    }

    public static String createLocalVoiceMessage(String voiceKey, String voicePath, long voiceDuration, String zipPW, String forwardFrom) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("voice_key", voiceKey);
        jsonObject.addProperty("voice_path", voicePath);
        jsonObject.addProperty("voice_duration", voiceDuration);
        if (zipPW != null) {
            jsonObject.addProperty("zip_password", zipPW);
        }
        // Unlike "zip_password", "forward_from" is added without a null check.
        jsonObject.addProperty("forward_from", forwardFrom);
        return jsonObject.toString();
    }

    /**
     * Uses org.json so that tapAction can be nested as a JSONObject. Its put calls declare
     * JSONException, which is why the body is wrapped. If a put fails, the keys after it are
     * skipped and whatever was added so far is returned. "expired" is fixed at 0 and
     * "image_full_display" at 1.
     */
    public static String createLocalFullScreenImageMessage(String thumbKey, String thumbPath, String imageKey, String imagePath, String previewImageUrl, String originalImageUrl, String zipPW, String forwardFrom, String msg, JSONObject tapAction) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (thumbKey != null) jsonObject.put("thumb_key", thumbKey);
            if (thumbPath != null) jsonObject.put("thumb_path", thumbPath);
            if (imageKey != null) jsonObject.put("image_key", imageKey);
            if (imagePath != null) jsonObject.put("image_path", imagePath);
            if (previewImageUrl != null) jsonObject.put("preview_image_url", previewImageUrl);
            if (originalImageUrl != null) jsonObject.put("original_image_url", originalImageUrl);
            if (msg != null) jsonObject.put("msg", msg);
            if (zipPW != null) jsonObject.put("zip_password", zipPW);
            jsonObject.put("expired", 0);
            if (forwardFrom != null) {
                jsonObject.put("forward_from", forwardFrom);
            }
            jsonObject.put("image_full_display", 1);
            if (tapAction != null) {
                jsonObject.put("tap_action", tapAction);
            }
        }
        catch (Exception ignored) {

        }
        return jsonObject.toString();
    }

    /**
     * Every string key is optional and is left out when null. A width or height of 0 is also left
     * out. "expired" is always 0 here.
     */
    public static String createLocalImageMessage(String thumbKey, String thumbPath, String imageKey, String imagePath, String gifKey, String gifPath, String previewImageUrl, String originalImageUrl, String zipPW, String forwardFrom, String msg, int imageWidth, int imageHeight) {
        JsonObject jsonObject = new JsonObject();
        if (thumbKey != null) jsonObject.addProperty("thumb_key", thumbKey);
        if (thumbPath != null) jsonObject.addProperty("thumb_path", thumbPath);
        if (imageKey != null) jsonObject.addProperty("image_key", imageKey);
        if (imagePath != null) jsonObject.addProperty("image_path", imagePath);
        if (previewImageUrl != null) jsonObject.addProperty("preview_image_url", previewImageUrl);
        if (originalImageUrl != null) jsonObject.addProperty("original_image_url", originalImageUrl);
        if (msg != null) jsonObject.addProperty("msg", msg);
        if (imageWidth != 0) jsonObject.addProperty("image_width", imageWidth);
        if (imageHeight != 0) jsonObject.addProperty("image_height", imageHeight);
        if (zipPW != null) jsonObject.addProperty("zip_password", zipPW);
        jsonObject.addProperty("expired", 0);
        if (forwardFrom != null) {
            jsonObject.addProperty("forward_from", forwardFrom);
        }
        if (gifKey != null) {
            jsonObject.addProperty("gif_key", gifKey);
        }
        if (gifPath != null) {
            jsonObject.addProperty("gif_path", gifPath);
        }
        return jsonObject.toString();
    }

    /**
     * Thumbnail and image keys and paths are added even when null. GIF, password, text and
     * non-zero sizes are optional, and "expired" comes from the caller.
     */
    public static String createLocalImageMessage(String thumbKey, String thumbPath, String imageKey, String imagePath, String gifKey, String gifPath, String zipPW, int expired, String msg, int imageWidth, int imageHeight) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("thumb_key", thumbKey);
        jsonObject.addProperty("thumb_path", thumbPath);
        jsonObject.addProperty("image_key", imageKey);
        jsonObject.addProperty("image_path", imagePath);
        if (gifKey != null) {
            jsonObject.addProperty("gif_key", gifKey);
        }
        if (gifPath != null) {
            jsonObject.addProperty("gif_path", gifPath);
        }
        if (zipPW != null) {
            jsonObject.addProperty("zip_password", zipPW);
        }
        if (msg != null) {
            jsonObject.addProperty("msg", msg);
        }
        if (imageWidth != 0) {
            jsonObject.addProperty("image_width", imageWidth);
        }
        if (imageHeight != 0) {
            jsonObject.addProperty("image_height", imageHeight);
        }
        jsonObject.addProperty("expired", expired);
        return jsonObject.toString();
    }

    /**
     * Unlike the other image builders, only "zip_password" is conditional. Width, height, GIF
     * fields and text are added even when 0 or null.
     */
    public static String createLocalImageMessageWithSize(String thumbKey, String thumbPath, String imageKey, String imagePath, String gifKey, String gifPath, String zipPW, int expired, int imageWidth, int imageHeight, String txt) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("thumb_key", thumbKey);
        jsonObject.addProperty("thumb_path", thumbPath);
        jsonObject.addProperty("image_key", imageKey);
        jsonObject.addProperty("image_path", imagePath);
        jsonObject.addProperty("gif_key", gifKey);
        jsonObject.addProperty("gif_path", gifPath);
        jsonObject.addProperty("image_width", imageWidth);
        jsonObject.addProperty("image_height", imageHeight);
        jsonObject.addProperty("msg", txt);
        if (zipPW != null) {
            jsonObject.addProperty("zip_password", zipPW);
        }
        jsonObject.addProperty("expired", expired);
        return jsonObject.toString();
    }

    /**
     * Forward variant: the core thumbnail and image fields are unconditional, "expired" is fixed
     * at 0, and "forward_from" is added without a null check.
     */
    public static String createLocalImageMessage(String thumbKey, String thumbPath, String imageKey, String imagePath, String gifKey, String gifPath, String zipPW, String forwardFrom, String msg, int imageWidth, int imageHeight) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("thumb_key", thumbKey);
        jsonObject.addProperty("thumb_path", thumbPath);
        jsonObject.addProperty("image_key", imageKey);
        jsonObject.addProperty("image_path", imagePath);
        if (gifKey != null) {
            jsonObject.addProperty("gif_key", gifKey);
        }
        if (gifPath != null) {
            jsonObject.addProperty("gif_path", gifPath);
        }
        if (zipPW != null) {
            jsonObject.addProperty("zip_password", zipPW);
        }
        if (msg != null) {
            jsonObject.addProperty("msg", msg);
        }
        if (imageWidth != 0) {
            jsonObject.addProperty("image_width", imageWidth);
        }
        if (imageHeight != 0) {
            jsonObject.addProperty("image_height", imageHeight);
        }
        jsonObject.addProperty("expired", 0);
        jsonObject.addProperty("forward_from", forwardFrom);
        return jsonObject.toString();
    }

    /**
     * "expired" comes from the caller. Sizes and durations are stored as numbers without any range
     * check.
     */
    public static String createLocalVideoMessage(String thumbKey, String thumbPath, String videoKey, String videoPath, long videoSize, long videoDuration, String zipPW, int expired) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("thumb_key", thumbKey);
        jsonObject.addProperty("thumb_path", thumbPath);
        jsonObject.addProperty("video_key", videoKey);
        jsonObject.addProperty("video_path", videoPath);
        jsonObject.addProperty("video_size", videoSize);
        jsonObject.addProperty("video_duration", videoDuration);
        if (zipPW != null) {
            jsonObject.addProperty("zip_password", zipPW);
        }
        jsonObject.addProperty("expired", expired);
        return jsonObject.toString();
    }

    /**
     * Forward variant of the video payload: "expired" is fixed at 0 instead of taking a parameter.
     */
    public static String createLocalVideoMessage(String thumbKey, String thumbPath, String videoKey, String videoPath, long videoSize, long videoDuration, String zipPW, String forwardFrom) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("thumb_key", thumbKey);
        jsonObject.addProperty("thumb_path", thumbPath);
        jsonObject.addProperty("video_key", videoKey);
        jsonObject.addProperty("video_path", videoPath);
        jsonObject.addProperty("video_size", videoSize);
        jsonObject.addProperty("video_duration", videoDuration);
        if (zipPW != null) {
            jsonObject.addProperty("zip_password", zipPW);
        }
        jsonObject.addProperty("expired", 0);
        jsonObject.addProperty("forward_from", forwardFrom);
        return jsonObject.toString();
    }

    /**
     * "ori_path" and "file_path" are stored side by side, and only "zip_password" is optional.
     */
    public static String createLocalFileMessage(String oriPath, String fileKey, String filePath, long fileSize, String fileName, String zipPW, int expired) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("ori_path", oriPath);
        jsonObject.addProperty("file_key", fileKey);
        jsonObject.addProperty("file_path", filePath);
        jsonObject.addProperty("file_size", fileSize);
        jsonObject.addProperty("file_name", fileName);
        if (zipPW != null) {
            jsonObject.addProperty("zip_password", zipPW);
        }
        jsonObject.addProperty("expired", expired);
        return jsonObject.toString();
    }

    /**
     * Forward variant of the file payload, with "expired" fixed at 0.
     */
    public static String createLocalFileMessage(String oriPath, String fileKey, String filePath, long fileSize, String fileName, String zipPW, String forwardFrom) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("ori_path", oriPath);
        jsonObject.addProperty("file_key", fileKey);
        jsonObject.addProperty("file_path", filePath);
        jsonObject.addProperty("file_size", fileSize);
        jsonObject.addProperty("file_name", fileName);
        if (zipPW != null) {
            jsonObject.addProperty("zip_password", zipPW);
        }
        jsonObject.addProperty("expired", 0);
        jsonObject.addProperty("forward_from", forwardFrom);
        return jsonObject.toString();
    }
    public static String createLocalGifMessage(String gifKey) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("gif_key", gifKey);
        return jsonObject.toString();
    }
    /**
     * The quote follows the same rule as the seven-argument createJsonMessage: both strings must
     * be non-empty, and "global_id" is added only when positive.
     */
    public static String createLocalStickerMessage(int productId, String stickerId, String stickerName, String quoteDisplayName, String quoteContent, long quoteGlobalId) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("productId", productId);
        jsonObject.addProperty("stickerId", stickerId);
        jsonObject.addProperty("name", stickerName);
        if (quoteDisplayName != null && quoteDisplayName.length() > 0 &&
                quoteContent != null && quoteContent.length() > 0) {
            JsonObject jsonQuote = new JsonObject();
            jsonQuote.addProperty("account_name", quoteDisplayName);
            jsonQuote.addProperty("display_name", quoteDisplayName);
            jsonQuote.addProperty("content", quoteContent);
            if (quoteGlobalId > 0) {
                jsonQuote.addProperty("global_id", quoteGlobalId);
            }
            jsonObject.add("quote", jsonQuote);
        }
        return jsonObject.toString();
    }
    public static String createLocalFeedbackMessage(long feedbackGlobalId, int feedbackType, int feedbackValue, String feedbackComment) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("feedback_global_id", feedbackGlobalId);
        jsonObject.addProperty("feedback_type", feedbackType);
        jsonObject.addProperty("feedback_value", feedbackValue);
        // "feedback_comment" is added without a null check; the numeric fields are written as
        // given.
        jsonObject.addProperty("feedback_comment", feedbackComment);
        return jsonObject.toString();
    }
    public static String createContactInfoMessage(String username) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("user_name", username);
        // The display name is looked up through the database manager of the main account from
        // PreferenceUtil, so this builder depends on that account being set.
        jsonObject.addProperty("display_name", SecureCommDBManager.getInstance(PreferenceUtil.getInstance().getMainAccount()).getNameForDisplay(username));
        return jsonObject.toString();
    }
    /**
     * Keeps only messages whose owner equals username and returns an empty array for an empty
     * list. For each kept message the "id" depends on getFromDevice. Example: fromDevice 0 uses
     * getId, while fromDevice 1 uses getTrId and records 1 in "msg_from".
     */
    public static JsonArray getDeleteMessageJsonString(String username, ArrayList<ChatMessage> chatMessages) {
        JsonArray infoArray = new JsonArray();
        for(ChatMessage chatMessage : chatMessages) {
            if (chatMessage.getOwner().equals(username)) {
                JsonObject delMsgJsonObject = new JsonObject();
                delMsgJsonObject.addProperty("id", chatMessage.getFromDevice() == 0 ? chatMessage.getId() : chatMessage.getTrId());
                delMsgJsonObject.addProperty("time", chatMessage.getTime());
                delMsgJsonObject.addProperty("msg_from", chatMessage.getFromDevice());
                delMsgJsonObject.addProperty("global_id", chatMessage.getGlobalId());
                infoArray.add(delMsgJsonObject);
            }
        }
        return infoArray;
    }

    /**
     * Starts from the original payload, so keys such as quote or image fields are kept. Any parse
     * failure, for example null input or a JSON array where getAsJsonObject throws, falls back to
     * an empty object holding only the new fields.
     */
    public static String createEditMessage(String oriJsonString, String newText) {
        JsonObject messageJsonObject;
        try {
            JsonParser jsonParser = new JsonParser();
            messageJsonObject = jsonParser.parse(oriJsonString).getAsJsonObject();
        }
        catch(Exception e) {
            messageJsonObject = new JsonObject();
        }
        messageJsonObject.addProperty("msg", newText);
        // The "is_parsed" and "has_url" flags are reset to false, and "urlLinks" is dropped below,
        // so no link data belonging to the previous text remains in the payload.
        messageJsonObject.addProperty("is_parsed", false);
        messageJsonObject.addProperty("has_url", false);
        // remove url links
        if (messageJsonObject.has("urlLinks")) {
            messageJsonObject.remove("urlLinks");
        }
        return messageJsonObject.toString();
    }

    /**
     * Same filter and id rule as getDeleteMessageJsonString, applied to group messages.
     */
    public static JsonArray getDeleteGroupMessageJsonString(String username, ArrayList<GroupChatMessage> groupChatMessages) {
        JsonArray infoArray = new JsonArray();
        for(GroupChatMessage groupChatMessage : groupChatMessages) {
            if (groupChatMessage.getOwner().equals(username)) {
                JsonObject delMsgJsonObject = new JsonObject();
                delMsgJsonObject.addProperty("id", groupChatMessage.getFromDevice() == 0 ? groupChatMessage.getId() : groupChatMessage.getTrId());
                delMsgJsonObject.addProperty("time", groupChatMessage.getTime());
                delMsgJsonObject.addProperty("msg_from", groupChatMessage.getFromDevice());
                delMsgJsonObject.addProperty("global_id", groupChatMessage.getGlobalId());
                infoArray.add(delMsgJsonObject);
            }
        }
        return infoArray;
    }

    // Maps an MQTT control type to the database message type; unknown types pass through unchanged
    public static int getDbType(int controlType) {
        int type = controlType;
        // Example: 60, 71 and 600 all map to 0, 61 maps to 2, and 7 is returned as 7.
        switch (controlType) {
            case 0:
            case 60:
            case 71:
            case 600:
                type = 0;
                break;
            case 4:
            case 61:
                type = 2;
                break;
            case 5:
                type = 3;
                break;
        }

        return type;
    }

    // Maps a database message type to the MQTT control type; unknown types pass through unchanged
    public static int getMessageControlType(int messageType) {
        int type = messageType;
        // This is not a full inverse of getDbType. For example, getDbType(61) is 2, and mapping 2
        // back gives 4, not 61.
        switch (messageType) {
            case 2:
                type = 4;
                break;
            case 3:
                type = 5;
                break;
        }
        return type;
    }
}
