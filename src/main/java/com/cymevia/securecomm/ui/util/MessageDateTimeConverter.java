/*
 * Formats timestamps as short relative labels for message lists, safe box entries and chat rooms,
 * plus fixed full-date strings for detail and exported history views. The relative methods compare
 * the time with SyncTimeUtil.getTime() rather than the device clock, both in the default time
 * zone. They pick the coarsest differing field: year, then month, then day of month. Within the
 * same month, a one-day gap gives the localized "yesterday" string, a gap under seven days inside
 * the current week gives the weekday, and older days give month/day. The same day gives the time
 * or "today".
 */
package com.cymevia.securecomm.ui.util;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MessageDateTimeConverter {

    public static String getDateTimeString(long messageTime) {
        String ret;
        Date messageDate = new Date(messageTime);

        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTime(messageDate);
        SimpleDateFormat sdf;

        Date currentDate = new Date(SyncTimeUtil.getTime());
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(currentDate);

        // Checking the year first means a message from the last day of the previous year shows
        // yy/MM/dd, not "yesterday".
        if (currentCalendar.get(Calendar.YEAR) != messageCalendar.get(Calendar.YEAR)) {
            sdf = new SimpleDateFormat("yy/MM/dd", Locale.getDefault());
        } else if (currentCalendar.get(Calendar.MONTH) != messageCalendar.get(Calendar.MONTH)) {
            sdf = new SimpleDateFormat("MM/dd", Locale.getDefault());
        } else if (currentCalendar.get(Calendar.DAY_OF_MONTH) != messageCalendar.get(Calendar.DAY_OF_MONTH)) {

            // Reached only within the same year and month. Example: on the 2nd, a message from the
            // 28th of the previous month has already taken the MM/dd branch above, so it never
            // counts as yesterday.
            int diffDay = currentCalendar.get(Calendar.DAY_OF_MONTH) - messageCalendar.get(Calendar.DAY_OF_MONTH);
            if (diffDay == 1) {
                // 하루 차이, 어제
                return SecureCommApplication.getContext().getString(R.string.text_yesterday);
            } else if (diffDay < 7 && currentCalendar.get(Calendar.DAY_OF_WEEK) > messageCalendar.get(Calendar.DAY_OF_WEEK)) {
                // 일주일 이내, 월화수목금토일
                sdf = new SimpleDateFormat("EEE", Locale.getDefault());
            } else {
                sdf = new SimpleDateFormat("MM/dd", Locale.getDefault());
            }
        } else {
            // 시분
            sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }

        // The default locale controls weekday names and digits.
        ret = sdf.format(messageDate);

        return ret;
    }

    /**
     * Follows the same branches as getDateTimeString but always adds HH:mm; a same-day time gets
     * the localized "today" prefix.
     */
    public static String getSafeBoxDateTimeString(long messageTime) {
        String ret;

        Date messageDate = new Date(messageTime);

        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTime(messageDate);
        SimpleDateFormat sdf;

        Date currentDate = new Date(SyncTimeUtil.getTime());
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(currentDate);

        if (currentCalendar.get(Calendar.YEAR) != messageCalendar.get(Calendar.YEAR)) {
            String default_str = "yy/MM/dd HH:mm";
            sdf = new SimpleDateFormat(default_str, Locale.getDefault());

            ret = sdf.format(messageDate);
        } else if (currentCalendar.get(Calendar.MONTH) != messageCalendar.get(Calendar.MONTH)) {
            String default_str = "MM/dd HH:mm";
            sdf = new SimpleDateFormat(default_str, Locale.getDefault());

            ret = sdf.format(messageDate);
        } else if (currentCalendar.get(Calendar.DAY_OF_MONTH) != messageCalendar.get(Calendar.DAY_OF_MONTH)) {

            int diffDay = currentCalendar.get(Calendar.DAY_OF_MONTH) - messageCalendar.get(Calendar.DAY_OF_MONTH);
            if (diffDay == 1) {
                // 하루 차이, 어제
                String yesterday_str = SecureCommApplication.getContext().getString(R.string.text_yesterday);
                sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

                // Gives the "yesterday" string, a space, then the 24-hour time.
                ret = SecureCommApplication.getContext().getString(R.string.text_yesterday) + " " + sdf.format(messageDate);
            } else if (diffDay < 7 && currentCalendar.get(Calendar.DAY_OF_WEEK) > messageCalendar.get(Calendar.DAY_OF_WEEK)) {
                // 일주일 이내, 월화수목금토일
                String default_str = "EEE HH:mm";
                sdf = new SimpleDateFormat(default_str, Locale.getDefault());

                ret = sdf.format(messageDate);
            } else {
                String default_str = "MM/dd HH:mm";
                sdf = new SimpleDateFormat(default_str, Locale.getDefault());

                ret = sdf.format(messageDate);
            }
        } else {
            // 시분
            sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            ret = SecureCommApplication.getContext().getString(R.string.text_today) + " " + sdf.format(messageDate);
        }

        return ret;
    }

    /**
     * Uses Locale.ENGLISH, so weekday abbreviations and digits do not follow the device language;
     * same day and yesterday return only their labels, without a time.
     */
    public static String getChatRoomDateTimeString(long commandTime) {
        String ret;
        Date messageDate = new Date(commandTime);

        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTime(messageDate);

        SimpleDateFormat sdf;

        Date currentDate = new Date(SyncTimeUtil.getTime());
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(currentDate);

        if (currentCalendar.get(Calendar.YEAR) != messageCalendar.get(Calendar.YEAR)) {
            sdf = new SimpleDateFormat("yy/MM/dd", Locale.ENGLISH);
        } else if (currentCalendar.get(Calendar.MONTH) != messageCalendar.get(Calendar.MONTH)) {
            sdf = new SimpleDateFormat("MM/dd", Locale.ENGLISH);
        } else if (currentCalendar.get(Calendar.DAY_OF_MONTH) != messageCalendar.get(Calendar.DAY_OF_MONTH)) {

            int diffDay = currentCalendar.get(Calendar.DAY_OF_MONTH) - messageCalendar.get(Calendar.DAY_OF_MONTH);
            if (diffDay == 1) {
                // 하루 차이, 어제
                return SecureCommApplication.getContext().getString(R.string.text_yesterday);
            } else if (diffDay < 7 && currentCalendar.get(Calendar.DAY_OF_WEEK) > messageCalendar.get(Calendar.DAY_OF_WEEK)) {
                // 일주일 이내, 월화수목금토일
                sdf = new SimpleDateFormat("EEE", Locale.ENGLISH);
            } else {
                sdf = new SimpleDateFormat("MM/dd", Locale.ENGLISH);
            }
        } else {
            return SecureCommApplication.getContext().getString(R.string.text_today);
        }

        ret = sdf.format(messageDate);

        return ret;
    }

    /**
     * Full date and time, "yyyy/MM/dd HH:mm", whatever the current day.
     */
    public static String getDetailDateTimeString(long messageTime) {
        // Each call builds its own SimpleDateFormat, so no formatter state is shared between
        // threads.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(messageTime));
    }

    /**
     * Date of a chat history day, "yyyy/MM/dd".
     */
    public static String getChatHistoryDateString(long time) {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(time));
    }

    /**
     * An end of the exported chat history period, "yyyy/MM/dd HH:mm".
     */
    public static String getChatHistoryPeriodString(long time) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Time of one exported message, "HH:mm" (its day is written as a heading).
     */
    public static String getChatHistoryTimeString(long time) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
