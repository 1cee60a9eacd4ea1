/*
 * Loads chat settings and updates font size, auto play, read receipts and audio output, each by
 * one boolean.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IChatSettingPresenter {
    void load();
    void doUpdateCustomFontSize(boolean cellular);
    void doUpdateAutoPlay(boolean cellular);
    void doUpdateReadReceipts(boolean enable);
    void doUpdateAudioMode(boolean useEarphone);
}
