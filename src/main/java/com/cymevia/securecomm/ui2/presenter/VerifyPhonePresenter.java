/*
 * Drives the phone-binding screen for one account, moving input from the view to the model and
 * back. A typed number is first checked through AccountManager with doPreVerify; doVerify then
 * asks the model to bind it, which sends an SMS; doSubmit sends the received code; doResendSMS
 * repeats the binding request. All requests convert the number to E.164 using the country code
 * stored in PreferenceUtil. The phone from doVerify and the binding reply are kept in fields so
 * that the later submit, resend and countdown calls can reuse them, so doVerify must succeed
 * first.
 */
package com.cymevia.securecomm.ui2.presenter;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.PhoneBindingData;
import com.cymevia.securecomm.api.retrofit.net.HeaderUtil;
import com.cymevia.securecomm.ui.util.PhoneFormatUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.ICallBack;
import com.cymevia.securecomm.ui2.model.IVerifyPhoneModel;
import com.cymevia.securecomm.ui2.model.VerifyPhoneModel;
import com.cymevia.securecomm.ui2.view.IVerifyPhoneView;

import java.util.Locale;

import org.json.JSONObject;

public class VerifyPhonePresenter implements IVerifyPhonePresenter {

    private final static String TAG = VerifyPhonePresenter.class.getSimpleName();
    /**
     * Every result, dialog and toast goes back through this view.
     */
    private IVerifyPhoneView view;
    private IVerifyPhoneModel model;
    private Context context;
    /**
     * Resend countdown; it is rebuilt on each successful doVerify and only built lazily in
     * startSMSTimer when still null.
     */
    private CountDownTimer smsTimer;
    /**
     * Latest successful binding reply from doVerify; its getSmsCd() gives the countdown length in
     * seconds.
     */
    private PhoneBindingData phoneBindingData;
    /**
     * Raw number typed for doVerify, reused by doSubmit and doResendSMS; it stays null until
     * doVerify runs.
     */
    private String phone;
    /**
     * Account id used for the JWT headers, token lookup and saving the bound phone.
     */
    private String account;

    public VerifyPhonePresenter(Context context, IVerifyPhoneView view, String account) {
        this.account = account;
        this.context = context;
        this.view = view;
        model = new VerifyPhoneModel(context);

    }

    @Override
    public void loadCountryCode() {
        // If any one of the three stored values is empty, all four are overwritten from the
        // default locale. For example, region "US" gives dial number "+1" and ISO3 code "USA".
        if (PreferenceUtil.getInstance().getCountryCode().isEmpty() || PreferenceUtil.getInstance().getDiaNumber().isEmpty() || PreferenceUtil.getInstance().getCountryCode3().isEmpty()) {
            PreferenceUtil.getInstance().setCountryCode3(Locale.getDefault().getISO3Country());
            PreferenceUtil.getInstance().setCountryCode(Locale.getDefault().getCountry());
            PreferenceUtil.getInstance().setDiaNumber("+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry()));
            PreferenceUtil.getInstance().setCountryName(Locale.getDefault().getDisplayCountry() + " (+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry()) + ")");
        }
        // Runs on both paths, so the view always gets the stored dial number, whether it was just
        // set or already saved.
        view.setCountryCode(PreferenceUtil.getInstance().getDiaNumber());
    }

    @Override
    public void doVerify(String phone) {
        this.phone = phone;
        view.showProgressDialog();
        // The progress dialog shown here is hidden first in both onSuccess and onFail.
        model.doBinding(HeaderUtil.getDefaultHeadersContainsJwt(account), account, PreferenceUtil.getInstance().getToken(account), PhoneFormatUtil.getFormattedPhoneNumber(PreferenceUtil.getInstance().getCountryCode(), phone, PhoneNumberUtil.PhoneNumberFormat.E164), new ICallBack() {
            @Override
            public void onSuccess(Object object) {
                view.hideProgressDialog();
                if (object instanceof PhoneBindingData) {
                    phoneBindingData = (PhoneBindingData) object;
                    // Each status maps to exactly one view reaction; any code not listed, or a
                    // reply that is not PhoneBindingData, ends in the generic service-error toast.
                    if (phoneBindingData.getStatus() == 1) { //send SMS ok
                        view.showVerifyFrame();
                        // Duration is getSmsCd() seconds and ticks come every 500 ms. With smsCd
                        // 60 the timer runs 60000 ms and shows (int)(millis/1000), so 59999 shows
                        // 59; half-second ticks can show the same second twice.
                        smsTimer = new CountDownTimer(phoneBindingData.getSmsCd() * 1000, 500) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                view.setResentText(String.format(context.getString(R.string.sms_resent_time), (int) (millisUntilFinished / 1000)));
                            }

                            @Override
                            public void onFinish() {
                                // When the countdown ends, resend is switched back on and the text
                                // turns the active colour, undoing what startSMSTimer set.
                                view.setResentText(context.getString(R.string.btn_resent));
                                view.setEnableResentSMS(true);
                                view.setResentTextColor(R.color.colorLightGreenBlue);
                            }
                        };
                        // The timer is already non-null here, so startSMSTimer only greys out the
                        // resend control and starts it.
                        startSMSTimer();
                    } else if (phoneBindingData.getStatus() == 36) {// phone is bound to other tsnid
                        view.showBindingDuplicatedDialog();
                    } else if (phoneBindingData.getStatus() == 37) {
                        view.showBindingFailDialog();
                    } else if (phoneBindingData.getStatus() == 200) {
                        // The reply's getSmsCd() is passed to the retry dialog instead of starting
                        // the countdown.
                        view.showRetryBindingDialog(phoneBindingData.getSmsCd());
                    } else if (phoneBindingData.getStatus() == 201) {
                        view.showReachMaxDialog();
                    } else {
                        view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                    }
                } else {
                    view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFail() {
                view.hideProgressDialog();
                view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void doSubmit(String phoneCode) {
        view.showProgressDialog();
        // Sends the code together with the number from doVerify; without a prior doVerify, phone
        // is null.
        model.doVerify(HeaderUtil.getDefaultHeadersContainsJwt(account), account, PreferenceUtil.getInstance().getToken(account), phoneCode, PhoneFormatUtil.getFormattedPhoneNumber(PreferenceUtil.getInstance().getCountryCode(), phone, PhoneNumberUtil.PhoneNumberFormat.E164), new ICallBack() {
            @Override
            public void onSuccess(Object object) {
                view.hideProgressDialog();
                if (object instanceof DefaultData) {
                    DefaultData dd = (DefaultData) object;
                    if (dd.getStatus() == 1) {
                        //bind success
                        PreferenceUtil.getInstance().setBindPhone(account, phone);
                        view.showVerifySuccessDialog(PhoneFormatUtil.getFormattedPhoneNumber(PreferenceUtil.getInstance().getCountryCode(), PreferenceUtil.getInstance().getBindPhone(account), PhoneNumberUtil.PhoneNumberFormat.NATIONAL));

                    } else if (dd.getStatus() == 74) {
                        // Status 74 gets its own incorrect-code message; other statuses get the
                        // generic toast.
                        view.showIncorrectVerifyCode();
                    } else {
                        view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                    }
                } else {
                    view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFail() {
                view.hideProgressDialog();
                view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void doResendSMS() {
        view.showProgressDialog();
        // Repeats the same binding request as doVerify, but only shows a confirmation on status 1
        // and does not touch phoneBindingData or the countdown.
        model.doBinding(HeaderUtil.getDefaultHeadersContainsJwt(account), account, PreferenceUtil.getInstance().getToken(account), PhoneFormatUtil.getFormattedPhoneNumber(PreferenceUtil.getInstance().getCountryCode(), phone, PhoneNumberUtil.PhoneNumberFormat.E164), new ICallBack() {
            @Override
            public void onSuccess(Object object) {
                view.hideProgressDialog();
                if (object instanceof PhoneBindingData) {
                    PhoneBindingData pbd = (PhoneBindingData) object;
                    if (pbd.getStatus() == 1) { //send SMS ok
                        view.showResentSMSDialog();
                    } else {
                        view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                    }
                } else {
                    view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFail() {
                view.hideProgressDialog();
                view.showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void startSMSTimer() {
        // Disables resend before the timer starts; onFinish enables it again.
        view.setResentTextColor(R.color.colorGray8E);
        view.setEnableResentSMS(false);
        if (smsTimer == null) {
            // Without a stored binding reply no timer is made, so the call only disables resend
            // and never starts a countdown.
            if (phoneBindingData != null) {
                smsTimer = new CountDownTimer(phoneBindingData.getSmsCd() * 1000, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        view.setResentText(String.format(context.getString(R.string.sms_resent_time), (int) (millisUntilFinished / 1000)));
                    }

                    @Override
                    public void onFinish() {
                        view.setResentText(context.getString(R.string.btn_resent));
                        view.setEnableResentSMS(true);
                        view.setResentTextColor(R.color.colorLightGreenBlue);
                    }
                };
            }
        }
        // Start is skipped when no timer could be built. CountDownTimer.start restarts an existing
        // timer from its full duration.
        if (smsTimer != null) {
            smsTimer.start();
        }
    }

    @Override
    public void stopSMSTimer() {
        if (smsTimer != null) {
            // cancel stops further onTick and onFinish calls, so resend stays in whatever state it
            // was in.
            smsTimer.cancel();
        }
    }

    @Override
    public void checkPhoneNumber(String phoneEditText) {
        // Formats the typed text as a national number for the stored country; a null result leaves
        // the field unchanged.
        String formatString = PhoneFormatUtil.getFormattedPhoneNumber(PreferenceUtil.getInstance().getCountryCode(), phoneEditText, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        if (formatString != null) {
            // Spaces become dashes, so a formatted "12 345" is shown as "12-345".
            view.setFormattedPhoneNumber(formatString.replace(" ", "-"));
        }
    }

    @Override
    public void doPreVerify(String phoneEditText) {
        verifyPhoneNumber(phoneEditText);
    }

    private void verifyPhoneNumber(String phoneEditText) {

        final String editPhoneString = phoneEditText;
        // Joins the stored country code directly in front of the typed digits, and parses that
        // string with the same code as the default region.
        final String combinePhoneStr = PreferenceUtil.getInstance().getCountryCode() + editPhoneString;

        Phonenumber.PhoneNumber numberProto = new Phonenumber.PhoneNumber();
        // A parse failure is only printed; the request below still runs using the freshly created
        // PhoneNumber.
        try {
            numberProto = PhoneNumberUtil
                    .getInstance()
                    .parse(combinePhoneStr, PreferenceUtil.getInstance().getCountryCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds an E.164-style string, "+" plus the country calling code plus the national
        // number, for the validity check.
        final String formatPhoneNumber = "+" + String.valueOf(numberProto.getCountryCode()) + String.valueOf(numberProto.getNationalNumber());
        AccountManager.getInstance().checkPhoneValid(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                // Any exception in this block, such as a wrong object type, a missing JSON key or
                // a null formatted number, leads to the invalid-phone dialog.
                try {
                    JSONObject response = (JSONObject) object;
                    int status = response.getInt("status");
                    String message = response.getString("message");
                    if (status == 1) {
                        // phone number is valid
                        String formatStringPhone = PhoneFormatUtil.getFormattedPhoneNumber(PreferenceUtil.getInstance().getCountryCode(), combinePhoneStr, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                        // The confirm text is the stored dial number, a space, and the national
                        // form with dashes.
                        view.showConfirmPhoneDialog(PreferenceUtil.getInstance().getDiaNumber() + " " + formatStringPhone.replace(" ", "-"));
                    } else {
                        // phone is invalid
                        view.showInvalidPhoneDialog(editPhoneString);
                    }
                } catch (Exception e) {
                    view.showInvalidPhoneDialog(editPhoneString);
                }

            }

            @Override
            public void onRequestFail(Exception e) {
                // A failed request is reported the same way as an invalid number, using the text
                // as the user typed it.
                view.showInvalidPhoneDialog(editPhoneString);
            }
        }, formatPhoneNumber);

    }
}
