package com.cymevia.securecomm.mqtt.data;

/**
 * Content of a personal remote control about a group: the group id, its title and the user who
 * invited (or removed, or was recommended).
 */
public class PersonalAnnounceContent {
    private long id;
    private String title;
    private String inviter;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getInviter() {
        return inviter;
    }
}
