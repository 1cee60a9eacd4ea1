/*
 * Holds an encrypted key, a password hash, a hash id and a last create time on top of DefaultData;
 * accessor names keep the underscored field names.
 */
package com.cymevia.securecomm.api.account.data;

public class GetKeepBackupKeyResponseData extends DefaultData {
    private String encrypted_key;
    private String password_hash;
    /**
     * hash_id and last_create_time are longs that default to 0 when unset.
     */
    private long hash_id;
    private long last_create_time;

    public long getLast_create_time() {
        return last_create_time;
    }

    public void setLast_create_time(long last_create_time) {
        this.last_create_time = last_create_time;
    }

    public String getEncrypted_key() {
        return encrypted_key;
    }

    public void setEncrypted_key(String encrypted_key) {
        this.encrypted_key = encrypted_key;
    }

    public String getPassword_hash() {
        return password_hash;
    }

    public void setPassword_hash(String password_hash) {
        this.password_hash = password_hash;
    }

    public long getHash_id() {
        return hash_id;
    }

    public void setHash_id(long hash_id) {
        this.hash_id = hash_id;
    }

    /**
     * Lists the four fields in order; string fields are quoted and print null when unset.
     */
    @Override
    public String toString() {
        return "GetKeepBackupKeyResponseData{" +
                "encrypted_key='" + encrypted_key + '\'' +
                ", password_hash='" + password_hash + '\'' +
                ", hash_id=" + hash_id +
                ", last_create_time=" + last_create_time +
                '}';
    }
}
