/*
 * Lets the user pick a bank, or one branch of a bank, from a searchable list built from JSON in
 * raw resources, and hands the choice back to the caller as an activity result. The
 * PARAM_GET_BRANCH_BY_BANKCODE extra read in onCreate fixes the mode for the life of the screen:
 * without it, initView and setData show banks; with it, they show the branches of that bank code.
 * Typing in the search box feeds the adapter's filter. A row click comes back through the adapter
 * listener, which sets RESULT_OK with the code and a display string and finishes.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.ui2.model.data.BankCodeData;
import com.cymevia.securecomm.ui2.model.data.BranchCodeData;
import com.cymevia.securecomm.ui2.presenter.CountryCodePresenter;
import com.cymevia.securecomm.ui2.view.adapter.BankCodeAdapter;
import com.cymevia.securecomm.ui2.view.adapter.BranchCodeAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class BankCodeActivity extends BaseActivity implements BankCodeAdapter.EventListener, BranchCodeAdapter.EventListener {

    private static final String TAG = CountryCodePresenter.class.getSimpleName();

    /**
     * Result extras: PARAM_BANK_RESULT and PARAM_BRANCH_RESULT carry the code and name joined by a
     * space for display, while PARAM_BANK_CODE and PARAM_BRANCH_CODE carry the code alone.
     */
    public static final String PARAM_BANK_RESULT = "PARAM_BANK_RESULT";
    public static final String PARAM_BANK_CODE = "PARAM_BANK_CODE";
    public static final String PARAM_BRANCH_RESULT = "PARAM_BRANCH_RESULT";
    public static final String PARAM_BRANCH_CODE = "PARAM_BRANCH_CODE";
    /**
     * Input extra; when present, the screen lists the branches of this bank code instead of the
     * banks.
     */
    public static final String PARAM_GET_BRANCH_BY_BANKCODE = "PARAM_GET_BRANCH_BY_BANKCODE";

    /**
     * Null means bank mode; it is set only in onCreate, before initView and setData read it.
     */
    String mBankCode = null;

    RecyclerView recyclerView;

    /**
     * Holds a BankCodeAdapter or a BranchCodeAdapter depending on the mode; the search watcher
     * casts it to Filterable, so either adapter must implement that interface.
     */
    private RecyclerView.Adapter adapter;
    Toolbar toolbar;
    EditText searchEditText;
    AppBarLayout appBar;
    ImageButton btnClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_code);

        if (getIntent() != null && getIntent().hasExtra(PARAM_GET_BRANCH_BY_BANKCODE)) {
            mBankCode = getIntent().getStringExtra(PARAM_GET_BRANCH_BY_BANKCODE);
        }

        initView();
    }

    private void initView() {
        recyclerView = findViewById(R.id.recyclerView);
        toolbar = findViewById(R.id.toolbar);
        appBar = findViewById(R.id.appBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (mBankCode == null) {
            toolbar.setTitle(Tools.getMarketingDrawText("marketing_bank_title"));
        } else {
            toolbar.setTitle(Tools.getMarketingDrawText("marketing_my_profile_setting_bank_branch"));
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(mDividerItemDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);
        searchEditText = findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that is only whitespace counts as empty and hides the clear button.
                if (s.toString().trim().length() == 0) {
                    btnClear.setVisibility(View.GONE);
                } else {
                    btnClear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The query is lowercased with the device locale before filtering, so the
                // adapter's filter receives lowercase text only.
                String text = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
                ((Filterable) adapter).getFilter().filter(text);
            }
        });

        // btnClear is looked up after the watcher is registered; the watcher only touches it when
        // the text changes, which happens after initView has finished.
        btnClear = findViewById(R.id.bt_clear);
        btnClear.setVisibility(View.GONE);
        // Clearing the text fires the watcher, which hides this button and runs the filter with an
        // empty query.
        btnClear.setOnClickListener(v -> searchEditText.setText(""));

        setData();
    }

    @Override
    public void onBackPressed() {
        // Marks the pick as cancelled; super then finishes the screen with the slide-out animation
        // from BaseActivity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    public void setData() {
        try {
            // Bank mode lists every bank with this activity as the click listener; branch mode
            // lists the branches of mBankCode.
            if (mBankCode == null) {
                BankCodeData bankData = getBankData(R.raw.bank);
                adapter = new BankCodeAdapter(this, bankData.getArray());
                ((BankCodeAdapter) adapter).setEventListener(this);
                recyclerView.setAdapter(adapter);
            } else {
                BranchCodeData data = getBranchData(R.raw.sun_num, mBankCode);
                if (data != null) {
                    adapter = new BranchCodeAdapter(this, data.getBranch());
                    ((BranchCodeAdapter) adapter).setEventListener(this);
                } else {
                    // An unknown bank code yields an empty list, so no click listener is needed.
                    BranchCodeData.BranchBean[] bean = new BranchCodeData.BranchBean[0];
                    adapter = new BranchCodeAdapter(this, bean);
                }
                recyclerView.setAdapter(adapter);
            }
        } catch (IOException e) {
            // If reading fails, no adapter is set and the list stays empty.
            e.printStackTrace();
        }
    }

    private BankCodeData getBankData(int country) throws IOException {
        // Bank data already held by DataManager is returned without reading the resource; data
        // parsed below is returned but not stored there.
        if (DataManager.getInstance().getBankCodeData() != null) {
            return DataManager.getInstance().getBankCodeData();
        }


        StringBuilder builder = new StringBuilder();
        InputStream inputStream = getResources().openRawResource(country);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        String row = "";
        // Lines are joined without separators, which keeps JSON valid because line breaks in it
        // are only whitespace between tokens.
        while ((row = bufferedReader.readLine()) != null) {
            builder.append(row);
        }

        bufferedReader.close();
        inputStream.close();

        Gson gson = new Gson();

        return DataManager.fromJson(gson, builder.toString(), BankCodeData.class);
    }

    private BranchCodeData getBranchData(int country, String bankCode) throws IOException {

        // Uses the branch array held by DataManager when present; otherwise it parses the raw
        // resource, whose top level is an array of per-bank entries.
        BranchCodeData[] dataList = null;
        if (DataManager.getInstance().getBranchCodeArray() == null) {
            StringBuilder builder = new StringBuilder();
            InputStream inputStream = getResources().openRawResource(country);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String row = "";
            while ((row = bufferedReader.readLine()) != null) {
                builder.append(row);
            }

            bufferedReader.close();
            inputStream.close();

            Gson gson = new Gson();
            dataList = DataManager.fromJson(gson, builder.toString(), BranchCodeData[].class);

        } else {
            dataList = DataManager.getInstance().getBranchCodeArray();
        }
        // Linear search: the first entry whose number equals bankCode is returned, and null is
        // returned when none matches.
        for (BranchCodeData branch : dataList) {
            if (bankCode.equals(branch.getNum())) {
                return branch;
            }
        }

        return null;
    }

    @Override
    public void onBankCodeClick(BankCodeData.BankBean bean) {
        Intent intent = new Intent();
        // The display string is the code, then the name, so a bank with number 812 and name
        // Example gives "812 Example".
        intent.putExtra(PARAM_BANK_RESULT, bean.getNum() + " " + bean.getName());
        intent.putExtra(PARAM_BANK_CODE, bean.getNum());
        setResult(RESULT_OK, intent);
        finishWithAnimate();
    }

    @Override
    public void onBranchCodeClick(BranchCodeData.BranchBean bean) {
        Intent intent = new Intent();
        // Same format for a branch: the branch number, a space, then the branch name.
        intent.putExtra(PARAM_BRANCH_RESULT, bean.getBranchNum() + " " + bean.getBranchName());
        intent.putExtra(PARAM_BRANCH_CODE, bean.getBranchNum());


        setResult(RESULT_OK, intent);
        finishWithAnimate();
    }

}
