/*
 * Contract for chat settings: getters for read receipts, custom font, auto-play, font size, delete
 * time and audio mode, plus update methods. Read-receipt update and sync report through listeners,
 * while the font, auto-play and audio-mode updates return nothing.
 */
package com.cymevia.securecomm.ui2.model;

public interface IChatSettingModel {
    boolean getNoReadReceipts();

    boolean getCustomFontSize();

    boolean getAutoPlay();

    String getCurrentFontSize();

    String getCurrentMsgDeleteTime();

    boolean getAudioMode();

    void doUpdateReadReceipts(UpdateReadReceiptsListener l, boolean isNoReadReceipts, String userId);

    void doSyncReadReceipts(GetReadReceiptsListener l, boolean noReadReceipts);

    void doUpdateCustomFontSize(boolean isCustomFontSize);

    void doUpdateAutoPlay(boolean isAutoPlay);

    void doUpdateAudioMode(boolean isAudioMode);

    public interface GetReadReceiptsListener {

        void onGetSuccess();

        void onGetFail();
    }


    public interface UpdateReadReceiptsListener {

        void onUpdateSuccess();

        void onUpdateFail();
    }
}
