package com.cymevia.securecomm.api.account.data;

/**
 * A page of remote controls and the id of the newest one on the server. The getter returns the
 * stored array itself.
 */
public class RemoteControls extends DefaultData {
    private long lastId;
    private RemoteControl[] remoteControls;

    public long getLastId() {
        return lastId;
    }

    public RemoteControl[] getRemoteControls() {
        return remoteControls;
    }
}
