package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.model.AppLanguageModel;
import com.cymevia.securecomm.ui2.presenter.AppLanguagePresenter;
import com.cymevia.securecomm.ui2.presenter.IAppLanguagePresenter;
import com.cymevia.securecomm.ui2.view.adapter.AppLanguageAdapter;

/**
 * Language setting. Picking another language saves it and restarts the main screen, whose
 * onCreate applies the stored locale to the whole app.
 */
public class AppLanguageActivity extends BaseActivity implements AppLanguageAdapter.AppLanguageEventListener {
    private static final String TAG = AppLanguageActivity.class.getSimpleName();

    private IAppLanguagePresenter presenter;
    private AppLanguageAdapter adapter;
    private int currentLocale;

    Toolbar toolbar;
    ExpandableListView listLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_language);

        presenter = new AppLanguagePresenter(new AppLanguageModel(this));
        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        listLanguage = findViewById(R.id.listLanguage);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_app_language);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        currentLocale = presenter.getDefaultLocale();
        adapter = new AppLanguageAdapter(this, currentLocale);
        adapter.setEventListener(this);
        listLanguage.setAdapter(adapter);
        listLanguage.setGroupIndicator(null);
        listLanguage.expandGroup(0);
        // The single group has an empty header; collapsing it would hide every language.
        listLanguage.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
    }

    @Override
    public void checkedChange(int num) {
        if (num == currentLocale) {
            return;
        }
        presenter.saveLocale(num);
        currentLocale = num;

        // Screens already created keep the old language, so the task restarts from the main
        // screen.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
