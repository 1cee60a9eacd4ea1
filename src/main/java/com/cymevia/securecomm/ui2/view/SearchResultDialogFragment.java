/*
 * Dialog that searches group messages sent by one contact and shows the results in a child
 * SearchResultTabFragment. The caller sets contact, group info and the other values through the
 * setters before the dialog is shown, because onResume reads contact and groupInfo to start the
 * search through SearchResultViewModel. The view model's loading flag toggles a progress bar, and
 * each non-null result list makes the tab fragment refresh in contact search mode.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.databinding.SearchResultDialogBinding;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.viewmodel.SearchResultViewModel;

public class SearchResultDialogFragment extends DialogFragment {

    private static final String TAG = SearchResultDialogFragment.class.getSimpleName();
    /**
     * Set through setOnCallbackResult; the interface carries a request code and an untyped data
     * object.
     */
    public CallbackResult callbackResult;
    private SearchResultDialogBinding binding;
    private Contact contact;
    private ChatRoom chatRoom;
    private GroupInfo groupInfo;
    private boolean isGroup;
    private int requestCode;
    private SearchResultViewModel searchResultViewModel;
    private SearchResultTabFragment searchResultTabFragment;

    public interface CallbackResult {
        void sendResult(int requestCode, Object dataBean);
    }

    public void setOnCallbackResult(CallbackResult _callbackResult){
        callbackResult = _callbackResult;
    }

    public SearchResultDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.search_result_dialog, container, false);
        // The view model is scoped to this dialog and created here, so onViewCreated and onResume
        // can both use it.
        searchResultViewModel = new ViewModelProvider(this).get(SearchResultViewModel.class);

        initSearchTabFragment();
        return binding.getRoot();
    }

    private void initSearchTabFragment() {
        // The tab fragment goes into this dialog's child fragment manager, placed in
        // searchResultDialogContainer. commitAllowingStateLoss avoids an exception when the
        // activity state is already saved, but the add may then be lost.
        searchResultTabFragment = SearchResultTabFragment.newInstance(4);
        if(!searchResultTabFragment.isAdded()){
            getChildFragmentManager().beginTransaction()
                    .add(R.id.searchResultDialogContainer, searchResultTabFragment)
                    .show(searchResultTabFragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no contact the title keeps its layout text, but the search below still runs, with a
        // null contact.
        if (null != contact) {
            binding.searchResultDialogTitle.setText(contact.getDisplayName());
        }
        if (searchResultViewModel != null) {
            String account = PreferenceUtil.getInstance().getMainAccount();
            // The search runs again on every resume, with the current contact and groupInfo.
            searchResultViewModel.doSearchGroupMessageByUser(account, contact, groupInfo, "");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the dialog's title area; the feature has to be requested before the dialog's
        // content is set, which happens after onCreateDialog returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Used as the app bar's top margin so it sits below the status bar; with a 24 px status
        // bar the app bar starts 24 px from the top.
        int statusBarHeight = Tools.getStatusBarHeight();

        // These new params replace the app bar's layout params, so its parent must be a
        // RelativeLayout.
        RelativeLayout.LayoutParams appBarRlParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT
                , RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        appBarRlParam.setMargins(0, statusBarHeight, 0, 0);

        binding.appBar.setLayoutParams(appBarRlParam);

        binding.closeBtn.setOnClickListener(v -> {
            this.dismiss();
        });

        // Observers follow the view lifecycle and are dropped when the dialog's view is destroyed.
        searchResultViewModel.isLoading.observe(getViewLifecycleOwner(), _isLoading -> {
            if (_isLoading) {
                showRefreshProgress();
            } else {
                hideRefreshProgress();
            }
        });

        searchResultViewModel.searchResultList.observe(getViewLifecycleOwner(), searchResultBeans -> {
            // The results themselves are not passed on; the tab fragment is only told to refresh
            // in CONTACT_SEARCH_MODE.
            if (searchResultBeans != null && searchResultTabFragment != null) {
                searchResultTabFragment.refreshAllContent(ConstantUtil.SearchMode.CONTACT_SEARCH_MODE);
            }
        });
    }

    private void showRefreshProgress() {
        if (binding.searchProgressBar != null) {
            binding.searchProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideRefreshProgress() {
        if (binding.searchProgressBar != null) {
            binding.searchProgressBar.setVisibility(View.GONE);
        }
    }

    private void sendDataResult(){
    }

    /**
     * Must be called before the dialog resumes, since onResume reads this value for the title and
     * the search.
     */
    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void setChatRoom(ChatRoom chatRoom) {
        this.chatRoom = chatRoom;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public void setGroup(boolean _isGroup){
        isGroup = _isGroup;
    }

    public void setRequestCode(int code){
        requestCode = code;
    }
}
