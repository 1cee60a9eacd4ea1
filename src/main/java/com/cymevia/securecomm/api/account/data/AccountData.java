package com.cymevia.securecomm.api.account.data;

/**
 * Account check response. Callers read the nickname when the status is 2 (account exists).
 */
public class AccountData extends DefaultData {
    private String nickname;

    public String getNickname() {
        return nickname;
    }
}
