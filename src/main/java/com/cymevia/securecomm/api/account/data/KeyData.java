/*
 * Holds a key string, its id, a key type and a key version; Gson maps the JSON type and key_ver
 * values onto the enums below.
 */
package com.cymevia.securecomm.api.account.data;

import com.google.gson.annotations.SerializedName;

public class KeyData extends DefaultData {
    private String key;
    private long key_id;

    @SerializedName("type")
    private KeyType type;
    @SerializedName("key_ver")
    private KeyVer key_ver;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public long getKeyId() { return key_id; }
    public void setKeyId(long key_id) { this.key_id = key_id; }

    /**
     * Gson matches the JSON value to each constant's SerializedName, so 2 becomes CHAT_KEY; a
     * value with no match leaves the field null.
     */
    public enum KeyType {
        @SerializedName("0") UNKNOWN,
        @SerializedName("1") DEFAULT_KEY,
        @SerializedName("2") CHAT_KEY;
    }
    public KeyType getKeyType() { return type; }
    public void setKeyType(KeyType keyType) { this.type = keyType; }

    public enum KeyVer {
        @SerializedName("0") RSA,
        @SerializedName("1") AES;
    }
    public KeyVer getKeyVer() { return key_ver; }
    public void setKeyVer(KeyVer keyVer) { this.key_ver = keyVer; }
}
