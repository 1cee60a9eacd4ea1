/*
 * Settings view contract with one hook that refreshes the shown nickname.
 */
package com.cymevia.securecomm.ui2.view;

public interface ISettingView {
    void refreshNickName();
}
