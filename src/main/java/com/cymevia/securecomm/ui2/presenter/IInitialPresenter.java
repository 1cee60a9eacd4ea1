/*
 * Startup: initialise, knowing whether it follows registration, then move to the next page.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IInitialPresenter {
    void doInit(boolean isFromRegister);
    void goNextPage();
}
