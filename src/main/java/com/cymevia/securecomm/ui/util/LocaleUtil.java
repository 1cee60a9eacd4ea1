/*
 * Parses strings such as "en_US" into a Locale, taking the first underscore-separated token as
 * language and the second as country; missing tokens become empty strings and any further tokens
 * are ignored.
 */
package com.cymevia.securecomm.ui.util;

import java.util.Locale;
import java.util.StringTokenizer;

public class LocaleUtil {

    public static Locale stringToLocale(String sDesiredLocale)
    {
        StringTokenizer tk = new StringTokenizer(sDesiredLocale, "_");
        String sLanguageCode = tk.hasMoreTokens() ? tk.nextElement().toString() : "";
        String sCountryCode = tk.hasMoreTokens() ? tk.nextElement().toString() : "";

        return new Locale(sLanguageCode, sCountryCode);

    }
}
