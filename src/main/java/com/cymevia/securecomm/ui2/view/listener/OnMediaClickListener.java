/*
 * Callbacks an implementer receives for taps on message media, maps, replies, unsend, URL previews
 * and contact names, and for check-box changes; tapped items arrive as untyped Object.
 */
package com.cymevia.securecomm.ui2.view.listener;

public interface OnMediaClickListener {
    void onMediaClick(Object object, boolean isReceiver);
    void onMediaDoubleClick(Object object);
    void onMapClick(Object object);
    void onReplyClick(String replyMessageId, String replyMessageText, String replyMessageSender);
    void onUnsendClick(Object object);
    void onDeleteCheckBox();
    void onGoToCheckClick();
    void onForwardCheckBox();
    void onCheckChange(int id);

    void onUrlPreviewClick(String previewUrl);
    void onContactNameClick(String phoneNumber);
}
