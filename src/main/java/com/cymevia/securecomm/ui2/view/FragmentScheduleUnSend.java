/*
 * Shows the scheduled entries for the main account and one topic in a RecyclerView, with a
 * progress bar, and loads them through ScheduleViewModel. The host context must implement
 * OnScheduleFragmentInteractionListener, because item clicks and delete errors are passed to it.
 * onCreateView reads the topic and creates the view model before onViewCreated attaches observers
 * to that view model, so that order is required. The list is reloaded with the current sync time
 * on every onResume, on each refreshContent call and after every successful delete.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.databinding.FragmentScheduleUnSendBinding;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.ScheduleItemAdapter;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

import java.util.ArrayList;

public class FragmentScheduleUnSend extends Fragment {
    private static String TAG = FragmentScheduleUnSend.class.getSimpleName();
    private static String ARG_TOPIC = "topic";

    /**
     * Main account read from preferences in onAttach; every load and the adapter use it.
     */
    protected String account;
    private String topic;
    private FragmentScheduleUnSendBinding binding;
    public static FragmentScheduleUnSend instance;
    private OnScheduleFragmentInteractionListener mListener;
    private ScheduleViewModel scheduleViewModel;
    private ScheduleItemAdapter mAdapter;
    /**
     * Empty list given to the adapter at creation; later rows arrive through mAdapter.setData.
     */
    private ArrayList<ScheduleBean> scheduleBeans = new ArrayList<>();

    /**
     * The topic goes into the arguments bundle rather than a field, so the fragment manager keeps
     * it when it recreates the fragment; onCreateView reads it back.
     */
    public static FragmentScheduleUnSend newInstance(String _topic) {
        FragmentScheduleUnSend fragment = new FragmentScheduleUnSend();
        Bundle args = new Bundle();
        args.putString(ARG_TOPIC, _topic);
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnScheduleFragmentInteractionListener {
        void showMoreBottomSheetDialog(ScheduleBean scheduleBean);
        void showErrorToast(int errorCode);
    }

    public FragmentScheduleUnSend() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The account is read before the listener check, so it is set even when the check then
        // throws.
        this.account = PreferenceUtil.getInstance().getMainAccount();
        if (context instanceof OnScheduleFragmentInteractionListener) {
            mListener = (OnScheduleFragmentInteractionListener)context;
        } else  {
            // Attaching to any context that lacks the callback interface fails at once instead of
            // failing later on the first click or delete error.
            throw new RuntimeException(context.toString()
                    + " must implement OnScheduleFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without arguments the topic stays null and is passed as null to every getScheduleInfo
        // call.
        if (getArguments() != null) {
            topic = getArguments().getString(ARG_TOPIC);
        }
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_schedule_un_send, container, false);
        // ViewModelProvider(this) scopes the view model to this fragment instance; it has to exist
        // here because onViewCreated observes its LiveData fields.
        scheduleViewModel = new ViewModelProvider(this).get(ScheduleViewModel.class);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.recyclerView.setHasFixedSize(true);
        mAdapter = new ScheduleItemAdapter(getActivity(), scheduleBeans, scheduleViewModel, account, true);
        binding.recyclerView.setAdapter(mAdapter);
        // The lambda's scheduleBeans shadows the list field; it is the single ScheduleBean of the
        // clicked row, passed on to the host's bottom sheet.
        mAdapter.setOnItemClickListener((buttonView, scheduleBeans) -> {
            mListener.showMoreBottomSheetDialog(scheduleBeans);
        });

        // The observers are tied to the view lifecycle, so they are removed when the view is
        // destroyed and are not added twice when it is recreated.
        scheduleViewModel.isLoading.observe(getViewLifecycleOwner(), _isLoading -> {
            if (_isLoading) {
                showRefreshProgress();
            } else {
                hideRefreshProgress();
            }
        });

        // 1 means the delete succeeded; any other value is an error code
        scheduleViewModel.deleteScheduleMsgStatus.observe(getViewLifecycleOwner(), result -> {
            // A successful delete triggers a full reload instead of removing the row locally, so
            // the list matches what the view model returns.
            if (result == 1) {
                scheduleViewModel.getScheduleInfo(account, SyncTimeUtil.getTime(), topic);
            } else {
                mListener.showErrorToast(result);
            }
        });

        scheduleViewModel.scheduleMessageBeans.observe(getViewLifecycleOwner(), scheduleBeans -> {
            // A null or empty result hides the list but leaves the previous rows in the adapter;
            // they show again only after a non-empty result replaces them.
            if (null != scheduleBeans && scheduleBeans.size() > 0) {
                mAdapter.setData(scheduleBeans);
                binding.recyclerView.setVisibility(View.VISIBLE);
            } else {
                binding.recyclerView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment comes to the foreground, including the first time it is
        // shown.
        scheduleViewModel.getScheduleInfo(account, SyncTimeUtil.getTime(), topic);
    }

    /**
     * Public hook for the host to force the same reload that onResume does.
     */
    public void refreshContent() {
        scheduleViewModel.getScheduleInfo(account, SyncTimeUtil.getTime(), topic);
    }

    private void showRefreshProgress() {
        if (binding.progressBar != null) {
            binding.progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideRefreshProgress() {
        if (binding.progressBar != null) {
            binding.progressBar.setVisibility(View.GONE);
        }
    }
}
