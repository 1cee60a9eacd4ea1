/*
 * Builds a readable device name from Build.MANUFACTURER and Build.MODEL, upper-casing the first
 * letter of each word.
 */
package com.cymevia.securecomm.ui.util;

import android.os.Build;

public class DeviceName {
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. With manufacturer "Acme" and model "Acme X1" the
        // model alone is used; with manufacturer "acme" and model "X1" the result is "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getDeviceManufacturerName() {
        return capitalize(Build.MANUFACTURER);
    }

    /**
     * Upper-cases the first letter that follows the start of the string or any whitespace and
     * leaves every other character as it is. Non-letters do not use up the capitalization, so "1st
     * phone" becomes "1St Phone".
     */
    private static String capitalize(String s) {
        if (s.isEmpty()) {
            return s;
        } else {
            char[] arr = s.toCharArray();
            boolean capitalizeNext = true;

            StringBuilder phrase = new StringBuilder();
            for (char c : arr) {
                if (capitalizeNext && Character.isLetter(c)) {
                    phrase.append(Character.toUpperCase(c));
                    capitalizeNext = false;
                    continue;
                } else if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                phrase.append(c);
            }

            return phrase.toString();
        }
    }
}
