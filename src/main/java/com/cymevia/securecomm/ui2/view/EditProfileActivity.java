/*
 * Screen that edits either the nickname or the status message, chosen by the PARAM_EDIT_PROFILE
 * intent extra: 0 selects the name, and any other value selects the status. initView hides the
 * unused frame, loads the stored values from PreferenceUtil and fills in the character counters.
 * The watchers added afterwards in initEvent enforce the 60 and 200 character limits and turn the
 * save button on and off. setProfile sends only the changed values through
 * AccountManager.updateProfile. On status 1 the new values are written back to PreferenceUtil and
 * the screen closes.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.json.JSONObject;

public class EditProfileActivity extends BaseActivity {
   public static final String PARAM_EDIT_PROFILE = "PARAM_EDIT_PROFILE";
   public static final int PARAM_EDIT_NAME = 0;
   public static final int PARAM_EDIT_STATUS = 1;
   Button btnSave;
   EditText editNickname;
   TextView textCount;
   TextView textMaxCount;
   EditText editStatus;
   TextView textStatusCount;
   TextView textStatusMaxCount;
   /**
    * The last text that was within the limit for each field, put back when an edit goes over the
    * limit.
    */
   private String lastNickName = "";
   private String lastStatusMessage = "";
   private int editItem;
   private ViewGroup frameEditNickName;
   private ViewGroup frameEditStatus;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setCustomContentView(R.layout.activity_edit_profile);
      if (this.getIntent() != null) {
         // With the extra missing, editItem stays 0 and the screen edits the nickname.
         this.editItem = this.getIntent().getIntExtra("PARAM_EDIT_PROFILE", 0);
      }

      this.initToolbar();
      this.initView();
      this.initEvent();
   }

   private void initToolbar() {
      this.setSupportActionBar((Toolbar)this.findViewById(2131300463));
      if (this.getSupportActionBar() != null) {
         // The title follows the same rule as the frames: 0 means name, anything else means
         // status.
         this.getSupportActionBar().setTitle(this.editItem == 0 ? R.string.text_the_name : R.string.status_message);
         this.getSupportActionBar().setDisplayShowHomeEnabled(false);
         this.getSupportActionBar().setHomeButtonEnabled(true);
         this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   private void initView() {
      this.btnSave = this.findViewById(R.id.btnSave);
      this.frameEditNickName = this.findViewById(R.id.frameEditNickName);
      this.frameEditStatus = this.findViewById(R.id.frameEditStatus);
      if (this.editItem == 0) {
         this.frameEditStatus.setVisibility(View.GONE);
      } else {
         this.frameEditNickName.setVisibility(View.GONE);
      }

      this.editNickname = this.findViewById(R.id.editNickname);
      this.textCount = this.findViewById(R.id.textCount);
      this.textMaxCount = this.findViewById(R.id.textMaxCount);
      this.editStatus = this.findViewById(R.id.editStatus);
      this.textStatusCount = this.findViewById(R.id.textStatusCount);
      this.textStatusMaxCount = this.findViewById(R.id.textStatusMaxCount);
      // Both values are reset before the stored ones are read, so a field with nothing stored
      // reverts to empty.
      this.lastNickName = "";
      this.lastStatusMessage = "";
      this.textMaxCount.setText(String.valueOf(60));
      this.textStatusMaxCount.setText(String.valueOf(200));
      String value = PreferenceUtil.getInstance().getNickName(this.account);
      // An empty stored name and the default placeholder name both leave the field blank, so the
      // user has to type a real nickname.
      if (!value.isEmpty() && !value.equals(this.getString(R.string.default_nick_name))) {
         this.editNickname.setText(value);
         this.lastNickName = value;
      }

      value = PreferenceUtil.getInstance().getStatusMessage(this.account);
      if (!value.isEmpty()) {
         this.editStatus.setText(value);
         this.lastStatusMessage = value;
      }

      // The watchers are not added until initEvent runs, so the setText calls above fire no
      // watcher and the counters must be filled in here.
      this.setNicknameLength();
      this.setStatusLength();
   }

   private void initEvent() {
      this.btnSave.setOnClickListener((view) -> this.setProfile());
      this.editNickname.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable editable) {
            // Revert to the last accepted text when the limit is exceeded
            if (editable.length() > 60) {
               EditProfileActivity.this.editNickname.setText(EditProfileActivity.this.lastNickName);
               EditProfileActivity.this.showTextLimitToast();
            } else {
               EditProfileActivity.this.lastNickName = editable.toString();
               EditProfileActivity.this.setNicknameLength();
               // In name mode, saving needs a non-empty nickname.
               EditProfileActivity.this.btnSave.setEnabled(EditProfileActivity.this.editNickname.getText().length() > 0);
            }

         }
      });
      this.editStatus.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable editable) {
            if (editable.length() > 200) {
               EditProfileActivity.this.editStatus.setText(EditProfileActivity.this.lastStatusMessage);
               EditProfileActivity.this.showTextLimitToast();
            } else {
               EditProfileActivity.this.lastStatusMessage = editable.toString();
               EditProfileActivity.this.setStatusLength();
               // In status mode the button stays enabled even with an empty status, so the status
               // can be cleared; in name mode a nickname is still required.
               EditProfileActivity.this.btnSave.setEnabled(EditProfileActivity.this.editItem != 0 || EditProfileActivity.this.editNickname.getText().length() > 0);
            }

         }
      });
   }

   private void setNicknameLength() {
      this.textCount.setText(String.valueOf(this.editNickname.getText().length()));
   }

   private void setStatusLength() {
      this.textStatusCount.setText(String.valueOf(this.editStatus.getText().length()));
   }

   private void setProfile() {
      String nickName = this.editNickname.getText().toString();
      String statusMessage = this.editStatus.getText().toString();
      // The limits are checked again here, since saving must not send text longer than 60 or 200
      // characters.
      if (this.editNickname.getText().toString().length() > 60) {
         this.showTextLimitToast();
      } else if (this.editStatus.getText().toString().length() > 200) {
         this.showTextLimitToast();
      } else {
         // Only send the values that actually changed
         if (this.editItem != 0 || nickName.equals(PreferenceUtil.getInstance().getNickName(this.account))) {
            nickName = null;
         }

         if (statusMessage.equals(PreferenceUtil.getInstance().getStatusMessage(this.account))) {
            statusMessage = null;
         }

         if (nickName != null || statusMessage != null) {
            this.showProgressDialog();
            // No photo is included in this update.
            this.uploadProfile(nickName, statusMessage, (String)null, (String)null);
         }

      }
   }

   private void uploadProfile(final String nickName, final String statusMessage, String photoPath, String photoKey) {
      // After the listener, the arguments are the account id, the token, the status message, the
      // nickname and the photo key; note that the status comes before the nickname.
      AccountManager.getInstance().updateProfile(new AccountManager.OnResponseListener() {
         @Override
         public void onRequestSuccess(Object response) {
            try {
               JSONObject result = (JSONObject)response;
               int status = result.getInt("status");
               result.optString("photoKey");
               if (status == 1) {
                  if (nickName != null) {
                     // Only the fields that were sent are stored locally, so the next setProfile
                     // compares against the new values.
                     Tools.setMarketingMissionLog(25L, EditProfileActivity.this.account);
                     PreferenceUtil.getInstance().setNickName(EditProfileActivity.this.account, nickName);
                     PreferenceUtil.getInstance().setHasNickName(true);
                  }

                  if (statusMessage != null) {
                     Tools.setMarketingMissionLog(24L, EditProfileActivity.this.account);
                     PreferenceUtil.getInstance().setStatusMessage(EditProfileActivity.this.account, statusMessage);
                  }

                  EditProfileActivity.this.finishWithAnimate();
               } else {
                  // A non-success status is passed to handleErrorLog and the screen stays open for
                  // another try.
                  EditProfileActivity.this.handleErrorLog(status);
               }

               // The dialog is hidden for both success and error statuses; the catch block below
               // hides it on exceptions.
               EditProfileActivity.this.hideProgressDialog();
            } catch (Exception e) {
               FirebaseCrashlytics.getInstance().recordException(e);
               e.printStackTrace();
               EditProfileActivity.this.hideProgressDialog();
            }

         }

         @Override
         public void onRequestFail(Exception e) {
            EditProfileActivity.this.hideProgressDialog();
            // The failure toast is posted to the UI thread.
            EditProfileActivity.this.runOnUiThread(() -> {
               EditProfileActivity.this.showToast(R.string.info_service_error, 0);
            });
         }
      }, PreferenceUtil.getInstance().getAccountId(this.account), PreferenceUtil.getInstance().getToken(this.account), statusMessage, nickName, photoKey);
   }
}
