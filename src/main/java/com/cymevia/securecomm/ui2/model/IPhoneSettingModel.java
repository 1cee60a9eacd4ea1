/*
 * Phone-related settings contract. It covers server calls for the privacy level, contact upload
 * and removing the phone binding, each answered through ICallBack, plus local work on the stored
 * contact list and the flag for newly recommended contacts.
 */
package com.cymevia.securecomm.ui2.model;

import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.api.account.data.UploadContactData;
import com.cymevia.securecomm.db.data.Contact;

import java.util.ArrayList;
import java.util.Map;

public interface IPhoneSettingModel {

    void doSetPrivate(Map<String, String> params, String headerTimestamp, String uuid, int encryptType, ICallBack callBack);

    void doUploadContact(Map<String, String> params, UploadContactData data, ICallBack callBack);

    void doRemoveBinding(Map<String, String> params, String headerTimestamp, String uuid, ICallBack callBack);

    ArrayList<Contact> getAllContact();

    void doRemoveDuplicateContact(RecommendContactData data, ArrayList<Contact> recommendArrayList);

    void setHasNewRecommendContact(boolean hasNewContact);
}
