/*
 * Reads and writes account-wide chat settings, mostly through PreferenceUtil: read receipts, font
 * size, the default delete period, audio mode, autoplay and custom font size. Read receipts are
 * stored inverted as a "no read" flag, where 0 means receipts are on. doUpdateReadReceipts and
 * syncReadReceipts also reach single contacts and groups through the database. In those methods a
 * group is written as "chatroom#" followed by its numeric id.
 */
package com.cymevia.securecomm.ui2.model;

import android.content.Context;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.data.ReadedSetting;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import java.util.List;

public class ChatSettingModel implements IChatSettingModel {

    private Context context;
    private String account;

    public ChatSettingModel(Context context, String account) {
        this.context = context;
        this.account = account;
    }

    private boolean syncingRead = false;

    /**
     * Resets the stored settings first, then marks each listed member as no-read. Group entries
     * are marked by parsed id, and contacts by name with their GlobalData copy refreshed.
     */
    private void syncReadReceipts(List<ReadedSetting.MemberListBean> memberList) {
        //Reset user last noread settings
        SecureCommDBManager.getInstance(account).resetReadReceipts();

        for (ReadedSetting.MemberListBean memberListBean : memberList) {
            if (memberListBean.getMember().startsWith("chatroom#")) {
                // An id that is not a number is logged and skipped; the loop goes on with the next
                // member.
                try {
                    long id = Long.parseLong(memberListBean.getMember().replace("chatroom#", ""));
                    SecureCommDBManager.getInstance(account).updateGroupNoRead(id, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                SecureCommDBManager.getInstance(account).updateNoRead(memberListBean.getMember(), true);
                //Refresh contact in global data
                GlobalData.getInstance(account).refreshContact(memberListBean.getMember());
            }
        }
    }

    @Override
    public void doSyncReadReceipts(GetReadReceiptsListener getReadReceiptsListener, boolean enable) {

    }

    @Override
    public void doUpdateReadReceipts(UpdateReadReceiptsListener updateReadReceiptsListener, boolean enable, String id) {
        // The id "all" selects the account-wide setting; anything else is a group or a contact
        // name.
        boolean isGlobalSet = id.equals("all");

        if (isGlobalSet) { //sync global
            // Stored inverted: enabling receipts saves 0, disabling saves 1.
            PreferenceUtil.getInstance().setNoRead(account, enable ? 0 : 1);
        } else { //sync group / single
            if (id.startsWith("chatroom#")) {
                try {
                    // Example: "chatroom#42" gives group id 42.
                    Long chatroomId = Long.parseLong(id.replace("chatroom#", ""));
                    //Update local Group
                    SecureCommDBManager.getInstance(account).updateGroupNoRead(chatroomId, enable ? false : true);
                } catch (Exception e) {
                    // When parsing fails, the listener still gets onUpdateSuccess and nothing is
                    // stored.
                    if (updateReadReceiptsListener != null) updateReadReceiptsListener.onUpdateSuccess();
                    return;
                }
            } else {
                //Update local Single
                SecureCommDBManager.getInstance(account).updateNoRead(id, !enable);
                //Refresh global Single
                GlobalData.getInstance(account).refreshContact(id);
            }
        }

        if (updateReadReceiptsListener != null) updateReadReceiptsListener.onUpdateSuccess();
    }

    @Override
    public boolean getNoReadReceipts() {
        // True means receipts are off, since any nonzero flag is read as no-read.
        return PreferenceUtil.getInstance().getNoRead(account) == 0 ? false : true;
    }

    @Override
    public String getCurrentFontSize() {
        int fontSize = PreferenceUtil.getInstance().getFontSize();
        String fontSizeTxt = "";
        // Only codes 0, 1, 2, 4 and 8 have labels; any other value returns an empty string.
        if (fontSize == 0)
            fontSizeTxt = context.getString(R.string.font_medium);
        else if (fontSize == 1)
            fontSizeTxt = context.getString(R.string.font_large);
        else if (fontSize == 2)
            fontSizeTxt = context.getString(R.string.slightly_large);
        else if (fontSize == 4)
            fontSizeTxt = context.getString(R.string.font_extra_large);
        else if (fontSize == 8)
            fontSizeTxt = context.getString(R.string.the_largest);
        return fontSizeTxt;
    }

    @Override
    public String getCurrentMsgDeleteTime() {
        // Uses the same minute, hour and day thresholds as the other delete-period labels.
        // 1261440000000L is shown as no delete, and 90 min (5400000 ms) gives "1 hour" because the
        // division truncates.
        long time = PreferenceUtil.getInstance().getMsgDeleteMillisecond(account);

        String name = "";
        if (time < 60L * 60L * 1000L) {
            time = time / (60L * 1000L);
            name = time + " " + context.getString(R.string.min);
        } else if (time < 24L * 60L * 60L * 1000L) {
            time = time / (60L * 60L * 1000L);
            name = time + " " + context.getString(R.string.hour);
        } else if (time == 1261440000000L) {
            name = context.getString(R.string.no_delete);
        } else {
            time = time / (24L * 60L * 60L * 1000L);
            name = time + " " + context.getString(R.string.day);
        }

        if (time > 1L) {
            if (time != 1261440000000L)
                name += context.getString(R.string.plural);
        }

        return name;
    }

    @Override
    public void doUpdateAudioMode(boolean isEnable) {
        PreferenceUtil.getInstance().setAudioMode(isEnable);
    }

    @Override
    public boolean getAudioMode() {
        return PreferenceUtil.getInstance().getAudioMode();
    }

    @Override
    public void doUpdateAutoPlay(boolean isEnable) {
        PreferenceUtil.getInstance().setAutoPlay(isEnable);
    }

    @Override
    public void doUpdateCustomFontSize(boolean isEnable) {
        PreferenceUtil.getInstance().setEnableCustomFontSize(isEnable);
    }

    @Override
    public boolean getAutoPlay() {
        return PreferenceUtil.getInstance().getAutoPlay();
    }

    @Override
    public boolean getCustomFontSize() {
        return PreferenceUtil.getInstance().getEnableCustomFontSize();
    }
}
