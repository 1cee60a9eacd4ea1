/*
 * Declares the send operations for group chats. Every method except deleteScheduleMessage, which
 * takes only a token, names its target GroupInfo, and all of them return void. The variants cover
 * text, stickers, contact cards, files, audio, video, images, GIFs, edits, scheduled sends, group
 * calls and custom topics.
 */
package com.cymevia.securecomm.message;

import com.giphy.sdk.core.models.Media;
import com.google.android.gms.maps.model.LatLng;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.StickerBean;

import java.io.File;

public interface SendGroupMessagePresenter {
    void sendTextMessage(GroupInfo group, String message, GroupChatMessage quotedGcm, float fontSize, LatLng position);

    void sendStickerMessage(GroupInfo group, StickerBean sticker, GroupChatMessage quotedGcm);

    void sendContactInfoMessage(GroupInfo group, String contactXml);

    void sendFileMessage(GroupInfo group, File file);

    void uploadFile(GroupInfo group, File file, String uuid, long duedate);

    void sendMessage(GroupInfo group, String message, GroupChatMessage quotedGcm, int date);

    void sendAudioMessage(GroupInfo group, File audio, long duration);

    void sendVideoMessage(GroupInfo group, String filePath, boolean isClouding);

    void sendImageMessage(GroupInfo group, File[] files, int fileType, int mediaType, String caption);

    void sendEditMessage(GroupInfo group, GroupChatMessage quotedGcm);

    void sendScheduleMessage(GroupInfo group, String message, long schedultTime);

    void deleteScheduleMessage(String token);

    void sendMessageById(GroupInfo group, long messageId, int editFlag);

    void sendGifMessage(GroupInfo group, Media media);

    void sendScheduleAudio(GroupInfo group, File audio, long duration, long scheduleTime);

    /**
     * Takes two time values, an int scheduleTime and a long schedultTime, while sendScheduleAudio
     * takes only the long one.
     */
    void sendScheduleImage(GroupInfo group, File[] imageUri, int scheduleTime, int mediaType, String path, long schedultTime);

    void sendGroupCallMessage(GroupInfo group, int callType);

    void sendCustomMessage(GroupInfo group, String topic, int type);

    void sendAudioMessageExtra(GroupInfo group, File audio, long duration, String extra);
}
