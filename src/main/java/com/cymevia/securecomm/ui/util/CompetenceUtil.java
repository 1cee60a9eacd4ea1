/*
 * Permission flags packed as bits into one int, with static tests that each report whether a
 * single flag's bit is set.
 */
package com.cymevia.securecomm.ui.util;

public class CompetenceUtil {
    /**
     * Each flag is a distinct power of two, so several can be OR-ed into one value; for example 1
     * | 2 | 4 = 7 means message, audio and video together.
     */
    public static final int COMPETENCE_NONE = 0;
    public static final int COMPETENCE_MESSAGE = 1;
    public static final int COMPETENCE_AUDIO = 2;
    public static final int COMPETENCE_VIDEO = 4;
    public static final int COMPETENCE_INVITE = 8;
    public static final int COMPETENCE_SUSPEND = 16;
    public static final int COMPETENCE_UNCONFIRM = 32;

    /**
     * Masking leaves either zero or the flag's own positive value; with 7, hasMessage gives 1 > 0
     * (true) while hasInvite gives 8 & 7 = 0 (false).
     */
    public static boolean hasMessage(int competence) {
        return (competence & COMPETENCE_MESSAGE) > 0;
    }

    public static boolean hasAudio(int competence) {
        return (competence & COMPETENCE_AUDIO) > 0;
    }

    public static boolean hasVideo(int competence) {
        return (competence & COMPETENCE_VIDEO) > 0;
    }

    public static boolean hasInvite(int competence) {
        return (competence & COMPETENCE_INVITE) > 0;
    }

    public static boolean isSuspend(int competence) {
        return (competence & COMPETENCE_SUSPEND) > 0;
    }

    public static boolean isUnConfirm(int competence) {
        return (competence & COMPETENCE_UNCONFIRM) > 0;
    }
}
