/*
 * Offers the read-to-delete (burn) periods and stores a chosen one for a contact or group.
 * loadData takes the current setting from a Contact or GroupInfo, or 0 otherwise, and passes it to
 * the listener with the period array and labels. doChangeBurnMsgSetting writes the database and
 * the in-memory object, and for a contact also refreshes the GlobalData copy.
 */
package com.cymevia.securecomm.ui2.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.data.GlobalData;

public class BurnMsgSettingModel implements IBurnMsgSettingModel {

    private Context context;
    private String account;

    public BurnMsgSettingModel(Context context, String account) {
        this.context = context;
        this.account = account;
    }

    @Override
    public void loadData(@NonNull LoadDataListener loadDataListener, Object obj) {
        // Stays 0, the "off" entry, for null or any other type.
        long defaultValue = 0;

        if (obj != null) {
            if (obj instanceof Contact) {
                defaultValue = ((Contact) obj).getRead_to_delete_setting();
            } else if (obj instanceof GroupInfo) {
                defaultValue = ((GroupInfo) obj).getRead_to_delete_setting();
            }
        }

        long[] defaultArray = getBurnTime();
        loadDataListener.onLoad(defaultArray, getBurnTimeName(defaultArray), defaultValue);
    }

    @Override
    public void doChangeBurnMsgSetting(SetDueDateListener setDueDateListener, Object obj, long newDueDate) {
        if (obj instanceof Contact) {
            SecureCommDBManager.getInstance(account).updateContactReadToDeleteMillescond(((Contact) obj).getId(), newDueDate);
            ((Contact) obj).setRead_to_delete_millisecond(newDueDate);
            GlobalData.getInstance(account).addContact(((Contact) obj));
        } else if (obj instanceof GroupInfo) {
            SecureCommDBManager.getInstance(account).updateGroupReadToDeleteMillescond(((GroupInfo) obj).getId(), newDueDate);
            ((GroupInfo) obj).setRead_to_delete_millisecond(newDueDate);
        }
        // The listener is called for any object, including null or another type, even though
        // nothing was stored for them.
        setDueDateListener.onSetDueDateSuccess(obj);
    }

    // 0 means burning is off
    private long[] getBurnTime() {
        // Choices: off; 5, 10 and 30 s; 1, 5, 10 and 30 min; 1, 6 and 24 h; 7, 15 and 30 days.
        long[] burnTime = new long[]{0L, 5L * 1000L, 10L * 1000L, 30L * 1000L, 1L * 60L * 1000L, 5L * 60L * 1000L, 10L * 60L * 1000L,
                30L * 60L * 1000L, 60L * 60L * 1000L, 6L * 60L * 60L * 1000L, 24L * 60L * 60L * 1000L, 7L * 24L * 60L * 60L * 1000L,
                15L * 24L * 60L * 60L * 1000L, 30 * 24L * 60L * 60L * 1000L};
        return burnTime;
    }

    /**
     * Adds a seconds step below one minute, then minutes, hours and days. Example: 5000 ms gives
     * "5 sec" plus the plural suffix, 60000 ms gives "1 min" without it, and 0 gives the "off"
     * label.
     */
    private String[] getBurnTimeName(long timeArray[]) {
        String[] names = new String[timeArray.length];
        for (int i = 0; i < timeArray.length; i++) {
            long time = timeArray[i];
            if (time == 0L) {
                names[i] = context.getString(R.string.off);
            } else if (time < 1L * 60L * 1000L) {
                time = time / (1000L);
                names[i] = time + " " + context.getString(R.string.sec);
            } else if (time < 60L * 60L * 1000L) {
                time = time / (60L * 1000L);
                names[i] = time + " " + context.getString(R.string.min);
            } else if (time < 24L * 60L * 60L * 1000L) {
                time = time / (60L * 60L * 1000L);
                names[i] = time + " " + context.getString(R.string.hour);
            } else {
                time = time / (24L * 60L * 60L * 1000L);
                names[i] = time + " " + context.getString(R.string.day);
            }

            if (time > 1L) {
                if (time != 1261440000000L)
                    names[i] += context.getString(R.string.plural);
            }
        }
        return names;
    }
}
