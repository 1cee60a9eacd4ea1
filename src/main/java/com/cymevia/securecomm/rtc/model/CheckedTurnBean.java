/*
 * Parcelable pair of a TURN domain and a priority whose identity is the domain alone. equals and
 * hashCode ignore priority, so a hash set keeps one entry per domain whatever the priorities.
 * Parceling writes and reads the domain first and the priority second.
 */
package com.cymevia.securecomm.rtc.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Objects;

public class CheckedTurnBean implements Parcelable {
    private String domain;
    private long priority;
    public CheckedTurnBean() {}
    public CheckedTurnBean(String domain, long priority) {
        this.domain = domain;
        this.priority = priority;
    }
    /**
     * Reads in the same order writeToParcel writes; changing one order without the other scrambles
     * the unparceled fields.
     */
    private CheckedTurnBean(Parcel in) {
        domain = in.readString();
        priority = in.readLong();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(domain);
        dest.writeLong(priority);
    }
    @Override
    public int describeContents() {
        return 0;
    }
    public static final Creator<CheckedTurnBean> CREATOR = new Creator<CheckedTurnBean>() {
        @Override
        public CheckedTurnBean createFromParcel(Parcel in) {
            return new CheckedTurnBean(in);
        }
        @Override
        public CheckedTurnBean[] newArray(int size) {
            return new CheckedTurnBean[size];
        }
    };
    public String getDomain() {
        return domain;
    }
    public void setDomain(String domain) {
        this.domain = domain;
    }
    public long getPriority() {
        return priority;
    }
    /**
     * Takes an int although the field is a long, so a priority above Integer.MAX_VALUE can only
     * come from the constructor or a parcel.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }
    @Override
    public String toString() {
        return "CheckedTurnBean{" +
                "domain='" + domain + '\'' +
                ", priority=" + priority +
                '}';
    }
    /**
     * The hash is taken from domain only, matching equals.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(domain);
    }
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a CheckedTurnBean with the
        // same domain.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CheckedTurnBean checkedTurnBean = (CheckedTurnBean)obj;
        return Objects.equals(domain, checkedTurnBean.domain);
    }
    /**
     * True for a null or empty domain; a domain of one space counts as set.
     */
    public boolean isNull() {
        return domain == null || domain.equals("");
    }
}
