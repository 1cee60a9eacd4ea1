/*
 * Wraps an array of DisplayName entries under the contacts field, extending DefaultData.
 */
package com.cymevia.securecomm.api.account.data;

public class DisplayNames extends DefaultData {
    private DisplayName[] contacts;

    public DisplayName[] getContacts() { return contacts; }
    public void setContacts(DisplayName[] contacts) { this.contacts = contacts; }
}
