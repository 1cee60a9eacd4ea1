/*
 * Lets the user choose a font size from a list and reports the outcome through the activity
 * result. A presenter built with a FontSettingModel drives the screen: each onResume calls
 * viewResume, and setData, declared in IFontSettingView, fills the list. The Done menu item sends
 * the adapter's current size to the presenter, and the two result methods close the screen with
 * RESULT_OK or RESULT_CANCELED.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.model.FontSettingModel;
import com.cymevia.securecomm.ui2.presenter.FontSettingPresenter;
import com.cymevia.securecomm.ui2.presenter.IFontSettingPresenter;
import com.cymevia.securecomm.ui2.view.adapter.FontSizeAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class FontSettingActivity extends BaseActivity implements IFontSettingView {

    private IFontSettingPresenter presenter;

    /**
     * Package-private; it is looked up in initComponent and must be set before setData runs.
     */
    RecyclerView listFontSize;

    private FontSizeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_setting);
        changeFontSize = false;

        presenter = new FontSettingPresenter(this, new FontSettingModel(this));

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.font_size);

            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        listFontSize = findViewById(R.id.listFontSize);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.viewResume();
    }

    /**
     * Rebuilds the layout manager and adapter on every call, passing the arrays and position
     * unchanged to a new FontSizeAdapter.
     */
    @Override
    public void setData(int[] sizes, String[] fontNames, int fontPos) {

        LinearLayoutManager llm = new LinearLayoutManager(FontSettingActivity.this, LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listFontSize.getContext(), llm.getOrientation());

        listFontSize.setLayoutManager(llm);
        // Only the first call adds the divider; without this check, each later call would stack
        // another divider on the list.
        if (listFontSize.getItemDecorationCount() == 0) {
            listFontSize.addItemDecoration(dividerItemDecoration);
        }

        adapter = new FontSizeAdapter(this, sizes, fontNames, fontPos);
        listFontSize.setAdapter(adapter);
    }

    @Override
    public void doneChangeFontSize() {
        // RESULT_OK tells the caller the size was changed.
        setResult(RESULT_OK);

        finishWithAnimate();
    }

    @Override
    public void cancelChangeFontSize() {
        setResult(RESULT_CANCELED);

        finishWithAnimate();
    }

    /**
     * Back finishes without calling setResult here, so the caller gets the default RESULT_CANCELED
     * unless a result was set earlier.
     */
    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.done_action:
                // The adapter is created in setData, so Done can report a size only after the
                // presenter has supplied the data.
                presenter.doChangeFontSize(adapter.getCurrentSize());
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_action, menu);

        MenuItem doneItem = menu.findItem(R.id.done_action);
        SpannableString spanString = new SpannableString(getString(R.string.btn_done));
        // Colors the whole Done title, from 0 to its length, with the theme's highlight color.
        spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, spanString.length(), 0);
        doneItem.setTitle(spanString);

        return super.onCreateOptionsMenu(menu);
    }
}
