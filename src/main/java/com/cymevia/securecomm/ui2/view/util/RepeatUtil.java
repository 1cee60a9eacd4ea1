/*
 * Turns a seven-bit weekday mask used by no-disturb schedules into display text and into a boolean
 * array indexed by Calendar day constants, and back. checkInNoDisturbTime uses getRepeatArray to
 * decide whether the current local weekday and time of day fall inside a NoDisturbData window.
 * Bits run from Saturday (bit 0) up to Sunday (bit 6).
 */
package com.cymevia.securecomm.ui2.view.util;

import android.content.Context;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.NoDisturbData;

import java.util.Calendar;
import java.util.Date;

public class RepeatUtil {

    /**
     * Example mask: Monday, Wednesday and Friday is 0x20|0x08|0x02 = 0x2a.
     */
    private static final int REPEAT_SAT = 0x01;
    private static final int REPEAT_FRI = 0x02;
    private static final int REPEAT_THU = 0x04;
    private static final int REPEAT_WED = 0x08;
    private static final int REPEAT_TUE = 0x10;
    private static final int REPEAT_MON = 0x20;
    private static final int REPEAT_SUN = 0x40;
    /**
     * All seven day bits set; bits above these seven are never read by any check here.
     */
    private static final int REPEAT_ALWAYS = 0x7f;


    private static boolean isSat(int r) {
        return (r & REPEAT_SAT) > 0;
    }

    private static boolean isFri(int r) {
        return (r & REPEAT_FRI) > 0;
    }

    private static boolean isThu(int r) {
        return (r & REPEAT_THU) > 0;
    }

    private static boolean isWed(int r) {
        return (r & REPEAT_WED) > 0;
    }

    private static boolean isTue(int r) {
        return (r & REPEAT_TUE) > 0;
    }

    private static boolean isMon(int r) {
        return (r & REPEAT_MON) > 0;
    }

    private static boolean isSun(int r) {
        return (r & REPEAT_SUN) > 0;
    }

    private static boolean isAlways(int r) {
        return ((r & REPEAT_ALWAYS) == REPEAT_ALWAYS);
    }

    public static String getRepeatString(Context context, int r) {

        String result = "";

        // A full week shows the single "always" string; otherwise localized day names are joined
        // with commas from Sunday to Saturday. For example, 0x22 gives Monday then Friday, and 0
        // gives an empty string.
        if (isAlways(r)) {
            result = context.getString(R.string.always);
        } else {
            if (isSun(r)) {
                result = appendString(result, context.getString(R.string.sunday));
            }

            if (isMon(r)) {
                result = appendString(result, context.getString(R.string.monday));
            }

            if (isTue(r)) {
                result = appendString(result, context.getString(R.string.tuesday));
            }

            if (isWed(r)) {
                result = appendString(result, context.getString(R.string.wednesday));
            }

            if (isThu(r)) {
                result = appendString(result, context.getString(R.string.thursday));
            }

            if (isFri(r)) {
                result = appendString(result, context.getString(R.string.friday));
            }

            if (isSat(r)) {
                result = appendString(result, context.getString(R.string.saturday));
            }
        }

        return result;

    }

    /**
     * Only the first day has no leading comma.
     */
    private static String appendString(String result, String day) {
        return result.isEmpty() ? day : (result + "," + day);
    }

    /**
     * The array needs at least 8 slots because Calendar.SATURDAY is 7, and slot 0 is never read.
     * Adding the bits equals OR-ing them, since each bit is added at most once.
     */
    public static int getRepeatFromArray(boolean[] repeatArray) {
        int repeat = 0;

        if (repeatArray[Calendar.SUNDAY]) {
            repeat += REPEAT_SUN;
        }

        if (repeatArray[Calendar.MONDAY]) {
            repeat += REPEAT_MON;
        }

        if (repeatArray[Calendar.TUESDAY]) {
            repeat += REPEAT_TUE;
        }

        if (repeatArray[Calendar.WEDNESDAY]) {
            repeat += REPEAT_WED;
        }

        if (repeatArray[Calendar.THURSDAY]) {
            repeat += REPEAT_THU;
        }

        if (repeatArray[Calendar.FRIDAY]) {
            repeat += REPEAT_FRI;
        }

        if (repeatArray[Calendar.SATURDAY]) {
            repeat += REPEAT_SAT;
        }

        return repeat;

    }

    public static boolean[] getRepeatArray(int r) {

        // Size 8 lets Calendar constants 1–7 index the array directly; slot 0 is set only in the
        // "always" case.
        boolean[] repeatArray = new boolean[8];

        if (isAlways(r)) {
            for (int i = 0; i < repeatArray.length; i++) {
                repeatArray[i] = true;
            }
        } else {
            if (isSun(r)) {
                repeatArray[Calendar.SUNDAY] = true;
            }

            if (isMon(r)) {
                repeatArray[Calendar.MONDAY] = true;
            }

            if (isTue(r)) {
                repeatArray[Calendar.TUESDAY] = true;
            }

            if (isWed(r)) {
                repeatArray[Calendar.WEDNESDAY] = true;
            }

            if (isThu(r)) {
                repeatArray[Calendar.THURSDAY] = true;
            }

            if (isFri(r)) {
                repeatArray[Calendar.FRIDAY] = true;
            }

            if (isSat(r)) {
                repeatArray[Calendar.SATURDAY] = true;
            }

        }

        return repeatArray;
    }

    /**
     * Window bounds are compared as milliseconds since local midnight; for example, 22:00 is
     * 79,200,000.
     */
    public static boolean checkInNoDisturbTime(NoDisturbData noDisturbData) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        int week = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        boolean[] repeatArray = RepeatUtil.getRepeatArray(noDisturbData.getRepeat());

        long fromTime = noDisturbData.getTimeFrom();
        long toTime = noDisturbData.getTimeTo();

        boolean isAfter12 = false;

        // An end earlier than the start means the window crosses midnight, for example
        // 22:00–07:00.
        if (toTime < fromTime) {
            isAfter12 = true;
        }

        boolean result = false;

        // Only today's weekday flag is checked, including for the after-midnight part of an
        // overnight window.
        if (repeatArray[week]) {

            long thisTime = hour * 3600000L + minute * 60000L;

            if (isAfter12) {
                // Comparisons are strict, so the exact start and end minutes count as outside.
                // Example for 22:00–07:00: 23:30 (84,600,000) and 06:59 (25,140,000) both return
                // true. When from equals to, the window never matches.
                if (thisTime > fromTime || thisTime < toTime) {
                    result = true;
                }
            } else {
                if (thisTime > fromTime && thisTime < toTime) {
                    result = true;
                }
            }
        }


        System.out.println("result:" + result);
        return result;

    }

}
