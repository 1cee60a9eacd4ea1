/*
 * Lets the user delete their account after entering their phone number and confirming in a dialog.
 * The layout is bound to a DeleteAccountViewModel, which supplies the country code and reports the
 * outcome through its deleteStatus LiveData. Tapping the country code opens CountryCodeActivity
 * with request 12, and on return the label is refreshed from the view model. Confirming builds a
 * normalised "+<country code><national number>" string with libphonenumber and passes it to the
 * view model. A status of 1 logs out and wipes data for the current account, and 0 or 37 show an
 * error toast.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.databinding.ActivityDeleteAccountBinding;
import com.cymevia.securecomm.switchAccount.SwitchAccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.viewmodel.DeleteAccountViewModel;

public class DeleteAccountActivity extends BaseActivity {
    private final static String TAG  = "DeleteAccountActivity";
    private ActivityDeleteAccountBinding binding;
    private DeleteAccountViewModel deleteAccountViewModel;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        changeFontSize = false;
        deleteAccountViewModel = ViewModelProviders.of(this).get(DeleteAccountViewModel.class);
        // The binding is created after the view model so that it can be bound to it at once;
        // initComponent and initToolbar both depend on the binding.
        binding = (ActivityDeleteAccountBinding) DataBindingUtil.setContentView(this, R.layout.activity_delete_account);
        binding.setViewModel(deleteAccountViewModel);
        initToolbar();
        initComponent();
    }

    private void initComponent(){
        binding.deleteAccountTitle.setText(getString(R.string.delete_account_title));
        binding.deleteAccountContent1.setText("\u2022 " + getString(R.string.delete_account_content1));
        binding.deleteAccountContent2.setText("\u2022 " + getString(R.string.delete_account_content2));
        binding.deleteAccountContent3.setText("\u2022 " + getString(R.string.delete_account_content3));
        binding.textCountryCode.setText(deleteAccountViewModel.getCountryCode());
        binding.textCountryCode.setOnClickListener(onClickListener);
        binding.deleteAccountBtn.setOnClickListener(onClickListener);
        // The observer is tied to this activity's lifecycle, so status updates are delivered only
        // while the screen is started.
        deleteAccountViewModel.deleteStatus.observe(this, integer -> handleDeleteStatus(integer));
    }

    private void handleDeleteStatus(Integer integer){
        // Only the values 1, 0 and 37 are handled; any other status is ignored.
        switch (integer){
            case 1:
                clearAccountDataAndLogout();
                break;
            case 0:
            case 37:
                showErrorToast(integer);
                break;
        }
    }

    View.OnClickListener onClickListener = view -> {
        switch (view.getId()){
            case R.id.deleteAccountBtn:
                // An empty phone field makes the delete button do nothing, with no message; the
                // number is not otherwise checked until it is parsed.
                if(!binding.editPhoneNumber.getText().toString().isEmpty()){
                    showDeleteAccountPromptDialog();
                }
                break;
            case R.id.textCountryCode:
                Intent intent = new Intent(this, CountryCodeActivity.class);
                // Request code 12 is what onActivityResult matches to refresh the country code
                // label.
                this.goActivityForResult(intent, 12);
                break;
        }
    };

    private void showDeleteAccountPromptDialog(){
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.delete_account))
                .setMessage(getString(R.string.delete_account_desc_dialog))
                .setPositiveButton(getString(R.string.btn_delete), (dialogInterface, i) -> {
                    deleteAccountAction();
                })
                .setNegativeButton(getString(R.string.btn_cancel), null).show();
        // The buttons are recoloured only after show(), because AlertDialog creates its buttons
        // when it is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(this,R.attr.color_bg_icon_green));

    }

    private void clearAccountDataAndLogout(){
        // Logout runs before the account's local data is reset, both for the account inherited
        // from BaseActivity.
        SwitchAccountManager.doLogout(account);
        Tools.resetAllData(account);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 12){
            // The label is refreshed for any result code, so a cancelled country picker simply
            // shows the unchanged value again.
            binding.textCountryCode.setText(deleteAccountViewModel.getCountryCode());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void deleteAccountAction(){
        // The stored country code is used twice: as a prefix on the typed digits and as the
        // default region for parsing.
        String strPhoneNumber = PreferenceUtil.getInstance().getCountryCode() + binding.editPhoneNumber.getText().toString();
        Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
        try{
            phoneNumber = PhoneNumberUtil.getInstance().parse(strPhoneNumber, PreferenceUtil.getInstance().getCountryCode());
        } catch (Exception e){
            e.printStackTrace();
            showErrorToast(0);
            return;
        }
        // If parsing throws, an error toast is shown and no deletion request is sent.
        String countryCodeBefore = "+";
        // Rebuilds the number from the parsed parts, e.g. country code 44 and national number
        // 7911123456 give "+447911123456", whatever separators the user typed.
        strPhoneNumber = countryCodeBefore + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();
        deleteAccountViewModel.deleteAccount(account, strPhoneNumber);
    }

    private void initToolbar() {
        setSupportActionBar(binding.toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(R.string.delete_account_button);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The push-right transition is applied right after finishing so that the screen slides
            // out to the right.
            finishWithAnimate();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
