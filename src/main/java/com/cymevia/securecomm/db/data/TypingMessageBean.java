/*
 * Plain holder for a typing notice's receive time, target and sender.
 */
package com.cymevia.securecomm.db.data;

public class TypingMessageBean {
    public long receive_time;
    public long target;
    public long from;

    public TypingMessageBean() { }
}
