/*
 * Parses a phone number against a region code and formats it with libphonenumber.
 */
package com.cymevia.securecomm.ui.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public class PhoneFormatUtil {

    public static String getFormattedPhoneNumber(String code, String phone, PhoneNumberUtil.PhoneNumberFormat phoneNumberFormat) {
        String formattedPhone = null;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            /*
             * PhoneNumberUtil.PhoneNumberFormat:
             * E164, INTERNATIONAL, RFC3966, NATIONAL
             * */
            PhoneNumber phoneNumber = null;
            // code is the default region used when phone has no leading "+", e.g. "2015550123"
            // with "US" formats in E164 as "+12015550123"; a parse failure returns null.
            phoneNumber = phoneUtil.parse(phone, code);
            formattedPhone = phoneUtil.format(phoneNumber, phoneNumberFormat);

        } catch (NumberParseException e) {
        }
        return formattedPhone;
    }
}
