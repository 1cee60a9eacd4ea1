/*
 * Contract for loading the country-code lists through a callback and saving the chosen country.
 */
package com.cymevia.securecomm.ui2.model;

public interface ICountryCodeModel {
    void loadCountryCode(ICallBack iCallBack);
    void saveCountryCode(String cc3,String countryCode,String diaCode,String displayName);
}
