/*
 * Loads the country-code list for a picker view through the model, showing a progress dialog until
 * the model calls back, and saves a picked code through the same model.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.ui2.model.ICallBack;
import com.cymevia.securecomm.ui2.model.ICountryCodeModel;
import com.cymevia.securecomm.ui2.model.data.CountryCode;
import com.cymevia.securecomm.ui2.view.ICountryCodeView;

import java.util.HashMap;

public class CountryCodePresenter implements ICountryCodePresenter {
    private static final String TAG = CountryCodePresenter.class.getSimpleName();

    private ICountryCodeView view;
    private ICountryCodeModel model;

    public CountryCodePresenter(ICountryCodeModel model, ICountryCodeView view) {
        this.model = model;
        this.view = view;
    }

    @Override
    public void loadData() {
        view.showProgressDialog();
        // On success the data must be a HashMap whose "major" and "normal" entries hold
        // CountryCode arrays, or the casts throw; the dialog is hidden on both outcomes.
        model.loadCountryCode(new ICallBack() {
            @Override
            public void onSuccess(Object data) {
                view.hideProgressDialog();
                HashMap map = (HashMap) data;
                view.setData((CountryCode[]) map.get("major"), (CountryCode[]) map.get("normal"));
            }

            @Override
            public void onFail() {
                view.hideProgressDialog();
                view.showErrorToast();
            }
        });

    }

    @Override
    public void saveCountryCode(CountryCode countryCode) {
        // The dial code is saved with a leading "+", so 44 becomes "+44".
        model.saveCountryCode(countryCode.getCca3(), countryCode.getCca2(), "+" + countryCode.getDialCode(), countryCode.getName());
    }


}
