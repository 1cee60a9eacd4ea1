/*
 * Contract for reading the default locale position and saving a chosen position.
 */
package com.cymevia.securecomm.ui2.model;

public interface IAppLanguageModel {
    int getDefaultLocale();

    void saveLocale(int position);
}
