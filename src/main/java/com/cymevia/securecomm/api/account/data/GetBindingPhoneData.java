package com.cymevia.securecomm.api.account.data;

/**
 * Bound phone response: the phone number and whether contacts may be recommended (1 = yes).
 */
public class GetBindingPhoneData extends DefaultData {
    private String phone;
    private int recommend_contact;

    public String getPhone() {
        return phone;
    }

    public int getRecommendContact() {
        return recommend_contact;
    }
}
