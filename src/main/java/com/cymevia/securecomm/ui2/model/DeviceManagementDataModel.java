/*
 * Parcelable holder for one device's login state, permissions and status. The Parcel constructor
 * and writeToParcel must handle the same fields in the same order with the same types, and each
 * boolean is sent as one byte (1 for true, 0 for false). Any new field has to be added at the same
 * position in both methods, or every later field is read from the wrong offset. CREATOR lets
 * Android rebuild an instance from a Parcel.
 */
package com.cymevia.securecomm.ui2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *  指定用戶 設備管理
 */
public class DeviceManagementDataModel implements Parcelable {
    /** 設備id */
    private String deviceId;
    /** 設備類型 */
    private int deviceType;
    /** 設備名稱 */
    private String deviceName;
    /** 設備是否登錄 */
    private boolean deviceIsLogin;
    /** 最後登錄時間 */
    private long deviceLastLoginTime;
    /** 發送信息權限 */
    private boolean msgSendPem;
    /** 刪除信息權限 */
    private boolean msgDelPem;
    /** 撥號權限 */
    private boolean callingPem;
    /** 安全柜權限 */
    private boolean safeBoxPem;
    /** 設備狀態 */
    private int deviceStatus;
    
    /**
     * Reads in exactly the order writeToParcel writes. Any non-zero byte becomes true.
     */
    protected DeviceManagementDataModel(Parcel in) {
        deviceId = in.readString();
        deviceType = in.readInt();
        deviceName = in.readString();
        deviceIsLogin = in.readByte() != 0;
        deviceLastLoginTime = in.readLong();
        msgSendPem = in.readByte() != 0;
        msgDelPem = in.readByte() != 0;
        callingPem = in.readByte() != 0;
        safeBoxPem = in.readByte() != 0;
        deviceStatus = in.readInt();
    }
    
    /**
     * The write order is id, type, name, login flag, last-login time, the send, delete, calling
     * and safe-box permission flags, then status. The flags parameter is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeInt(deviceType);
        dest.writeString(deviceName);
        dest.writeByte((byte) (deviceIsLogin ? 1 : 0));
        dest.writeLong(deviceLastLoginTime);
        dest.writeByte((byte) (msgSendPem ? 1 : 0));
        dest.writeByte((byte) (msgDelPem ? 1 : 0));
        dest.writeByte((byte) (callingPem ? 1 : 0));
        dest.writeByte((byte) (safeBoxPem ? 1 : 0));
        dest.writeInt(deviceStatus);
    }
    
    public int getDeviceStatus() {
        return deviceStatus;
    }
    
    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }
    
    public boolean isMsgSendPem() {
        return msgSendPem;
    }
    
    public void setMsgSendPem(boolean msgSendPem) {
        this.msgSendPem = msgSendPem;
    }
    
    public boolean isMsgDelPem() {
        return msgDelPem;
    }
    
    public void setMsgDelPem(boolean msgDelPem) {
        this.msgDelPem = msgDelPem;
    }
    
    public boolean isCallingPem() {
        return callingPem;
    }
    
    public void setCallingPem(boolean callingPem) {
        this.callingPem = callingPem;
    }
    
    public boolean isSafeBoxPem() {
        return safeBoxPem;
    }
    
    public void setSafeBoxPem(boolean safeBoxPem) {
        this.safeBoxPem = safeBoxPem;
    }
    
    /**
     * Returns 0 because only strings and primitive values are written, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Android finds this static field by its name when unparcelling. newArray returns an array of
     * the requested size with every slot null.
     */
    public static final Creator<DeviceManagementDataModel> CREATOR = new Creator<DeviceManagementDataModel>() {
        @Override
        public DeviceManagementDataModel createFromParcel(Parcel in) {
            return new DeviceManagementDataModel(in);
        }
        
        @Override
        public DeviceManagementDataModel[] newArray(int size) {
            return new DeviceManagementDataModel[size];
        }
    };
    
    /**
     * Returns the same shared CREATOR object.
     */
    public static Creator<DeviceManagementDataModel> getCREATOR() {
        return CREATOR;
    }
    
    /**
     * Leaves the strings null, the numbers 0 and the flags false until the setters are called.
     */
    public DeviceManagementDataModel() {
        
    }
    
    public String getDeviceId() {
        return deviceId;
    }
    
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    
    public int getDeviceType() {
        return deviceType;
    }
    
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
    
    public String getDeviceName() {
        return deviceName;
    }
    
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    
    public boolean isDeviceIsLogin() {
        return deviceIsLogin;
    }
    
    public void setDeviceIsLogin(boolean deviceIsLogin) {
        this.deviceIsLogin = deviceIsLogin;
    }
    
    public long getDeviceLastLoginTime() {
        return deviceLastLoginTime;
    }
    
    public void setDeviceLastLoginTime(long deviceLastLoginTime) {
        this.deviceLastLoginTime = deviceLastLoginTime;
    }
    
    /**
     * Includes all ten fields. deviceId and deviceName are wrapped in single quotes, so a null
     * shows as 'null'.
     */
    @Override
    public String toString() {
        return "DeviceManagementDataModel{" + "deviceId='" + deviceId + '\'' + ", deviceType=" + deviceType + ", deviceName='" + deviceName + '\'' + ", deviceIsLogin=" + deviceIsLogin + ", deviceLastLoginTime=" + deviceLastLoginTime + ", msgSendPem=" + msgSendPem + ", msgDelPem=" + msgDelPem + ", callingPem=" + callingPem + ", safeBoxPem=" + safeBoxPem + ", deviceStatus=" + deviceStatus + '}';
    }
}
