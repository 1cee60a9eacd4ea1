/*
 * Pairs a URL string with a long expire value, on top of the DefaultData fields.
 */
package com.cymevia.securecomm.api.account.data;

public class InviteCode extends DefaultData {
    private String URL;
    private long expire;

    public String getURL() { return URL; }
    public void setURL(String URL) { this.URL = URL; }
    public long getExpire() { return expire; }
    public void setExpire(long expire) { this.expire = expire; }
}
