/*
 * Bottom sheet in which the user picks a duration as days (0–30), hours (0–23) and minutes (0–59),
 * then gets it back in milliseconds through a ChooseDayTimeListener. newInstance puts the title in
 * the arguments, and onCreate reads it back. The listener has to be set with
 * setChooseDayTimeListener before the action is tapped. While the total is under five minutes,
 * onValueChange greys out and disables the action. The click handler runs the same check and shows
 * an alert instead of returning a value.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class CustomDayTimePickerFragment extends BottomSheetDialogFragment implements NumberPicker.OnValueChangeListener {
   public static final String PARAM_ACCOUNT = "PARAM_ACCOUNT";
   public static final String PARAM_DAY_TIME_TITLE = "PARAM_DAY_TIME_TITLE";
   private static final String ARG_ITEM_COUNT = "item_count";
   private ChooseDayTimeFragment.ChooseDayTimeListener chooseDayTimeListener;
   private long currentChooseTime;
   /**
    * Used only when there are no arguments; if arguments exist but hold no title, Bundle.getString
    * returns null and replaces this.
    */
   private String mTitle = "Choose Day And Time";
   private TextView action;
   private TextView title;
   private NumberPicker numberPicker1;
   private NumberPicker numberPicker2;
   private NumberPicker numberPicker3;

   public static CustomDayTimePickerFragment newInstance(String account, String dayTimeTitle) {
      CustomDayTimePickerFragment fragment = new CustomDayTimePickerFragment();
      Bundle bundle = new Bundle();
      bundle.putString("PARAM_ACCOUNT", account);
      bundle.putString("PARAM_DAY_TIME_TITLE", dayTimeTitle);
      fragment.setArguments(bundle);
      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Style 0 is DialogFragment.STYLE_NORMAL, with the custom bottom sheet theme applied.
      this.setStyle(0, R.style.CustomBottomSheetDialogTheme);
      Bundle arguments = this.getArguments();
      if (arguments != null) {
         this.mTitle = arguments.getString("PARAM_DAY_TIME_TITLE");
      }

   }

   public void setChooseDayTimeListener(ChooseDayTimeFragment.ChooseDayTimeListener chooseDayTimeListener) {
      this.chooseDayTimeListener = chooseDayTimeListener;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_custom_day_time_picker_list_dialog, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      this.title = view.findViewById(R.id.title);
      this.title.setText(this.mTitle);
      this.action = view.findViewById(R.id.action);
      this.action.setOnClickListener((clickedView) -> {
         long days = (long)this.numberPicker1.getValue();
         long hours = (long)this.numberPicker2.getValue();
         long minutes = (long)this.numberPicker3.getValue();
         // The chosen duration must be at least 5 minutes
         if (days == 0L && hours == 0L && minutes < 5L) {
            this.showAlertDialog(this.getContext().getString(R.string.auto_destruction_msg), R.string.btn_ok);
         } else {
            // For example, 1 day, 2 hours and 30 minutes gives 86,400,000 + 7,200,000 + 1,800,000
            // = 95,400,000 ms; the maximum of 30d 23h 59m fits easily in a long.
            this.currentChooseTime = days * 24L * 3600L * 1000L + hours * 3600L * 1000L + minutes * 60L * 1000L;
            this.chooseDayTimeListener.onChooseDone(this.currentChooseTime);
            // Allowing state loss lets the sheet close even if the host state has already been
            // saved.
            this.dismissAllowingStateLoss();
         }
      });
      this.numberPicker1 = view.findViewById(R.id.numberPicker1);
      this.numberPicker2 = view.findViewById(R.id.numberPicker2);
      this.numberPicker3 = view.findViewById(R.id.numberPicker3);
      this.numberPicker1.setMinValue(0);
      this.numberPicker1.setMaxValue(30);
      // Each label array is requested with max + 1 entries, so it covers the whole range from 0 to
      // max; NumberPicker rejects displayed values shorter than its range.
      String[] displayValues = Tools.getNumberDisplayStr(31);
      this.numberPicker1.setDisplayedValues(displayValues);
      this.numberPicker2.setMinValue(0);
      this.numberPicker2.setMaxValue(23);
      this.numberPicker1.setOnValueChangedListener(this);
      this.numberPicker2.setOnValueChangedListener(this);
      this.numberPicker3.setOnValueChangedListener(this);
      displayValues = Tools.getNumberDisplayStr(24);
      this.numberPicker2.setDisplayedValues(displayValues);
      this.numberPicker3.setMinValue(0);
      this.numberPicker3.setMaxValue(59);
      displayValues = Tools.getNumberDisplayStr(60);
      this.numberPicker3.setDisplayedValues(displayValues);
   }

   @Override
   public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
      int days = this.numberPicker1.getValue();
      int hours = this.numberPicker2.getValue();
      int minutes = this.numberPicker3.getValue();
      if (days == 0 && hours == 0 && minutes < 5) {
         this.action.setTextColor(Tools.getAttrColor(this.getContext(), R.attr.color_text_option_menu_disable));
         this.action.setEnabled(false);
      } else {
         this.action.setTextColor(Tools.getAttrColor(this.getContext(), R.attr.color_text_option_menu_enable));
         this.action.setEnabled(true);
      }

   }

   /**
    * Button -1 is DialogInterface.BUTTON_POSITIVE; it is recoloured after show() because the
    * button only exists once the dialog is shown.
    */
   private void showAlertDialog(String message, int positiveButtonText) {
      (new AlertDialog.Builder(this.getContext())).setMessage(message).setPositiveButton(positiveButtonText, null).setCancelable(true).show().getButton(-1).setTextColor(Tools.getAttrColor(this.getContext(), R.attr.color_text_title));
   }
}
