/*
 * Abstract getters for id, sender, sender name, text and server time shared by message beans.
 */
package com.cymevia.securecomm.db.data;

public abstract class BaseMessageBean {
    abstract public long getId();

    abstract public String getOwnerName();

    abstract public String getOwner();

    abstract public String getMsg();

    public abstract long getServerTime();
}
