/*
 * Main screen: resume, release, contact upload check, and refresh check.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IMainPresenter {
    void viewResume();
    void release();
    void checkUploadContact();
    void checkIfNeedRefresh();
}
