/*
 * Font-size setting contract. A model given a presenter through setPresenter loads data for that
 * presenter and applies size changes.
 */
package com.cymevia.securecomm.ui2.model;

import com.cymevia.securecomm.ui2.presenter.IFontSettingPresenter;

public interface IFontSettingModel {

    public boolean doChangeFontSize(int at);

    void setPresenter(IFontSettingPresenter presenter);

    void loadData();
}
