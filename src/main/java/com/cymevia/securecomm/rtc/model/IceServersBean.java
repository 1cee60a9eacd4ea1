package com.cymevia.securecomm.rtc.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ICE server of a call room: its url and, for TURN, the credential. Parcelable so RoomBean can
 * carry it.
 */
public class IceServersBean implements Parcelable {
    private String url;
    private Credential credential;

    public IceServersBean() {
    }

    /**
     * Fields must be read in the order writeToParcel writes them: url, a credential flag byte,
     * then the credential's username and password when the flag is 1.
     */
    private IceServersBean(Parcel in) {
        url = in.readString();
        if (in.readByte() != 0) {
            credential = new Credential();
            credential.setUsername(in.readString());
            credential.setPassword(in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        if (credential != null) {
            dest.writeByte((byte) 1);
            dest.writeString(credential.getUsername());
            dest.writeString(credential.getPassword());
        } else {
            dest.writeByte((byte) 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IceServersBean> CREATOR = new Creator<IceServersBean>() {
        @Override
        public IceServersBean createFromParcel(Parcel in) {
            return new IceServersBean(in);
        }

        @Override
        public IceServersBean[] newArray(int size) {
            return new IceServersBean[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Credential getCredential() {
        return credential;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    /**
     * The password is left out, so logging the server does not print it.
     */
    @Override
    public String toString() {
        return "IceServersBean{" +
                "url='" + url + '\'' +
                ", username='" + (credential == null ? null : credential.getUsername()) + '\'' +
                '}';
    }

    public static class Credential {
        private String username;
        private String password;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
