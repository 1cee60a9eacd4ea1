/*
 * Callbacks for new-message fetching; HaveNewMessageHandler implements them per account and
 * ignores them once setValid(false) is called.
 */
package com.cymevia.securecomm.message;

import java.util.ArrayList;

public interface NewMessageCallBack {

    void doLogout();

    void haveNewMessage(ArrayList<HaveNewMessageBean> newMessage);

    void setCurrentSequenceId(long sequenceId);

    void rollBackCurrentSequenceId();

    void finishGetTopicMessages(String topic);

    void finishJob();

    void setValid(boolean valid);

    boolean isValid();

}
