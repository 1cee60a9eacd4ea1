package com.cymevia.securecomm.api.account.data;

/**
 * The logged-in desktop. login_status 1 means a desktop is logged in.
 */
public class LoginDesktopData extends DefaultData {
    private String name;
    private int login_status;

    public String getName() {
        return name;
    }

    public int getLoginStatus() {
        return login_status;
    }
}
