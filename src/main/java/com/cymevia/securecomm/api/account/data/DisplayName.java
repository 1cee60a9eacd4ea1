/*
 * Pairs a user name with a display name; the getters and setters use camel case, while the fields
 * keep underscore names.
 */
package com.cymevia.securecomm.api.account.data;

public class DisplayName {
    private String user_name;
    private String display_name;

    public String getUserName() { return user_name; }
    public void setUserName(String user_name) { this.user_name = user_name; }
    public String getDisplayName() { return display_name; }
    public void setDisplayName(String display_name) { this.display_name = display_name; }
}
