/*
 * Phone settings view: private toggle, update time refresh and return to settings.
 */
package com.cymevia.securecomm.ui2.view;

public interface IPhoneSettingView extends IBaseView {
    void setPrivateChecked(boolean isChecked);

    void refreshUpdateTime();

    void goSettingActivity();
}
