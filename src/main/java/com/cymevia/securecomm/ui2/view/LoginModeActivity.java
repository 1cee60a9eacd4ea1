/*
 * Shows the screen seen before login: five pages of app info that advance every five seconds and
 * can be swiped, plus buttons for phone login and QR-code login. initView wires the buttons and
 * builds the flipper pages, tagging each page with its 1-based index so a layout listener can
 * check the matching radio indicator. The QR login dialog and its tutorial are added as
 * back-stacked fragments over android.R.id.content. Each is held in a field that is set to null
 * when it is dismissed, which also stops a second copy from being added. A successful QR login
 * clears the task and starts MainActivity, marked as an account switch when a main account was
 * stored when this screen was created.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

public class LoginModeActivity extends BaseActivity {
    /**
     * Intent extra key that is set to false when MainActivity is started after a QR login.
     */
    public static final String PARAM_CHANGE_UUID = "PARAM_CHANGE_UUID";
    private static final String TAG = "LoginModeActivity";
    ViewFlipper viewFlipper;
    RadioButton page1, page2, page3, page4, page5;
    Animation fade_in, fade_out;
    GestureDetector gd;
    ScanQrCodeToLoginDialogFragment scanQrCodeToLoginDialogFragment;
    ScanQrCodeTutorialDialogFragment toturialDialogFragment;
    private ImageView imgClose;
    /**
     * Main account read in onCreate; if it is empty, no account was logged in, and
     * PARAM_SWITCH_ACCOUNT is then left off the MainActivity intent.
     */
    private String oldAccount;

    /**
     * Handles clicks from the two views registered in initView; any other id does nothing.
     */
    private View.OnClickListener onClickListener = view -> {
        int id = view.getId();
        switch (id) {
            case R.id.btnLogin:
                goLoginActivity();
                break;
            case R.id.loginWithQrCodeTxt:
                showScanQrCodeToLogInDialog();
                break;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_mode);
        // Read before any login can happen from this screen, so it holds the account that was
        // active before it.
        oldAccount = PreferenceUtil.getInstance().getMainAccount();
        disableMqtt();
        initView();
        // Only onFling acts; every other callback returns false. Touch events reach the detector
        // through onTouchEvent.
        gd = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(
                    MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(
                    MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    // A horizontal move of more than 200 px counts as a swipe: e1.x=100 and
                    // e2.x=350 gives 250, so the previous page is shown, and the reverse shows the
                    // next page. Stopping and then starting flipping again restarts the
                    // five-second auto-advance.
                    if (e2.getX() - e1.getX() > 200) {
                        viewFlipper.stopFlipping();
                        viewFlipper.showPrevious();
                        viewFlipper.startFlipping();
                    }
                    if (e1.getX() - e2.getX() > 200) {
                        viewFlipper.stopFlipping();
                        viewFlipper.showNext();
                        viewFlipper.startFlipping();
                    }
                } catch (Exception ex) {
                }
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }
        });
    }

    private void initView() {
        viewFlipper = findViewById(R.id.viewFlipper);
        page1 = findViewById(R.id.page1);
        page2 = findViewById(R.id.page2);
        page3 = findViewById(R.id.page3);
        page4 = findViewById(R.id.page4);
        page5 = findViewById(R.id.page5);

        findViewById(R.id.btnLogin).setOnClickListener(onClickListener);
        findViewById(R.id.loginWithQrCodeTxt).setOnClickListener(onClickListener);
        imgClose = findViewById(R.id.imgClose);
        // Close only finishes this screen; onResume hides the button when no main account is
        // stored.
        imgClose.setOnClickListener(v -> finishWithAnimate());
        initViewFlipper();
    }


    /**
     * The null check stops a second tutorial from being added while one exists; closeDialog clears
     * the field so a later call creates a new instance.
     */
    private void showScanQrCodeToturialDialog() {
        FragmentManager fm = getSupportFragmentManager();
        if (toturialDialogFragment == null) {
            toturialDialogFragment = new ScanQrCodeTutorialDialogFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The class name is used as the fragment tag; the QR dialog below is added without a
            // tag.
            transaction.add(android.R.id.content, toturialDialogFragment,
                    ScanQrCodeTutorialDialogFragment.class.getName())
                    .addToBackStack(null)
                    .commit();
            // The callback is set right after commit; commit runs asynchronously, so it is in
            // place before the fragment attaches.
            toturialDialogFragment
                    .setOnCallbackResult(new ScanQrCodeTutorialDialogFragment.MyCallback() {
                        @Override
                        public void closeDialog() {
                            if (toturialDialogFragment != null && toturialDialogFragment
                                    .isAdded()) {
                                toturialDialogFragment.dismiss();
                                toturialDialogFragment = null;
                            }
                        }
                    });
        }
    }

    /**
     * Same add-once pattern as the tutorial; the callbacks route login success, close and tutorial
     * requests back to this activity.
     */
    private void showScanQrCodeToLogInDialog() {
        FragmentManager fm = getSupportFragmentManager();
        if (scanQrCodeToLoginDialogFragment == null) {
            scanQrCodeToLoginDialogFragment = new ScanQrCodeToLoginDialogFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, scanQrCodeToLoginDialogFragment)
                    .addToBackStack(null)
                    .commit();
            scanQrCodeToLoginDialogFragment.setOnCallbackResult(new ScanQrCodeToLoginDialogFragment.CallbackResult() {

                @Override
                public void loginSuccess() {
                    goMainActivitySubAccount();
                }

                @Override
                public void closeDialog() {
                    if (scanQrCodeToLoginDialogFragment != null && scanQrCodeToLoginDialogFragment
                            .isAdded()) {
                        scanQrCodeToLoginDialogFragment.dismiss();
                        scanQrCodeToLoginDialogFragment = null;
                    }
                }

                @Override
                public void showToturial() {
                    // The tutorial opens on top of the QR dialog, and onBackPressed dismisses the
                    // tutorial first.
                    showScanQrCodeToturialDialog();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        disableMqtt();
        super.onResume();
        // Checked again on every resume because the stored main account can change while another
        // screen is in front; the close button shows only when it is non-empty.
        if (!PreferenceUtil.getInstance().getMainAccount().isEmpty()) {
            imgClose.setVisibility(View.VISIBLE);
        } else {
            imgClose.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on each layout of the flipper, including after a page change, and checks the indicator
     * whose number matches the current child's tag. Tags 1 to 5 come from addDataToViewFlipper;
     * any other value leaves the indicators as they are.
     */
    View.OnLayoutChangeListener viewFlipperChanged = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                int oldTop, int oldRight, int oldBottom) {
            int tag = (int) viewFlipper.getCurrentView().getTag();
            switch (tag) {
                case 1:
                    page1.setChecked(true);
                    break;
                case 2:
                    page2.setChecked(true);
                    break;
                case 3:
                    page3.setChecked(true);
                    break;
                case 4:
                    page4.setChecked(true);
                    break;
                case 5:
                    page5.setChecked(true);
                    break;
            }
        }
    };

    /**
     * Five strings become five pages tagged 1 to 5, matching page1 to page5.
     */
    private void initViewFlipper() {
        String[] appInfo = {
                getString(R.string.app_info_text1),
                getString(R.string.app_info_text2),
                getString(R.string.app_info_text3),
                getString(R.string.app_info_text4),
                getString(R.string.app_info_text5)
        };

        for (int i = 0; i < appInfo.length; i++) {
            addDataToViewFlipper(appInfo[i], (i + 1));
        }
        // Checked directly because the layout listener is added only at the end of this method.
        page1.setChecked(true);
        fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        viewFlipper.setInAnimation(fade_in);
        viewFlipper.setAutoStart(true);
        // The interval is in milliseconds, so 5000 means the page changes every 5 s; it works with
        // setAutoStart and the explicit startFlipping.
        viewFlipper.setFlipInterval(5000);
        viewFlipper.startFlipping();
        viewFlipper.addOnLayoutChangeListener(viewFlipperChanged);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All activity-level touches go to the gesture detector, and its result is returned as the
        // consumed flag.
        return gd.onTouchEvent(event);
    }

    // Add data to ViewFlipper
    private void addDataToViewFlipper(String title, int index) {
        // Inflated with no parent; the view is attached by addView at the end of this method.
        View view = LayoutInflater.from(this)
                .inflate(R.layout.item_app_info, null);
        TextView text = view.findViewById(R.id.textContent);
        ImageView image = view.findViewById(R.id.imageView);
        // The drawable is looked up by a built name: index 3 in dark mode gives
        // image_slideshow_3_dark, and in light mode image_slideshow_3_light.
        String theme = "_light";
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            theme = "_dark";
        }
        image.setImageResource(
                getResources().getIdentifier("image_slideshow_" + index + theme, "drawable",
                        getPackageName()));
        text.setText(title);
        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        // The layout listener reads this tag to choose which radio button to check.
        view.setTag(index);
        viewFlipper.addView(view);
    }


    private void goRegisterActivity() {
        Intent intent = new Intent(this, RegisterActivity.class);
        goActivity(intent);
        finishWithAnimate();
    }

    private void goLoginActivity() {
        Intent intent = new Intent(this, LoginWithPhoneActivity.class);
        goActivity(intent);
    }


    /**
     * Back closes the topmost fragment first: the tutorial, then the QR dialog, and only after
     * that the screen itself.
     */
    @Override
    public void onBackPressed() {
        if (toturialDialogFragment != null && toturialDialogFragment.isAdded()) {
            toturialDialogFragment.dismiss();
            toturialDialogFragment = null;
        } else if (scanQrCodeToLoginDialogFragment != null && scanQrCodeToLoginDialogFragment
                .isAdded()) {
            scanQrCodeToLoginDialogFragment.dismiss();
            scanQrCodeToLoginDialogFragment = null;
        } else {
            finishWithAnimate();
        }

    }

    /**
     * Calls MainActivity.cleartInstance, then starts it with NEW_TASK and CLEAR_TASK so the login
     * screens are dropped from the back stack.
     */
    private void goMainActivitySubAccount() {
        MainActivity.cleartInstance();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(PARAM_CHANGE_UUID, false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!oldAccount.isEmpty()) {
            intent.putExtra("PARAM_SWITCH_ACCOUNT", true);
        }
        goActivity(intent);
    }
}
