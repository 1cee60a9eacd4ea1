package com.cymevia.securecomm.api.account.data;

/**
 * Phone binding response: the seconds to wait before another SMS can be asked for.
 */
public class PhoneBindingData extends DefaultData {
    private int sms_cd;

    public int getSmsCd() {
        return sms_cd;
    }
}
