/*
 * Lets the user pick a dialling country from a list and hands the choice back to the caller.
 * onCreate builds a presenter over a model, wires the views, then asks the presenter to load. The
 * presenter answers through setData, which builds the adapter that the search field then filters.
 * A row tap goes back through onCountryCodeClick to the presenter, which saves the choice before
 * the activity closes with RESULT_OK; the back key closes with RESULT_CANCELED.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.model.CountryCodeModel;
import com.cymevia.securecomm.ui2.model.data.CountryCode;
import com.cymevia.securecomm.ui2.presenter.CountryCodePresenter;
import com.cymevia.securecomm.ui2.presenter.ICountryCodePresenter;
import com.cymevia.securecomm.ui2.view.adapter.CountryCodeAdapter;

import java.util.Locale;

/**
 * Country picker for phone numbers. The major countries come first, then every country by
 * initial letter; the search field filters by name or dial code. The chosen country is saved in
 * preferences (country code, ISO3 code, "+dial" and display name) and RESULT_OK is returned;
 * callers re-read the preferences in onActivityResult.
 */
public class CountryCodeActivity extends BaseActivity implements ICountryCodeView, CountryCodeAdapter.CountryCodeEventListener {
    private static final String TAG = CountryCodeActivity.class.getSimpleName();

    private ICountryCodePresenter presenter;
    private CountryCodeAdapter adapter;

    Toolbar toolbar;
    RecyclerView recyclerView;
    EditText searchEditText;
    ImageButton btnClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_code);
        disableMqtt();

        // The model gets a handler on the main looper; setData replaces the adapter and touches
        // views, so its results have to reach the main thread.
        presenter = new CountryCodePresenter(new CountryCodeModel(this, new Handler(Looper.getMainLooper())), this);
        initView();
        // Runs after initView so that setData finds recyclerView and searchEditText already bound.
        presenter.loadData();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        searchEditText = findViewById(R.id.searchEditText);
        btnClear = findViewById(R.id.bt_clear);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_country_code);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        btnClear.setVisibility(View.GONE);
        // Clearing the text fires the watcher below, which hides this button and filters on the
        // empty string.
        btnClear.setOnClickListener(v -> searchEditText.setText(""));
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty here, so the button stays hidden, though
                // the filter still gets the untrimmed text.
                btnClear.setVisibility(s.toString().trim().length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing before the lists have loaded has nothing to filter yet.
                if (adapter != null) {
                    adapter.getFilter().filter(editable.toString().toLowerCase(Locale.getDefault()));
                }
            }
        });
    }

    @Override
    public void setData(CountryCode[] data, CountryCode[] recent_data) {
        // The presenter passes the major list first and the full list second.
        adapter = new CountryCodeAdapter(this, data, recent_data);
        adapter.setEventListener(this);
        recyclerView.setAdapter(adapter);
        // Each call builds a fresh adapter with no filter, so text typed before the data arrived
        // is applied again here.
        if (searchEditText.getText().length() > 0) {
            adapter.getFilter().filter(searchEditText.getText().toString().toLowerCase(Locale.getDefault()));
        }
    }

    @Override
    public void onCountryCodeClick(CountryCode countryCode) {
        // Saved before the result is set, so the caller's onActivityResult already reads the new
        // preferences.
        presenter.saveCountryCode(countryCode);
        setResult(RESULT_OK);
        finishWithAnimate();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
