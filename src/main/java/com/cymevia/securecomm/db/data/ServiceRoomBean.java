/*
 * Holds one service entry for a room list (title, service name, numeric service type, last update
 * time) and passes it between Android components as a Parcelable. It also implements
 * IChatRoomSortable, which supplies the update time and favourite flag used to sort it alongside
 * other rooms. writeToParcel and the private Parcel constructor must use the same order: string,
 * string, int, long. Parcel reads values back by position, not by name.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceRoomBean implements IChatRoomSortable, Parcelable {

    private String title;
    private String serviceName;
    private int serviceType;

    /**
     * Kept as a primitive long, so it is never null even though its getter and setter use Long.
     */
    private long last_update_time;

    public ServiceRoomBean(String title, String serviceName, int serviceType, long last_update_time) {
        this.title = title;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.last_update_time = last_update_time;
    }

    /**
     * Private, so code outside this class can rebuild an instance from a parcel only through
     * CREATOR.
     */
    private ServiceRoomBean(Parcel parcel) {
        this.title = parcel.readString();
        this.serviceName = parcel.readString();
        this.serviceType = parcel.readInt();
        this.last_update_time = parcel.readLong();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(serviceName);
        parcel.writeInt(serviceType);
        parcel.writeLong(last_update_time);
    }


    public static final Creator<ServiceRoomBean> CREATOR = new Creator<ServiceRoomBean>() {
        @Override
        public ServiceRoomBean createFromParcel(Parcel in) {
            return new ServiceRoomBean(in);
        }

        @Override
        public ServiceRoomBean[] newArray(int size) {
            return new ServiceRoomBean[size];
        }
    };

    @Override
    public String toString() {
        return "ReminderMessageBean{" +
                "title=" + title +
                ", serviceName=" + serviceName +
                ", serviceType=" + serviceType +
                ", last_update_time=" + last_update_time +
                '}';
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    @Override
    public Long getLastUpdateTime() {
        return last_update_time;
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException.
     */
    public void setLastUpdateTime(Long updateTime) {
        this.last_update_time = updateTime;
    }

    @Override
    public boolean getFavorite() {
        return false;
    }
}
