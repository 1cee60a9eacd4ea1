/*
 * Settings screen with two switches, one for sticker preview and one for sticker suggestion, each
 * mirroring a stored preference. initView loads each switch from PreferenceUtil. Every click
 * writes that switch's new checked state back.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

public class StickerSuggestionActivity extends BaseActivity {

    private static final String TAG = StickerSuggestionActivity.class.getSimpleName();

    Toolbar toolbar;
    Switch switchStickerPreview;
    Switch switchStickerSuggestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sticker_suggestion);

        changeFontSize = false;

        initView();


    }

    private void initView() {

        toolbar = findViewById(R.id.toolbar);

        switchStickerPreview = findViewById(R.id.switchStickerPreview);
        switchStickerSuggestion = findViewById(R.id.switchStickerSuggestion);

        switchStickerPreview.setOnClickListener(onClickListener);

        switchStickerSuggestion.setOnClickListener(onClickListener);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setChecked does not trigger the click listener, so loading the stored values writes
        // nothing back.
        switchStickerPreview.setChecked(PreferenceUtil.getInstance().getStickerPreview());

        switchStickerSuggestion.setChecked(PreferenceUtil.getInstance().getStickerSuggestion());

    }

    private void updateStickerPreview (boolean value){
        PreferenceUtil.getInstance().setStickerPreview(value);
    }

    private void updateStickerSuggestion (boolean value){
        PreferenceUtil.getInstance().setStickerSuggestion(value);
    }


    /**
     * One listener serves both switches and tells them apart by view id. When a Switch is clicked
     * it toggles before this listener runs, so isChecked already holds the new value.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){

                case R.id.switchStickerPreview:
                    updateStickerPreview(switchStickerPreview.isChecked());
                    break;

                case R.id.switchStickerSuggestion:
                    updateStickerSuggestion(switchStickerSuggestion.isChecked());
                    break;
            }
        }
    };



    @Override
    public void onBackPressed() {
        // Back closes the screen through finishWithAnimate; the preferences have already been
        // saved on each click.
        finishWithAnimate();
    }
}
