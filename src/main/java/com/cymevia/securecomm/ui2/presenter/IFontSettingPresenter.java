/*
 * Font-size screen: resume, change size, and receive sizes, titles and the selection.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IFontSettingPresenter {
    void viewResume();
    void doChangeFontSize(int percent);
    void setData(int[] fontSize, String[] fontTitle, int selected);
}
