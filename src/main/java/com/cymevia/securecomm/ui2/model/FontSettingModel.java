/*
 * Supplies the font-size choices and the current size to a presenter, and saves a newly chosen
 * size to preferences. setPresenter must be called before loadData, because loadData hands the
 * sizes, their names and the stored size to that presenter.
 */
package com.cymevia.securecomm.ui2.model;

import android.content.Context;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.presenter.IFontSettingPresenter;

/**
 * 設置字體大小 數據
 */
public class FontSettingModel implements IFontSettingModel {
    private IFontSettingPresenter presenter;
    private Context context;
    
    public FontSettingModel(Context context) {
        this.context = context;
    }
    
    public int[] getFontSize() {
        // These values pair with getFontSizeName by array position, from 0 with font_medium up to
        // 8 with the_largest.
        return new int[]{0, 1, 2, 4, 8};
    }
    
    public String[] getFontSizeName() {
        return new String[]{
                context.getString(R.string.font_medium),
                context.getString(R.string.font_large),
                context.getString(R.string.slightly_large),
                context.getString(R.string.font_extra_large),
                context.getString(R.string.the_largest)
        };
    }

    public int getCurrentSize(){
        return PreferenceUtil.getInstance().getFontSize();
    }

    @Override
    public boolean doChangeFontSize(int size) {
        // When the size equals the stored value, returns false without writing. When it differs,
        // stores it and returns true.
        if (PreferenceUtil.getInstance().getFontSize() != size){
            PreferenceUtil.getInstance().setFontSize(size);
            return true;
        }
        return false;
    }

    @Override
    public void loadData() {
        presenter.setData(getFontSize(),getFontSizeName(),getCurrentSize());
    }

    @Override
    public void setPresenter(IFontSettingPresenter presenter) {
        this.presenter = presenter;
    }




}
