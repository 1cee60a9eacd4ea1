/*
 * Builds its toolbar, progress bar and list in code inside the bound root layout, then has a view
 * model fetch the recommended accounts for the current account. Two LiveData values drive the
 * screen: the account list replaces the adapter's data, and the loading flag shows or hides the
 * progress bar. Both are observed with this activity as lifecycle owner, so updates apply only
 * while it is active. A tap hands the account's name to the running main screen, which shows a
 * card or opens a chat.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.databinding.ActivityOfficialAccountBinding;
import com.cymevia.securecomm.ui2.model.data.OfficialAccountData;
import com.cymevia.securecomm.ui2.view.adapter.OfficialAccountAdapter;
import com.cymevia.securecomm.ui2.viewmodel.OfficialAccountViewModel;

import java.util.ArrayList;

/**
 * The recommended official (bot) accounts, by category. Tapping one looks the account up and
 * opens its card or chat through the main screen.
 */
public class OfficialAccountActivity extends BaseActivity implements OfficialAccountAdapter.OnItemClickListener {
    private static final String TAG = OfficialAccountActivity.class.getSimpleName();

    private ActivityOfficialAccountBinding binding;
    private OfficialAccountViewModel viewModel;
    private OfficialAccountAdapter adapter;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_official_account);
        // Lets bindings in the layout observe LiveData with this activity's lifecycle.
        binding.setLifecycleOwner(this);

        // The layout is a plain vertical container; the toolbar and list are added here.
        LinearLayout root = (LinearLayout) binding.getRoot();
        Toolbar toolbar = new Toolbar(this);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The horizontal style with indeterminate set draws a moving bar; it stays gone until
        // isLoading reports true.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RecyclerView recyclerView = new RecyclerView(this);
        // Height 0 with weight 1 makes the list fill the space left below the toolbar and the
        // progress bar.
        root.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_offical_accounts);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts empty; the list observer below fills it.
        adapter = new OfficialAccountAdapter(this, new ArrayList<>(), account);
        adapter.setOnItemClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The provider keeps the same view model across configuration changes, but getRecommendBot
        // below is called on every create, so a rotation requests the list again.
        viewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                .get(OfficialAccountViewModel.class);
        viewModel.officialAccountDataList.observe(this, list -> adapter.setData(list));
        viewModel.isLoading.observe(this, loading -> progressBar.setVisibility(loading ? View.VISIBLE : View.GONE));
        viewModel.getRecommendBot(account);
    }

    @Override
    public void onItemClick(View view, OfficialAccountData obj, int position) {
        // A null item or an item with an empty name is ignored.
        if (obj == null || obj.getName().isEmpty()) {
            return;
        }
        MainActivity mainActivity = MainActivity.getInstance();
        // When no main screen instance exists, the tap does nothing.
        if (mainActivity != null) {
            mainActivity.showContactCardOrEnterChatroom(obj.getName());
        }
    }
}
