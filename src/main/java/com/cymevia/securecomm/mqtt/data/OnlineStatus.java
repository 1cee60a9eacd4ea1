/*
 * Mutable presence record for one uuid: a status code, a calling flag, a display name, a key, a
 * photo key, a key serial and a last update time. Each value is read and written through a plain
 * getter and setter.
 */
package com.cymevia.securecomm.mqtt.data;

public class OnlineStatus {
    private String uuid;
    /**
     * key, photo_key and display_name start as "", so their getters return an empty string rather
     * than null until a setter stores null. uuid and key_serial start as null, and status starts
     * at 0.
     */
    private String key = "";
    private String photo_key = "";
    private String key_serial;
    private int status;
    private String display_name = "";
    private int calling = 0;
    private long lastupdate_time = 0;

    public long getLastupdateTime() {
        return lastupdate_time;
    }

    public void setLastupdateTime(long lastupdateTime) {
        this.lastupdate_time = lastupdateTime;
    }

    public int getCalling() {
        return calling;
    }

    public void setCalling(int calling) {
        this.calling = calling;
    }

    public String getKey() {
        return key;

    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPhotoKey() {
        return photo_key;
    }

    public void setPhotoKey(String photo_key) {
        this.photo_key = photo_key;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getKeySerial() {
        return key_serial;
    }

    public void setKeySerial(String key_serial) {
        this.key_serial = key_serial;
    }

    public String getDisplayName() {
        return display_name;
    }

    public void setDisplayName(String display_name) {
        this.display_name = display_name;
    }
}
