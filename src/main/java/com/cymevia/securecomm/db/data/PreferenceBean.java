package com.cymevia.securecomm.db.data;

/**
 * One row of the preference table: an account, a key and its numeric value.
 */
public class PreferenceBean {
    private String account;
    private String key;
    private long value;

    public PreferenceBean(String account, String key, long value) {
        this.account = account;
        this.key = key;
        this.value = value;
    }

    public String getAccount() {
        return account;
    }

    public String getKey() {
        return key;
    }

    public long getValue() {
        return value;
    }
}
