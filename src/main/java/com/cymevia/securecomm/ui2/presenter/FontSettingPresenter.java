/*
 * Links the font-size screen to its model. viewResume hands this presenter to the model before
 * loading, and setData is the way back that forwards sizes, titles and the selected index to the
 * view. A size change tells the view to apply or cancel, depending on the model's boolean result.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.ui2.model.IFontSettingModel;
import com.cymevia.securecomm.ui2.view.IFontSettingView;

public class FontSettingPresenter implements IFontSettingPresenter {
    private IFontSettingView view;
    private IFontSettingModel model;

    public FontSettingPresenter(IFontSettingView view, IFontSettingModel model) {
        this.view = view;
        this.model = model;
    }

    @Override
    public void viewResume() {
        model.setPresenter(this);
        model.loadData();
    }

    @Override
    public void doChangeFontSize(int percent) {
        if (model.doChangeFontSize(percent))
            view.doneChangeFontSize();
        else
            view.cancelChangeFontSize();
    }

    @Override
    public void setData(int[] percent, String[] title, int selected) {
        view.setData(percent, title, selected);
    }

}
