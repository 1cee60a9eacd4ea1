/*
 * Chat list presenter with a quick preload and a full load.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IChatPresenter {
    void preloadData();
    void loadData();
}
