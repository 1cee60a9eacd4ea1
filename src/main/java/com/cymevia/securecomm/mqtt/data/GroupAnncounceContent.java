package com.cymevia.securecomm.mqtt.data;

/**
 * Content of a group announcement: who acted, the message (user names, a key target or JSON,
 * depending on the announcement type), the user concerned and a state flag.
 */
public class GroupAnncounceContent {
    private String actor;
    private String message;
    private String userName;
    private int state;

    public String getActor() {
        return actor;
    }

    public String getMessage() {
        return message;
    }

    public String getUserName() {
        return userName;
    }

    public int getState() {
        return state;
    }
}
