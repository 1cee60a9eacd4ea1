/*
 * Contract for sending broadcast messages. Each send or resend method takes the TagBean that
 * targets the broadcast, and there is one per content kind: text, file, image, GIF, sticker,
 * audio, video, contact info, edits and scheduled text. Callers register a
 * BroadcastMessageCallBack through which results are shown: toasts, save and refresh notices, and
 * upload progress.
 */
package com.cymevia.securecomm.message;

import com.giphy.sdk.core.models.Media;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.db.data.TagBean;

import java.io.File;

public interface SendBroadcastMessagePresenter {

    /**
     * Progress and removal calls identify a message by its local id.
     */
    interface BroadcastMessageCallBack {
        void showToast(String message);

        void showToast(int messageResourceId, int key);

        void saveMessageDone();

        void refreshRoomUI();

        void showBroadcastErrorToast(int status);

        void showErrorToast();

        void removeVideoProgress(long localId);

        /**
         * Progress values are plain ints; file uploads and videos report through separate methods.
         */
        void updateUploadFileTask(long localId, int progress);

        void updateVideoProgress(long localId, int progress);
    }

    void registerCallBack(BroadcastMessageCallBack callBack);

    /**
     * Sends an already stored message found by its local id and type.
     */
    void sendBroadcastMessage(TagBean tagBean, long localId, int type);

    void sendBroadcastTextMessage(TagBean tagBean, String input, BroadcastMessage broadcastMessage, float duration);
    void sendBroadcastFileMessage(TagBean tagBean, File file);
    void sendEditMessage(TagBean tagBean, BroadcastMessage editMessage);

    void sendBroadcastImageMessage(TagBean tagBean, File[] imageFiles, int position, int length, String midFileName);
    void sendBroadcastGifMessage(TagBean tagBean, Media media);
    void sendBroadcastStickerMessage(TagBean tagBean, StickerBean stickerBean);

    void sendBroadcastAudioMessage(TagBean tagBean, File audio, long time);
    void sendBroadcastAudioMessageExtra(TagBean tagBean, File audio, long time, String url);
    void resentBroadcastAudioMessage(TagBean tagBean, BroadcastMessage broadcastMessage);

    void sendBroadcastVideoMessage(TagBean tagBean, String videoPath);
    void resentBroadcastVideoMessage(TagBean tagBean, BroadcastMessage broadcastMessage);

    void sendBroadcastContactInfoMessage(TagBean tagBean, String userId);

    void resentBroadcastMessage(TagBean tagBean, BroadcastMessage broadcastMessage);
    void resentBroadcastImageMessage(TagBean tagBean, BroadcastMessage broadcastMessage);
    void resentBroadcastFileMessage(TagBean tagBean, BroadcastMessage broadcastMessage);

    /**
     * Returns a boxed Long rather than a primitive.
     */
    Long saveBroadcastMessage(long localId, String userId, int type, long doTime);

    void deleteScheduleMessage(String userId);

    //Schedule Message
    void sendScheduleMessage(TagBean tagBean, String input, long doTime);

}
