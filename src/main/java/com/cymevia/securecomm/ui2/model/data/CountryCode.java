/*
 * Describes a country by a dial code, two codes named cca2 and cca3, a name and a format string,
 * filled either by Gson from JSON or from a Parcel. Gson reads the dial code from the key
 * "dial_code" and every other field from a key equal to its own name. The Parcel constructor reads
 * the five strings in the same order that writeToParcel writes them.
 */
package com.cymevia.securecomm.ui2.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CountryCode implements Parcelable {

    @SerializedName("dial_code")
    private String dialCode;
    private String cca2;
    private String name;
    private String cca3;
    private String format;

    public CountryCode(String dialCode, String cca2, String name, String cca3, String format) {
        this.dialCode = dialCode;
        this.cca2 = cca2;
        this.name = name;
        this.cca3 = cca3;
        this.format = format;
    }

    protected CountryCode(Parcel in) {
        dialCode = in.readString();
        cca2 = in.readString();
        name = in.readString();
        cca3 = in.readString();
        format = in.readString();
    }

    /**
     * Android uses this to rebuild single instances and arrays when the object crosses a Parcel,
     * for example as an Intent extra.
     */
    public static final Creator<CountryCode> CREATOR = new Creator<CountryCode>() {
        @Override
        public CountryCode createFromParcel(Parcel in) {
            return new CountryCode(in);
        }

        @Override
        public CountryCode[] newArray(int size) {
            return new CountryCode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order is the wire format; reordering one side without the other swaps fields on
        // read, such as name arriving in cca2.
        parcel.writeString(dialCode);
        parcel.writeString(cca2);
        parcel.writeString(name);
        parcel.writeString(cca3);
        parcel.writeString(format);
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public String getCca2() {
        return cca2;
    }

    public void setCca2(String cca2) {
        this.cca2 = cca2;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCca3() {
        return cca3;
    }

    public void setCca3(String cca3) {
        this.cca3 = cca3;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
