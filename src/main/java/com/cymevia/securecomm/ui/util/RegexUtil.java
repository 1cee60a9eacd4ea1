package com.cymevia.securecomm.ui.util;

import java.util.regex.Pattern;

/**
 * Input checks for mail addresses, account ids and names, and the emoji test used to enlarge
 * single-emoji messages.
 */
public class RegexUtil {

    private static final Pattern MAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

    private static final Pattern ACCOUNT_PATTERN = Pattern.compile("^[A-Za-z0-9._\\-]+$");

    private static final Pattern START_WITH_ENGLISH_PATTERN = Pattern.compile("^[A-Za-z].*", Pattern.DOTALL);

    /**
     * True when the whole text is one mail address: a local part, "@", and a domain whose last
     * label has at least two letters.
     */
    public static boolean checkMail(String mail) {
        if (mail == null) {
            return false;
        }
        return MAIL_PATTERN.matcher(mail).matches();
    }

    /**
     * True when the account id holds only ASCII letters, digits, '.', '_' and '-'.
     */
    public static boolean checkAccount(String account) {
        if (account == null) {
            return false;
        }
        return ACCOUNT_PATTERN.matcher(account).matches();
    }

    /**
     * True when the first character is an ASCII letter A-Z or a-z.
     */
    public static boolean checkStartWithEnglish(String text) {
        if (text == null) {
            return false;
        }
        return START_WITH_ENGLISH_PATTERN.matcher(text).matches();
    }

    /**
     * True for a char that can be part of an emoji: half of a surrogate pair or an "other symbol"
     * of the BMP (the same two types the callers count when deciding to enlarge a message).
     */
    public static boolean isEmojiCharacter(char codePoint) {
        int type = Character.getType(codePoint);
        return type == Character.SURROGATE || type == Character.OTHER_SYMBOL;
    }
}
