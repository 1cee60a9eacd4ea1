/*
 * Fragment that lists the scheduled messages sent by the main account for the topic given to
 * newInstance. A fragment-scoped ScheduleViewModel supplies the data. onResume and refreshContent
 * ask it to load the list, and observers on its LiveData fill the adapter, show or hide the
 * progress bar and reload the list after a successful delete. The host context must implement
 * OnScheduleFragmentInteractionListener, which receives item clicks and delete error codes.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.databinding.FragmentScheduleSentBinding;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.ScheduleItemAdapter;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

import java.util.ArrayList;

public class FragmentScheduleSent extends Fragment {
   private static final String ARG_TOPIC = "topic";
   private static String TAG = FragmentScheduleSent.class.getSimpleName();
   public static FragmentScheduleSent instance;
   private OnScheduleFragmentInteractionListener mListener;
   private ScheduleItemAdapter mAdapter;
   private String topic;
   private ScheduleViewModel scheduleViewModel;
   protected String account;
   /**
    * This empty list is handed to the adapter at creation; loaded data later arrives through
    * setData.
    */
   private ArrayList<ScheduleBean> scheduleBeans = new ArrayList<>();
   private FragmentScheduleSentBinding binding;

   public FragmentScheduleSent() {
   }

   public static FragmentScheduleSent newInstance(String topic) {
      FragmentScheduleSent fragment = new FragmentScheduleSent();
      Bundle bundle = new Bundle();
      bundle.putString("topic", topic);
      fragment.setArguments(bundle);
      return fragment;
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // The fragment always works with the main account, whatever account the host activity uses.
      this.account = PreferenceUtil.getInstance().getMainAccount();
      if (context instanceof OnScheduleFragmentInteractionListener) {
         this.mListener = (OnScheduleFragmentInteractionListener)context;
      } else {
         // Attaching to a host that does not implement the listener fails at once instead of
         // later, at the first click.
         throw new RuntimeException(context.toString() + " must implement OnScheduleFragmentInteractionListener");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      if (this.getArguments() != null) {
         // topic is read here, before onViewCreated and onResume pass it to the view model; it
         // stays null without arguments.
         this.topic = this.getArguments().getString("topic");
      }

      this.binding = (FragmentScheduleSentBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_schedule_sent, container, false);
      // ViewModelProvider(this) scopes the view model to this fragment, so it is kept across
      // configuration changes of the fragment.
      this.scheduleViewModel = (ScheduleViewModel)(new ViewModelProvider(this)).get(ScheduleViewModel.class);
      return this.binding.getRoot();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.binding.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
      this.binding.recyclerView.setHasFixedSize(true);
      this.mAdapter = new ScheduleItemAdapter(this.getActivity(), this.scheduleBeans, this.scheduleViewModel, this.account, false);
      this.binding.recyclerView.setAdapter(this.mAdapter);
      this.mAdapter.setOnItemClickListener((itemView, bean) -> {
         this.mListener.showMoreBottomSheetDialog(bean);
      });
      // The observers are tied to the view lifecycle, so they stop with the view and are not
      // registered twice when the view is recreated.
      this.scheduleViewModel.isLoading.observe(this.getViewLifecycleOwner(), (loading) -> {
         if (loading.booleanValue()) {
            this.showRefreshProgress();
         } else {
            this.hideRefreshProgress();
         }

      });
      this.scheduleViewModel.deleteScheduleMsgStatus.observe(this.getViewLifecycleOwner(), (status) -> {
         // A delete with status 1 triggers a reload of the list; any other status is passed to the
         // host as an error code.
         if (status == 1) {
            this.scheduleViewModel.getSentScheduleInfo(this.account, 0L, this.topic);
         } else {
            this.mListener.showErrorToast(status);
         }

      });
      this.scheduleViewModel.scheduleMessageBeans.observe(this.getViewLifecycleOwner(), (list) -> {
         // A null or empty list hides the RecyclerView but leaves the adapter's previous data in
         // place.
         if (list != null && list.size() > 0) {
            this.mAdapter.setData(list);
            this.binding.recyclerView.setVisibility(View.VISIBLE);
         } else {
            this.binding.recyclerView.setVisibility(View.GONE);
         }

      });
   }

   private void showRefreshProgress() {
      if (this.binding.progressBar != null) {
         this.binding.progressBar.setVisibility(View.VISIBLE);
      }

   }

   private void hideRefreshProgress() {
      if (this.binding.progressBar != null) {
         this.binding.progressBar.setVisibility(View.GONE);
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      // The list reloads each time the fragment resumes, including the first time it is shown.
      this.scheduleViewModel.getSentScheduleInfo(this.account, 0L, this.topic);
   }

   /**
    * Lets the host force a reload with the same arguments as onResume.
    */
   public void refreshContent() {
      this.scheduleViewModel.getSentScheduleInfo(this.account, 0L, this.topic);
   }

   /**
    * Implemented by the host context and checked in onAttach.
    */
   public interface OnScheduleFragmentInteractionListener {
      void showMoreBottomSheetDialog(ScheduleBean scheduleBean);

      void showErrorToast(int errorCode);
   }
}
