/*
 * Wraps an array of CloudContactData entries under contacts, on top of the DefaultData fields.
 */
package com.cymevia.securecomm.api.account.data;

public class CloudContactDatas extends DefaultData {
    private CloudContactData[] contacts;

    public CloudContactData[] getContacts() { return contacts; }
    public void setContacts(CloudContactData[] contacts) { this.contacts = contacts; }
}
