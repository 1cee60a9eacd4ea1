/*
 * Settings view that receives current values: font size text and custom toggle, delete time, read
 * switch, autoplay and speaker mode.
 */
package com.cymevia.securecomm.ui2.view;

public interface IChatSettingView extends IBaseView {

    void setCurrentFontSize(String font_size);

    void setCustomFontSize(boolean isEnable);

    void setCurrentMsgDeleteTime(String deleteTime);

    void setReadSwitchOn(boolean isOn);

    void setAutoPlay(boolean isAutoPlay);

    void setAudioMode(boolean isSpeaker);
}
