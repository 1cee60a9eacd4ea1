/*
 * Holds the contacts as a single string, on top of the DefaultData fields.
 */
package com.cymevia.securecomm.api.account.data;

public class ContactData extends DefaultData {
    private String contacts;

    public String getContacts() { return contacts; }
    public void setContacts(String contacts) { this.contacts = contacts; }

}
