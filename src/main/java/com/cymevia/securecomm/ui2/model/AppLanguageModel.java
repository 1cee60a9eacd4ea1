/*
 * Converts the app's language choice between three forms: the locale string kept in
 * PreferenceUtil, a list position from 0 to 6, and a short language code. getDefaultLocale and
 * getCurrentLocale read the stored string and map it to a position. saveLocale maps a position
 * back to a string and stores it. getCurrentLocaleString maps the stored string to a short code.
 * The stored preference string is the only state these methods share, so a value written by
 * saveLocale is what the readers see next.
 */
package com.cymevia.securecomm.ui2.model;

import android.content.Context;

import com.cymevia.securecomm.ui.util.PreferenceUtil;

import java.util.Locale;

public class AppLanguageModel implements IAppLanguageModel {

    /**
     * Short codes returned by getCurrentLocaleString; they differ from the stored strings below,
     * for example Myanmar is "mm" here but "my_MM" when stored.
     */
    public static final String EN_LANGUAGE_STR = "en";
    public static final String TW_LANGUAGE_STR = "zht";
    public static final String CN_LANGUAGE_STR = "zhs";
    public static final String VN_LANGUAGE_STR = "vi";
    public static final String MY_LANGUAGE_STR = "mm";
    public static final String TH_LANGUAGE_STR = "th";
    public static final String JA_LANGUAGE_STR = "ja";
    /**
     * Full locale strings as stored in the preference and matched by the switches. ALL_LANGUAGE
     * lists them in the same order as the position numbers, so ALL_LANGUAGE[n] is the string for
     * position n.
     */
    public static final String EN_LANGUAGE = "en";
    public static final String TW_LANGUAGE = "zh_TW";
    public static final String CN_LANGUAGE = "zh_CN";
    public static final String VN_LANGUAGE = "vi_VN";
    public static final String TH_LANGUAGE = "tai_TH";
    public static final String JA_LANGUAGE = "ja_JP";
    public static final String MY_LANGUAGE = "my_MM";
    public static final String[] ALL_LANGUAGE = new String[]{EN_LANGUAGE, TW_LANGUAGE, CN_LANGUAGE, VN_LANGUAGE, TH_LANGUAGE, JA_LANGUAGE, MY_LANGUAGE};

    /**
     * List positions; Myanmar uses position 6, written as a literal in the switches because it has
     * no constant here.
     */
    public static final int EN_LANGUAGE_NUM = 0;
    public static final int TW_LANGUAGE_NUM = 1;
    public static final int CN_LANGUAGE_NUM = 2;
    public static final int VN_LANGUAGE_NUM = 3;
    public static final int TH_LANGUAGE_NUM = 4;
    public static final int JA_LANGUAGE_NUM = 5;

    private Context context;


    public AppLanguageModel(Context context) {
        this.context = context;
    }

    @Override
    public int getDefaultLocale() {
        String locale = PreferenceUtil.getInstance().getLocale();
        int defaultLocale = 0;

        // Any string not matched, including an empty one, falls through to English, position 0;
        // for example "vi_VN" gives 3.
        switch (locale) {
            case TW_LANGUAGE:
                defaultLocale = TW_LANGUAGE_NUM;
                break;
            case CN_LANGUAGE:
                defaultLocale = CN_LANGUAGE_NUM;
                break;
            case VN_LANGUAGE:
                defaultLocale = VN_LANGUAGE_NUM;
                break;
            case TH_LANGUAGE:
                defaultLocale = TH_LANGUAGE_NUM;
                break;
            case JA_LANGUAGE:
                defaultLocale = JA_LANGUAGE_NUM;
                break;
            case MY_LANGUAGE:
                defaultLocale = 6;
                break;
            case EN_LANGUAGE:
            default:
                defaultLocale = EN_LANGUAGE_NUM;
                break;
        }

        return defaultLocale;
    }

    @Override
    public void saveLocale(int position) {
        // Starts as "en" so a position outside 0 to 6 is saved as English.
        String localeStr = Locale.ENGLISH.toString();

        switch (position) {
            case EN_LANGUAGE_NUM:
                localeStr = Locale.ENGLISH.toString();
                break;
            case TW_LANGUAGE_NUM:
                // Locale.toString() gives "zh_TW", "zh_CN" and "ja_JP" for these constants,
                // matching the class's own strings, so getDefaultLocale maps them back to the same
                // position.
                localeStr = Locale.TRADITIONAL_CHINESE.toString();
                break;
            case CN_LANGUAGE_NUM:
                localeStr = Locale.SIMPLIFIED_CHINESE.toString();
                break;
            case VN_LANGUAGE_NUM:
                localeStr = VN_LANGUAGE;
                break;
            case TH_LANGUAGE_NUM:
                localeStr = TH_LANGUAGE;
                break;
            case JA_LANGUAGE_NUM:
                localeStr = Locale.JAPAN.toString();
                break;
            case 6:
                localeStr = MY_LANGUAGE;
                break;
        }

        PreferenceUtil.getInstance().setLocale(localeStr);

    }

    /**
     * Unlike getDefaultLocale, an empty preference falls back to the device locale, built as
     * language plus "_" plus country to match the stored format.
     */
    public static int getCurrentLocale() {
        String locale = PreferenceUtil.getInstance().getLocale();
        String currentLocale = "";

        // Example: device locale zh-TW gives "zh_TW" and position 1; a device with no country
        // gives just the language, so "en" gives 0; a device set to Thai gives "th_TH", which is
        // not "tai_TH", so it falls to 0.
        if (locale.equals("")) {
            Locale deviceLocale = Locale.getDefault();
            currentLocale = deviceLocale.getLanguage();
            if (!deviceLocale.getCountry().isEmpty()) {
                currentLocale += "_" + Locale.getDefault().getCountry();
            }
        } else {
            currentLocale = locale;
        }

        int defaultLocale = 0;

        switch (currentLocale) {
            case TW_LANGUAGE:
                defaultLocale = TW_LANGUAGE_NUM;
                break;
            case CN_LANGUAGE:
                defaultLocale = CN_LANGUAGE_NUM;
                break;
            case VN_LANGUAGE:
                defaultLocale = VN_LANGUAGE_NUM;
                break;
            case TH_LANGUAGE:
                defaultLocale = TH_LANGUAGE_NUM;
                break;
            case JA_LANGUAGE:
                defaultLocale = JA_LANGUAGE_NUM;
                break;
            case MY_LANGUAGE:
                defaultLocale = 6;
                break;
            case EN_LANGUAGE:
            default:
                defaultLocale = EN_LANGUAGE_NUM;
                break;
        }


        return defaultLocale;
    }

    /**
     * Has no device fallback: an empty or unknown preference string gives "en".
     */
    public static String getCurrentLocaleString() {
        String locale = PreferenceUtil.getInstance().getLocale();
        String currentLocale = "";

        switch (locale) {
            case TW_LANGUAGE:
                currentLocale = TW_LANGUAGE_STR;
                break;
            case CN_LANGUAGE:
                currentLocale = CN_LANGUAGE_STR;
                break;
            case VN_LANGUAGE:
                currentLocale = VN_LANGUAGE_STR;
                break;
            case TH_LANGUAGE:
                currentLocale = TH_LANGUAGE_STR;
                break;
            case JA_LANGUAGE:
                currentLocale = JA_LANGUAGE_STR;
                break;
            case MY_LANGUAGE:
                currentLocale = MY_LANGUAGE_STR;
                break;
            case EN_LANGUAGE:
            default:
                currentLocale = EN_LANGUAGE_STR;
                break;
        }

        return currentLocale;
    }
}
