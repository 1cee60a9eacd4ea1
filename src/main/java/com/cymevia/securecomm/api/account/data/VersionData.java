package com.cymevia.securecomm.api.account.data;

/**
 * Result of the version check, filled by AccountManager from the "android" entry of the server's
 * version list.
 */
public class VersionData extends DefaultData {
    private String auth_ver;
    private String client_ver;

    public String getAuthVer() {
        return auth_ver;
    }

    public void setAuthVer(String authVer) {
        this.auth_ver = authVer;
    }

    public String getClientVer() {
        return client_ver;
    }

    public void setClientVer(String clientVer) {
        this.client_ver = clientVer;
    }
}
