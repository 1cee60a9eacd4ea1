package com.cymevia.securecomm.api.account.data;

/**
 * A page of announcements and the id of the newest one on the server. The getter returns the
 * stored array itself.
 */
public class AnnounceData extends DefaultData {
    private long last;
    private Announcements[] announcements;

    public long getLast() {
        return last;
    }

    public Announcements[] getAnnouncements() {
        return announcements;
    }
}
