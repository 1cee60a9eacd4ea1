/*
 * Holds a user's id, name, an editAuth integer and a Contact, and moves them across a Parcel.
 * Callers fill it through the no-argument constructor and the setters, so fields stay 0 or null
 * until set. writeToParcel and the Parcel constructor handle the four fields in one order: userId,
 * userName, editAuth, contact.
 */
package com.cymevia.securecomm.ui2.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.db.data.Contact;

public class KanbanViewerItem implements Parcelable {

    public static final Creator<KanbanViewerItem> CREATOR = new Creator<KanbanViewerItem>() {
        @Override
        public KanbanViewerItem createFromParcel(Parcel in) {
            return new KanbanViewerItem(in);
        }

        @Override
        public KanbanViewerItem[] newArray(int size) {
            return new KanbanViewerItem[size];
        }
    };

    private long userId;
    private String userName;
    /**
     * Kept as an int with no range check; toString prints it in quotes like a string.
     */
    private int editAuth;
    private Contact contact;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getEditAuth() {
        return editAuth;
    }

    public void setEditAuth(int editAuth) {
        this.editAuth = editAuth;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public KanbanViewerItem() {
    }

    @Override
    public String toString() {
        return "KanbanViewerItem{" +
                "userId=" + userId +
                ", userName='" + userName + '\'' +
                ", editAuth='" + editAuth + '\'' +
                ", contact=" + contact +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.userId);
        parcel.writeString(this.userName);
        parcel.writeInt(this.editAuth);
        // writeParcelable requires Contact to implement Parcelable, and it accepts a null contact,
        // which reads back as null.
        parcel.writeParcelable(this.contact,flags);
    }

    protected KanbanViewerItem(Parcel parcel) {
        this.userId = parcel.readLong();
        this.userName = parcel.readString();
        this.editAuth = parcel.readInt();
        // The Contact class loader lets readParcelable find the CREATOR for Contact.
        this.contact = parcel.readParcelable(Contact.class.getClassLoader());
    }

}
