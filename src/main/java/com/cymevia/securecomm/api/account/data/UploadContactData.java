/*
 * Address book upload body. It holds the caller's user name and token plus a list of ContactsBean
 * entries. The list is kept by reference, so entries added after setContacts are still part of the
 * body.
 */
package com.cymevia.securecomm.api.account.data;

import java.util.List;

/**
 * Request body for the contact upload. Gson writes the fields under these names.
 */
public class UploadContactData {
    private String user_name;
    private String token;
    private List<ContactsBean> contacts;

    public void setUserName(String userName) {
        this.user_name = userName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setContacts(List<ContactsBean> contacts) {
        this.contacts = contacts;
    }

    /**
     * One address book entry.
     */
    public static class ContactsBean {
        /**
         * Each entry keeps the raw name, phone and email strings that are given to it.
         */
        private String name;
        private String phone;
        private String email;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        /**
         * The only field with a setter and no getter, so email goes into the body but nothing here
         * reads it back.
         */
        public void setEmail(String email) {
            this.email = email;
        }
    }
}
