/*
 * Holds a message owner, which is set only by the constructor and has no setter. It also holds
 * four id strings split between an App side and a PC side, with a transaction id and a plain id
 * for each.
 */
package com.cymevia.securecomm.mqtt.data;

public class PublishReadCountInfo {
    /**
     * The four id fields start as "", so their getters return an empty string until a setter
     * replaces it, possibly with null.
     */
    private String trIdFromDeviceApp = "";
    private String trIdFromDevicePC = "";
    private String idFromDeviceApp = "";
    private String idFromDevicePC = "";
    private String messageOwner;

    public PublishReadCountInfo(String messageOwner) {
        this.messageOwner = messageOwner;
    }

    public String getMessageOwner() {
        return this.messageOwner;
    }

    public void setTrIdFromDeviceApp(String trIdFromDeviceApp) {
        this.trIdFromDeviceApp = trIdFromDeviceApp;
    }

    public String getTrIdFromDeviceApp() {
        return this.trIdFromDeviceApp;
    }

    public void setTrIdFromDevicePC(String trIdFromDevicePC) {
        this.trIdFromDevicePC = trIdFromDevicePC;
    }

    public String getTrIdFromDevicePC() {
        return this.trIdFromDevicePC;
    }

    public void setIdFromDeviceApp(String idFromDeviceApp) {
        this.idFromDeviceApp = idFromDeviceApp;
    }

    public String getIdFromDeviceApp() {
        return this.idFromDeviceApp;
    }

    public void setIdFromDevicePC(String idFromDevicePC) {
        this.idFromDevicePC = idFromDevicePC;
    }

    public String getIdFromDevicePC() {
        return this.idFromDevicePC;
    }
}
