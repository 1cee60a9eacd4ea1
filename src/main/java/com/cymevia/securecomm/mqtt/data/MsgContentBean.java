package com.cymevia.securecomm.mqtt.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;

import org.json.JSONObject;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parsed view of one message body (the msg column of a chat, group, broadcast or safebox row).
 * The body is the JSON the MqttMessageUtil builders and the composing screens write; its keys are
 * read back here. A body that is not a JSON object (old plain text) is not valid: getMsg() then
 * gives the raw text and getContent() gives "".
 * <p>
 * The setters change the parsed JSON, so getOriContent() returns the body with the new values,
 * ready to be stored again.
 */
public class MsgContentBean {

    private static final String TAG = MsgContentBean.class.getSimpleName();

    /**
     * Keys holding paths on this device. They are kept in the stored body but left out of
     * getContent(), which is what goes to the other side.
     */
    private static final String[] LOCAL_PATH_KEYS = {"thumb_path", "image_path", "video_path", "file_path", "voice_path", "gif_path", "ori_path"};

    private final String msgJson;
    private int msgType;
    /**
     * 1 for a safebox body, 0 (the default) for a chat body. Chat bodies only report a local path
     * while its file is on disk, so an empty path means "not downloaded"; safebox bodies report
     * the stored path as is.
     */
    private final int source;
    private JsonObject jsonObject;
    private boolean isValid;

    public MsgContentBean(String msgJson, int msgType) {
        this(msgJson, msgType, 0);
    }

    public MsgContentBean(String msgJson, int msgType, int source) {
        this.msgJson = msgJson == null ? "" : msgJson;
        this.msgType = msgType;
        this.source = source;
        this.jsonObject = new JsonObject();
        this.isValid = false;
        try {
            JsonReader reader = new JsonReader(new StringReader(this.msgJson));
            reader.setLenient(true);
            JsonElement element = new JsonParser().parse(reader);
            if (element != null && element.isJsonObject()) {
                jsonObject = element.getAsJsonObject();
                isValid = true;
            }
        } catch (Exception ignored) {
            // not JSON: kept as plain text
        }
    }

    public boolean IsValid() {
        return isValid;
    }

    public boolean isValid() {
        return isValid;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /**
     * The text of the message: "msg" of a JSON body, the raw text of a plain body.
     */
    public String getMsg() {
        if (!isValid) {
            return msgJson;
        }
        return getString(jsonObject, "msg");
    }

    /**
     * The body as sent to the other side: the JSON without this device's local paths. "" when the
     * body is not JSON.
     */
    public String getContent() {
        if (!isValid) {
            return "";
        }
        JsonObject content = jsonObject.deepCopy();
        for (String key : LOCAL_PATH_KEYS) {
            content.remove(key);
        }
        return content.toString();
    }

    /**
     * The content to store for a received text-type message (text, location, sticker, post and
     * kanban share types).
     */
    public String getTransferedContent(SecureCommApplication application, long globalId, String account) {
        return getContent();
    }

    /**
     * The full body with the setters applied; the unchanged text when the body is not JSON.
     */
    public String getOriContent() {
        if (!isValid) {
            return msgJson;
        }
        return jsonObject.toString();
    }

    /**
     * The body built from the parsed JSON and the setters, even when the original text was not
     * JSON.
     */
    public String getOriContentForce() {
        return jsonObject.toString();
    }

    /* forward and quote */

    public String getForwardFrom() {
        return getString(jsonObject, "forward_from");
    }

    public boolean isQuoteMsg() {
        return getObject(jsonObject, "quote") != null;
    }

    public long getQuoteGlobalId() {
        return getLong(getObject(jsonObject, "quote"), "global_id");
    }

    public String getQuoteContent() {
        return getString(getObject(jsonObject, "quote"), "content");
    }

    public String getQuoteDisplayName() {
        return getString(getObject(jsonObject, "quote"), "display_name");
    }

    /* text style and extras */

    public String getParseMode() {
        return getString(jsonObject, "parse_mode");
    }

    public float getCustomFontSize() {
        try {
            JsonElement element = jsonObject.get("CUSTOM_STYLE_FONTSIZE");
            if (element != null && !element.isJsonNull()) {
                return element.getAsFloat();
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    public LatLng getLocationInfo() {
        JsonObject location = getObject(jsonObject, "location_info");
        if (location == null || !location.has("latitude") || !location.has("longitude")) {
            return null;
        }
        try {
            return new LatLng(location.get("latitude").getAsDouble(), location.get("longitude").getAsDouble());
        } catch (Exception e) {
            return null;
        }
    }

    public int getConferenceCall() {
        return (int) getLong(jsonObject, "conference_call_attendance");
    }

    public boolean isFullDisplayImage() {
        return getLong(jsonObject, "image_full_display") == 1;
    }

    public JSONObject getTapAction() {
        JsonObject tapAction = getObject(jsonObject, "tap_action");
        if (tapAction == null) {
            return null;
        }
        try {
            return new JSONObject(tapAction.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /* image */

    public String getImage_key() {
        return getString(jsonObject, "image_key");
    }

    public void setImage_key(String imageKey) {
        jsonObject.addProperty("image_key", imageKey);
    }

    public String getImage_path() {
        return getLocalPath("image_path");
    }

    public void setImage_path(String imagePath) {
        jsonObject.addProperty("image_path", imagePath);
    }

    public String getThumb_key() {
        return getString(jsonObject, "thumb_key");
    }

    public void setThumb_key(String thumbKey) {
        jsonObject.addProperty("thumb_key", thumbKey);
    }

    public String getThumb_path() {
        return getLocalPath("thumb_path");
    }

    public void setThumb_path(String thumbPath) {
        jsonObject.addProperty("thumb_path", thumbPath);
    }

    public String getOriginal_image_url() {
        return getString(jsonObject, "original_image_url");
    }

    public String getGif_key() {
        return getString(jsonObject, "gif_key");
    }

    public String getGif_path() {
        return getLocalPath("gif_path");
    }

    public void setGif_path(String gifPath) {
        jsonObject.addProperty("gif_path", gifPath);
    }

    public String getZip_password() {
        return getString(jsonObject, "zip_password");
    }

    /* video */

    public String getVideo_key() {
        return getString(jsonObject, "video_key");
    }

    public void setVideo_key(String videoKey) {
        jsonObject.addProperty("video_key", videoKey);
    }

    public String getVideo_path() {
        return getLocalPath("video_path");
    }

    public void setVideo_path(String videoPath) {
        jsonObject.addProperty("video_path", videoPath);
    }

    public long getVideo_duration() {
        return getLong(jsonObject, "video_duration");
    }

    /* voice */

    public String getVoice_key() {
        return getString(jsonObject, "voice_key");
    }

    public void setVoice_key(String voiceKey) {
        jsonObject.addProperty("voice_key", voiceKey);
    }

    public String getVoice_path() {
        return getLocalPath("voice_path");
    }

    public void setVoice_path(String voicePath) {
        jsonObject.addProperty("voice_path", voicePath);
    }

    public long getVoice_duration() {
        return getLong(jsonObject, "voice_duration");
    }

    /* file */

    public String getFile_key() {
        return getString(jsonObject, "file_key");
    }

    public void setFile_key(String fileKey) {
        jsonObject.addProperty("file_key", fileKey);
    }

    public String getFile_path() {
        return getLocalPath("file_path");
    }

    public void setFile_path(String filePath) {
        jsonObject.addProperty("file_path", filePath);
    }

    public String getFile_name() {
        return getString(jsonObject, "file_name");
    }

    public void setFile_name(String fileName) {
        jsonObject.addProperty("file_name", fileName);
    }

    public long getFile_size() {
        return getLong(jsonObject, "file_size");
    }

    public void setFile_size(long fileSize) {
        jsonObject.addProperty("file_size", fileSize);
    }

    /* sticker */

    public int getProductId() {
        return (int) getLong(jsonObject, "productId");
    }

    public String getStickerId() {
        return getString(jsonObject, "stickerId");
    }

    /* shared contact (type 34) */

    public String getContactInfoName() {
        return getString(jsonObject, "user_name");
    }

    /**
     * Name shown for the shared contact: the main account's stored contact, else the account
     * name itself.
     */
    public String getContactDisplayName() {
        Contact contact = getSharedContact();
        if (contact != null) {
            return contact.getNameForDisplay();
        }
        return getContactInfoName();
    }

    public String getContactPhotoKey() {
        Contact contact = getSharedContact();
        if (contact != null && contact.getPhotoKey() != null) {
            return contact.getPhotoKey();
        }
        return "";
    }

    private Contact getSharedContact() {
        String accountName = getContactInfoName();
        if (accountName.isEmpty()) {
            return null;
        }
        try {
            return GlobalData.getInstance(PreferenceUtil.getInstance().getMainAccount()).getContact(accountName);
        } catch (Exception e) {
            return null;
        }
    }

    /* post (note) messages: 700 new post, 701 shared post, 702 comment */

    public long getNoteId() {
        return getLong(jsonObject, "note_id");
    }

    public String getNoteMsg() {
        return getString(jsonObject, "msg");
    }

    public String getNoteCreatorName() {
        return getString(jsonObject, "creator_name");
    }

    public String getCreatorDisplayName() {
        return getString(jsonObject, "creator_display_name");
    }

    public String getNoteCommentMsg() {
        return getString(jsonObject, "comment_msg");
    }

    public int getNoteLikeCount() {
        return (int) getLong(jsonObject, "like_count");
    }

    public int getNoteFileCount() {
        return (int) getLong(jsonObject, "file_count");
    }

    public boolean isNoteHaveImage() {
        return getObject(jsonObject, "img") != null;
    }

    public String getNoteImageName() {
        return getString(getObject(jsonObject, "img"), "file_name");
    }

    public String getNoteImageObjectId() {
        return getString(getObject(jsonObject, "img"), "object_id");
    }

    public long getNoteImageCreatorId() {
        return getLong(getObject(jsonObject, "img"), "creator_id");
    }

    public long getNoteImageSize() {
        return getLong(getObject(jsonObject, "img"), "size");
    }

    public String getNoteImageZipPassword() {
        return getString(getObject(jsonObject, "img"), "zip_password");
    }

    public boolean isNoteHaveFile() {
        return getObject(jsonObject, "file") != null;
    }

    public String getNoteFileName() {
        return getString(getObject(jsonObject, "file"), "file_name");
    }

    /* kanban messages (900-906) */

    public long getKanbanId() {
        return getLong(jsonObject, "kanbanId");
    }

    public String getKanbanTitle() {
        return getString(jsonObject, "kanbanTitle");
    }

    public String getRoomId() {
        return getString(jsonObject, "roomId");
    }

    public long getCardId() {
        return getLong(jsonObject, "cardId");
    }

    public String getCardTitle() {
        return getString(jsonObject, "cardTitle");
    }

    public String getBoardTitle() {
        return getString(jsonObject, "boardTitle");
    }

    public String getNewBoardTitle() {
        return getString(jsonObject, "newBoardTitle");
    }

    public long getKanbanCardCreateTime() {
        return getLong(jsonObject, "createTime");
    }

    public long getKanbanCardModifyTime() {
        return getLong(jsonObject, "modifyTime");
    }

    public String getKanbanCommentMsg() {
        return getString(jsonObject, "commentMsg");
    }

    public List<BoardCardItem.DelegateBean> getDelegateBeans() {
        List<BoardCardItem.DelegateBean> delegateBeans = new ArrayList<>();
        try {
            JsonElement element = jsonObject.get("delegates");
            if (element != null && element.isJsonArray()) {
                JsonArray delegates = element.getAsJsonArray();
                for (int i = 0; i < delegates.size(); i++) {
                    delegateBeans.add(new BoardCardItem.DelegateBean(new JSONObject(delegates.get(i).toString())));
                }
            }
        } catch (Exception ignored) {
        }
        return delegateBeans;
    }

    /* helpers */

    /**
     * A path from the body. For a chat body the path is only reported while its file exists.
     */
    private String getLocalPath(String key) {
        String path = getString(jsonObject, key);
        if (source == 1 || path.isEmpty()) {
            return path;
        }
        return new File(path).exists() ? path : "";
    }

    private static JsonObject getObject(JsonObject object, String key) {
        if (object == null) {
            return null;
        }
        JsonElement element = object.get(key);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        return null;
    }

    /**
     * "" for an absent key or JSON null.
     */
    private static String getString(JsonObject object, String key) {
        if (object == null) {
            return "";
        }
        try {
            JsonElement element = object.get(key);
            if (element == null || element.isJsonNull()) {
                return "";
            }
            return element.isJsonPrimitive() ? element.getAsString() : element.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 0 for an absent key, JSON null or a value that is not a number.
     */
    private static long getLong(JsonObject object, String key) {
        if (object == null) {
            return 0;
        }
        try {
            JsonElement element = object.get(key);
            if (element == null || element.isJsonNull()) {
                return 0;
            }
            return element.getAsLong();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "MsgContentBean{" +
                "msgType=" + msgType +
                ", isValid=" + isValid +
                ", content=" + getOriContent() +
                '}';
    }
}
