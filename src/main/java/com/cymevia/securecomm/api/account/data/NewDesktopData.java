package com.cymevia.securecomm.api.account.data;

/**
 * One desktop waiting for authorization: its name, uuid, verification code and the time the code
 * expires.
 */
public class NewDesktopData {
    private String name;
    private String uuid;
    private String code;
    private long expire_date;

    public String getName() {
        return name;
    }

    public String getUUID() {
        return uuid;
    }

    public String getCode() {
        return code;
    }

    public long getExpireDate() {
        return expire_date;
    }
}
