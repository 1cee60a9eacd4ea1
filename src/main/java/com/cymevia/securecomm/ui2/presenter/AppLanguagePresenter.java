/*
 * Passes the chosen locale index from the UI to the language model and returns the model's default
 * locale unchanged.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.ui2.model.IAppLanguageModel;

public class AppLanguagePresenter implements IAppLanguagePresenter {
    private IAppLanguageModel model;

    public AppLanguagePresenter(IAppLanguageModel model) {
        this.model = model;
    }

    @Override
    public void saveLocale(int index) {
        model.saveLocale(index);
    }

    @Override
    public int getDefaultLocale() {
        return model.getDefaultLocale();
    }
}
