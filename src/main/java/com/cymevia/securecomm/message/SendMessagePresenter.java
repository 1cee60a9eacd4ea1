/*
 * Declares the send operations for one-to-one chats, matching the group presenter but targeting a
 * Contact and quoting a ChatMessage. Besides text, contact cards, files, audio, video, stickers,
 * images, GIFs, scheduled sends and custom topics, it adds checkContactKey and sendAskKeyMessage,
 * which take key details instead of message content.
 */
package com.cymevia.securecomm.message;

import com.giphy.sdk.core.models.Media;
import com.google.android.gms.maps.model.LatLng;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.StickerBean;

import java.io.File;

public interface SendMessagePresenter {

    void sendTextMessage(Contact contact, String message, ChatMessage quotedCm, String id, float fontSize, LatLng location);

    void sendContactInfoMessage(Contact contact, String contactMsg);

    void sendFileMessage(Contact contact, File file);

    void uploadFile(Contact contact, File file, String fileOribalName, long duration);

    void sendMessage(Contact contact, String message, ChatMessage quotedCm, String id, int messageType);

    void checkContactKey(Contact contact);

    /**
     * receiver and sender are plain strings and hashId is a long, the same types as the userId,
     * receiver and hashId fields of SendDataMessagePayload.
     */
    void sendAskKeyMessage(String receiver, String sender, long hashId, int type);

    void sendAudioMessage(Contact contact, File audio, long duration);

    void sendVideoMessage(Contact contact, String videoFilePath, boolean sendByteStream);

    void sendStickerMessage(Contact contact, StickerBean stickerBean, ChatMessage quotedChatMessage);

    void sendImageMessage(Contact contact, File[] imageUri, int maxSize, int loadingImageType, String filePath);

    void sendGifMessage(Contact contact, Media media);

    void sendScheduleMessage(Contact contact, String messageText, long sendTime);

    void deleteScheduleMessage(String messageId);

    void sendScheduleAudio(Contact contact, File audio, long duration, long sendTime);

    void sendScheduleImage(Contact contact, File[] imageUri, int maxSize, int loadingImageType, String filePath, long sendTime);

    void sendCustomMessage(Contact contact, String topic, int type);

    void sendAudioMessageExtra(Contact contact, File audio, long duration, String extra);

    void sendMessageById(Contact contact, long sendMessageId, int passCode);

}
