/*
 * Forward and share actions for selected chat rooms and groups: load targets, forward or keep
 * forwarding, optionally to all, and share a contact, post, group invite link or kanban card with
 * the chosen targets.
 */
package com.cymevia.securecomm.ui2.presenter;

import java.util.ArrayList;

public interface IForwardPresenter {
    void doLoadData();
    void doForward(ArrayList<Object> chatrooms, ArrayList<Object> groups, boolean forAll);
    void doKeepForward(ArrayList<Object> chatrooms, ArrayList<Object> groups, boolean forAll);
    void doShareContact(String kanbanWorkspaceId, ArrayList<Object> data);
    void doSharePost(String postId, ArrayList<Object> data);
    void doShareGroupInviteLink(String link, ArrayList<Object> data);
    void doShareKanbanCard(String kanbanCardId, ArrayList<Object> data);
}
