/*
 * Reads the default locale index and saves a chosen locale category.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IAppLanguagePresenter {
    int getDefaultLocale();
    void saveLocale(int category);
}
