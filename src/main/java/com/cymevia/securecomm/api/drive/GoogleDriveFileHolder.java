package com.cymevia.securecomm.api.drive;

import com.google.api.client.util.DateTime;

/**
 * A Drive file as handed to the backup screens: its id, last modified time and size in bytes.
 */
public class GoogleDriveFileHolder {
    private String id;
    private DateTime modifiedTime;
    private long size;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DateTime getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(DateTime modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
