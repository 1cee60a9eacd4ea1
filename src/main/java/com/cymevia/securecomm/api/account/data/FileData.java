package com.cymevia.securecomm.api.account.data;

/**
 * Upload response: the key of the stored file on top of the DefaultData fields.
 */
public class FileData extends DefaultData {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return "FileData{" +
                "status=" + getStatus() +
                ", message='" + getMessage() + '\'' +
                ", key='" + key + '\'' +
                '}';
    }
}
