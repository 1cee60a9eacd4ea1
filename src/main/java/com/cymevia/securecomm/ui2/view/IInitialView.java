/*
 * Startup screen contract: goes to an InitialActivity.NextPage with a deep link, or shows update,
 * registration failure, unknown error, OS update or forced update dialogs.
 */
package com.cymevia.securecomm.ui2.view;

public interface IInitialView {

    void goNextPage(InitialActivity.NextPage nextPage, String deepLink);

    void showUpdateDialog(String deepLink);

    void showRegisterGCMFailDialog();

    void showUnKnownErrorDialog();

    void showUpdateOsDialog();

    void showForceUpdateDialog(String errorMessage);
}
