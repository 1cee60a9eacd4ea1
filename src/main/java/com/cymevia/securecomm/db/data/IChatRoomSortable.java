/*
 * Requires a boxed last update time and a favorite flag, both supplied by GroupInfo.
 */
package com.cymevia.securecomm.db.data;

public interface IChatRoomSortable {
    Long getLastUpdateTime();
    boolean getFavorite();
}
