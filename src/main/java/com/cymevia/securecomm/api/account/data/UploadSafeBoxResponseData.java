package com.cymevia.securecomm.api.account.data;

/**
 * Response of storing a file in Keep: the keep entry the server created.
 */
public class UploadSafeBoxResponseData extends DefaultData {
    private KeepServerData keep;

    public KeepServerData getKeep() {
        return keep;
    }
}
