/*
 * Loads country codes for a picker and saves the chosen one.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.ui2.model.data.CountryCode;

public interface ICountryCodePresenter {
    void loadData();
    void saveCountryCode(CountryCode countryCode);
}
