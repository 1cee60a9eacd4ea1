/*
 * Callbacks to scroll to a pinned message by id, delete a task by id, or handle the schedule
 * prompt.
 */
package com.cymevia.securecomm.ui2.view.listener;

public interface OnPinMessageClickListener {

    void scrollToPinMessage(long pinMessageId);
    void deleteTask(String taskId);
    void onSchedulePromptClicked();

}
