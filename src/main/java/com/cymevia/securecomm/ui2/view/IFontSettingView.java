/*
 * Font size picker fed parallel size and label arrays, with done and cancel callbacks.
 */
package com.cymevia.securecomm.ui2.view;

public interface IFontSettingView {
    void setData(int[] data, String[] time, int curdata);

    void doneChangeFontSize();

    void cancelChangeFontSize();
}
