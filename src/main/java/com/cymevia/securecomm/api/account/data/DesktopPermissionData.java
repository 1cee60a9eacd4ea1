package com.cymevia.securecomm.api.account.data;

/**
 * Desktop permission setting: enable 1 means desktop login is allowed.
 */
public class DesktopPermissionData extends DefaultData {
    private int enable;

    public int getEnable() {
        return enable;
    }
}
