/*
 * Reads the device's visible contacts from ContactsContract phone rows, turns each number into
 * E.164 form, attaches the first email found for that contact, and collects the results as
 * ContactsBean objects for upload. The same scan is offered two ways: getContactData returns a
 * list on the calling thread, and getObservableContactData wraps it in an Observable that emits
 * one list. Numbers starting with "+" are parsed as international; other numbers are formatted
 * through PhoneFormatUtil using the stored country code, or the locale's country when none is
 * stored. Rows whose number is null or cannot be normalized are skipped, and exceptions are
 * printed and reported to Crashlytics.
 */
package com.cymevia.securecomm.ui.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cymevia.securecomm.api.account.data.UploadContactData;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactUtil {

    /**
     * Phone data rows drive the scan, so a contact with two phone numbers produces two beans, each
     * with its own email lookup.
     */
    private final static Uri PHONE_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    private final static Uri EMAIL_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

    private static final String TAG = ContactUtil.class.getSimpleName();
    /**
     * The column order here must match the ID, PHONE and NAME indexes below.
     */
    private static final String[] CONTACT_PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY};

    /**
     * Only position 1, Email.DATA, is read from this projection, through the ADDRESS index.
     */
    private static final String[] MAIL_PROJECTION = {
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email.ADDRESS};

    /**
     * ADDRESS shares the value 1 with PHONE because it indexes MAIL_PROJECTION rather than
     * CONTACT_PROJECTION; reordering either projection requires changing these numbers.
     */
    private static final int ID = 0;
    private static final int PHONE = 1;
    private static final int NAME = 2;
    private static final int ADDRESS = 1;

    /**
     * Also passed to the per-contact email query, where it orders only that contact's email rows.
     */
    private static final String SORT_ORDER = ContactsContract.Contacts.SORT_KEY_PRIMARY;
    /**
     * Keeps rows whose display name is a non-empty string and that belong to a visible group; a
     * NULL name also fails the SQL comparison and is dropped.
     */
    private static final String PHONE_SELECTION = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "<>'' " +
            "AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1";
    /**
     * The single placeholder is bound to the current phone row's contact id.
     */
    private static final String MAIL_SELECTION = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "= ?";

    /**
     * Returns an empty list when the provider returns no cursor. Because the catch block falls
     * through to the return, an exception thrown midway yields the contacts collected up to that
     * point rather than nothing.
     */
    public static List<UploadContactData.ContactsBean> getContactData(Context paramContext) {
        List<UploadContactData.ContactsBean> contactData = new ArrayList<>();
        try {
            Cursor cursor = paramContext.getContentResolver().query(PHONE_URI, CONTACT_PROJECTION, PHONE_SELECTION, null, SORT_ORDER);

            if (cursor != null) {
                // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
                // runs.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    int contactId = cursor.getInt(ID);
                    String phoneNumber = cursor.getString(PHONE);
                    String contactName = cursor.getString(NAME);

                    // The email query runs for every phone row, before the number is checked, so
                    // each branch below has to close this cursor itself.
                    Cursor mailCursor = paramContext.getContentResolver().query(EMAIL_URI, MAIL_PROJECTION, MAIL_SELECTION, new String[]{String.valueOf(contactId)}, SORT_ORDER);
                    if (phoneNumber != null) {
                        String normalizedNumber;
                        String location;
                        // An international number is parsed with an empty region, which only works
                        // because the leading "+" carries the country code; for example "+44 20
                        // 7946 0000" becomes "+442079460000". A parse failure sets "" so the row
                        // is skipped.
                        if (phoneNumber.startsWith("+")) {
                            try {
                                Phonenumber.PhoneNumber phone = PhoneNumberUtil.getInstance().parse(phoneNumber, "");
                                normalizedNumber = PhoneNumberUtil.getInstance().format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
                            } catch (NumberParseException e) {
                                e.printStackTrace();
                                normalizedNumber = "";
                            }
                        } else {
                            // A non-empty stored country code takes precedence over the device
                            // locale's country for interpreting local numbers.
                            location = Locale.getDefault().getCountry();
                            if (!PreferenceUtil.getInstance().getCountryCode().isEmpty()) {
                                location = PreferenceUtil.getInstance().getCountryCode();
                            }
                            normalizedNumber = PhoneFormatUtil.getFormattedPhoneNumber(location, phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                        }

                        // Only numbers that normalized to a non-empty string become beans; every
                        // other row falls through to the cleanup after this block.
                        if (normalizedNumber != null && !normalizedNumber.isEmpty()) {
                            UploadContactData.ContactsBean contact = new UploadContactData.ContactsBean();
                            contact.setPhone(normalizedNumber);

                            if (contactName == null) {
                                contactName = "";
                            }
                            contact.setName(contactName);

                            // Only the first email row is used; contacts without an email keep
                            // whatever default the bean holds.
                            if (mailCursor != null) {
                                mailCursor.moveToFirst();
                                if (!mailCursor.isAfterLast()) {
                                    String address = mailCursor.getString(ADDRESS);
                                    contact.setEmail(address);
                                }
                                mailCursor.close();
                            }
                            // The cursor must advance here because continue skips the moveToNext
                            // at the bottom of the loop; without it the same row would be read
                            // forever. The mail cursor was already closed above, so skipping the
                            // later close is intended.
                            cursor.moveToNext();
                            contactData.add(contact);
                            continue;
                        }
                    }
                    // Reached for rows with a null number or one that failed normalization.
                    if (mailCursor != null) {
                        mailCursor.close();
                    }
                    cursor.moveToNext();
                }

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return contactData;
    }

    /**
     * Runs the same scan as getContactData, but inside Observable.create, so the queries run on
     * whichever scheduler subscribes. Unlike the list version, an exception emits onError instead
     * of a partial list.
     */
    public static Observable<List<UploadContactData.ContactsBean>>
    getObservableContactData(Context paramContext) {
        return Observable.create(emitter -> {
            List<UploadContactData.ContactsBean> contactData = new ArrayList<>();

            try {
                Cursor cursor = paramContext.getContentResolver().query(PHONE_URI, CONTACT_PROJECTION, PHONE_SELECTION, null, SORT_ORDER);
                if (cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int contactId = cursor.getInt(ID);
                        String phoneNumber = cursor.getString(PHONE);
                        String contactName = cursor.getString(NAME);
                        Cursor mailCursor = paramContext.getContentResolver().query(EMAIL_URI, MAIL_PROJECTION, MAIL_SELECTION, new String[]{String.valueOf(contactId)}, SORT_ORDER);
                        if (phoneNumber != null) {
                            String normalizedNumber;
                            String location;
                            if (phoneNumber.startsWith("+")) {
                                try {
                                    Phonenumber.PhoneNumber phone = PhoneNumberUtil.getInstance().parse(phoneNumber, "");
                                    normalizedNumber = PhoneNumberUtil.getInstance().format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
                                } catch (NumberParseException e) {
                                    e.printStackTrace();
                                    normalizedNumber = "";
                                }
                            } else {
                                location = Locale.getDefault().getCountry();
                                if (!PreferenceUtil.getInstance().getCountryCode().isEmpty()) {
                                    location = PreferenceUtil.getInstance().getCountryCode();
                                }
                                normalizedNumber = PhoneFormatUtil.getFormattedPhoneNumber(location, phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                            }

                            if (normalizedNumber != null && !normalizedNumber.isEmpty()) {
                                UploadContactData.ContactsBean contact = new UploadContactData.ContactsBean();
                                contact.setPhone(normalizedNumber);

                                if (contactName == null) {
                                    contactName = "";
                                }
                                contact.setName(contactName);

                                if (mailCursor != null) {
                                    mailCursor.moveToFirst();
                                    if (!mailCursor.isAfterLast()) {
                                        String address = mailCursor.getString(ADDRESS);
                                        contact.setEmail(address);
                                    }
                                    mailCursor.close();
                                }
                                cursor.moveToNext();
                                contactData.add(contact);
                                continue;
                            }
                        }
                        if (mailCursor != null) {
                            mailCursor.close();
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                // The list is emitted once, only after the whole cursor has been read, followed
                // immediately by completion.
                emitter.onNext(contactData);
                emitter.onComplete();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                emitter.onError(e);
            }
        });
    }
}
