/*
 * Shows other users near this device, driven by a view model and the fused location provider. Each
 * onResume hides both panels and reruns startFindPeopleNearby. That call either asks for
 * ACCESS_FINE_LOCATION, shows an info panel naming what is missing, or, when permission and a
 * location provider are both available, posts startLocationUpdates to Tools.globalQueue. Each
 * location fix goes with the account to the view model's findPeopleNearby, and LiveData observers
 * set up in initComponent turn the results into the list, the empty state, the loading animation,
 * dialogs and the share-location toggle. onPause stops updates and cancels the queued start, so
 * searching runs only while the screen is resumed.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.databinding.ActivityFindPeopleNearbyBinding;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.adapter.FindPeopleAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.cymevia.securecomm.ui2.viewmodel.FindPeopleNearbyViewModel;
import com.cymevia.securecomm.ui2.viewmodel.FindPeopleNearbyViewModelFactory;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import java.util.ArrayList;

/**
 * The activity is also its own pull-to-refresh listener, so a swipe reruns the whole permission
 * and location check rather than just reloading the list.
 */
public class FindPeopleNearbyActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = FindPeopleNearbyActivity.class.getSimpleName();

    private ActivityFindPeopleNearbyBinding binding;

    /**
     * Both are created in initComponent, and the same callback instance is passed to
     * requestLocationUpdates and to removeLocationUpdates, which is what lets onPause stop
     * delivery.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Coordinates of the most recent fix; they stay 0 until the first location result arrives and
     * are overwritten by each fix in a batch.
     */
    private double latitude = 0;
    private double longitude = 0;

    /**
     * Initial backing list handed to the adapter; later results reach the adapter through setData
     * in the userProfiles observer.
     */
    private ArrayList<UserProfileBean> profileBeans = new ArrayList<>();
    private FindPeopleAdapter mAdapter;

    /**
     * Which reason the info panel shows and what its settings button does. Every branch that sets
     * them sets one true and the other false, so both are false only before the panel is first
     * needed.
     */
    private boolean needShowAccessLocationPermission = false;
    private boolean needShowAccessLocationService = false;
    //  Permission
    private boolean userDenyAllowPermission = false;

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started. A denial sets userDenyAllowPermission, and nothing shown here clears
     * it. From then on, startFindPeopleNearby shows the info panel instead of asking again, and
     * the settings button sends the user to the app-details page unless the panel asks for
     * location services. A grant needs no handling here,
     * since onResume runs again after the system dialog closes and re-checks the permission.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (!granted) {
                    userDenyAllowPermission = true;
                }
            });

    private FindPeopleNearbyViewModel findPeopleNearbyViewModel;

    private Runnable minCheckRunnable = new Runnable() {

        @Override
        public void run() {
            AndroidUtilities.runOnUIThread(findPeopleNearbyRunnable);
            Tools.globalQueue.postRunnable(minCheckRunnable, 30000);
        }
    };
    /**
     * Posted through Tools.globalQueue instead of being called directly, so onPause can cancel it
     * through the same queue.
     */
    private Runnable findPeopleNearbyRunnable = this::startLocationUpdates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_people_nearby);
        changeFontSize = false;

        // Records, per account, that this feature has been opened.
        PreferenceUtil.getInstance().setIsUsedFindPeopleNearby(account, true);

        // Built through a factory that receives the Application, so the view model gets an
        // application context rather than this activity.
        findPeopleNearbyViewModel = ViewModelProviders.of(this, new FindPeopleNearbyViewModelFactory(getApplication())).get(FindPeopleNearbyViewModel.class);

        binding = DataBindingUtil.setContentView(FindPeopleNearbyActivity.this, R.layout.activity_find_people_nearby);

        // Exposes the view model to the layout's data-binding expressions, in addition to the
        // observers wired below.
        binding.setViewModel(findPeopleNearbyViewModel);

        // initComponent must come after binding and the view model are assigned, because it reads
        // views from the binding and registers observers on the view model.
        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.people_nearby);

            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        // The info panel's pointer animation is restarted from frame 0 each time the screen is
        // created.
        binding.showInfoLayout.lottieAnimationView.setAnimation("pointer.json");
        binding.showInfoLayout.lottieAnimationView.setProgress(0f);
        binding.showInfoLayout.lottieAnimationView.playAnimation();

        binding.showInfoLayout.goToSettingsBtn.setOnClickListener(view -> {
            goToSettingsAction();
        });
        binding.shareLocationLayout.setOnClickListener(view -> {
            switchSearchByNearbyAction();
        });
        binding.shareLocationLayout.setVisibility(View.GONE);

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setHasFixedSize(true);

        mAdapter = new FindPeopleAdapter(this, profileBeans, account);
        binding.recyclerView.setAdapter(mAdapter);
        // A row tap opens a two-action dialog: the first opens the chat and closes the dialog, the
        // second shows the profile photo without calling hideDialog.
        mAdapter.setOnItemClickListener((view, obj, position) -> {
            FunctionViewUtil.getInstance().showNearbyFunctionDialog(FindPeopleNearbyActivity.this, obj, v -> {
                goChatRoom(obj);
                FunctionViewUtil.getInstance().hideDialog();
            }, v -> {
                goContactThumbDetailView(obj);

            }, account);
        });

        // The label names the action the button will take: while sharing is disabled it offers to
        // make the user visible, otherwise it offers to stop showing them.
        findPeopleNearbyViewModel.isDisableSharingLocation.observe(this, isDisableSharingLocation -> {
            loadIsShowingLocation(isDisableSharingLocation);
        });

        // Only a true value shows the dialog; false is ignored.
        findPeopleNearbyViewModel.isChangedDisableMessage.observe(this, isChangedDisableMessage -> {
            if (isChangedDisableMessage) {
                showPromptBlockMessageDisableDialog();
            }
        });

        // The hide path also ends the pull-to-refresh spinner, because hideLoadingProgress is the
        // only caller of hideRefreshProgress.
        findPeopleNearbyViewModel.isLoading.observe(this, isLoading -> {
            if (isLoading) {
                showLoadingProgress();
            } else {
                hideLoadingProgress();
            }
        });

        // True asks for confirmation first, and OK then reruns startFindPeopleNearby. False reruns
        // it at once.
        findPeopleNearbyViewModel.isFilterMessage.observe(this, isFilterMessage -> {
            if (isFilterMessage) {
                showConfirmFindPeopleDialog();
            } else {
                startFindPeopleNearby();
            }

        });

        // A null or empty result hides the list and shows the empty layout without clearing the
        // adapter. Only a non-empty list replaces the adapter data.
        findPeopleNearbyViewModel.userProfiles.observe(this, userProfileBeans -> {
            if (userProfileBeans != null && userProfileBeans.size() > 0) {
                mAdapter.setData(userProfileBeans);
                binding.recyclerView.setVisibility(View.VISIBLE);
                binding.findPeopleNoneLayout.setVisibility(View.GONE);
            } else {
                binding.recyclerView.setVisibility(View.GONE);
                binding.findPeopleNoneLayout.setVisibility(View.VISIBLE);
            }
        });

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result is handled the same way as an empty search, showing the empty
                // layout.
                if (locationResult == null) {
                    binding.recyclerView.setVisibility(View.GONE);
                    binding.findPeopleNoneLayout.setVisibility(View.VISIBLE);
                    return;
                }
                // Each fix in a batch starts its own search with its own coordinates. For example,
                // a batch of two locations makes two findPeopleNearby calls, the second with the
                // later position.
                for (Location location : locationResult.getLocations()) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    Log.d(TAG, "Find people location, latitude: " + latitude + ", longitude: " + longitude);

                    findPeopleNearbyViewModel.findPeopleNearby(account, latitude, longitude);
                }
            }
        };

        binding.refreshLayout.setOnRefreshListener(this);
        binding.refreshLayout.setColorSchemeResources(R.color.colorDarkGreenBlue, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);
    }

    private void startLocationUpdates() {
        showLoadingProgress();

        // Asks for a fix normally every 30000 ms and never faster than every 10000 ms, at
        // low-power priority, so searches repeat while the screen stays open without high-accuracy
        // positioning.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(10000);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        try {

            // requestLocationUpdates needs the fine-location permission, so without it the method
            // returns before any updates are requested.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Callbacks are delivered on the main looper, so onLocationResult can update views
            // directly.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (Exception e) {
            // Failures are recorded to Crashlytics and not rethrown, so the screen stays open with
            // no updates running.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Turning sharing back on needs confirmation through a dialog, where Cancel does nothing.
     * Turning it off calls switchSearchByNearby at once.
     */
    private void switchSearchByNearbyAction() {
        if (findPeopleNearbyViewModel.isDisableSharingLocation.getValue()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FindPeopleNearbyActivity.this, Tools.getResourceId(FindPeopleNearbyActivity.this, R.attr.customDialogStyleMoreWidth));
            builder.setTitle(R.string.make_myself_visible)
                    .setMessage(getString(R.string.make_myself_visible_des))
                    .setNegativeButton(getString(R.string.btn_cancel),
                            (dialog, id) -> {
                            }).setPositiveButton(getString(R.string.btn_ok),
                    (dialog, id) -> findPeopleNearbyViewModel.switchSearchByNearby(account)).show();
        } else {
            findPeopleNearbyViewModel.switchSearchByNearby(account);
        }
    }

    private void goToSettingsAction() {
        // A recorded denial wins unless the panel asks for location services. The system dialog
        // is not relaunched, and the user is pointed to app settings instead. Otherwise the
        // button follows the panel's current reason.
        if (userDenyAllowPermission && !needShowAccessLocationService) {
            promptUserGoSettingPermission();
        } else {
            if (needShowAccessLocationPermission) {
                requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            } else if (needShowAccessLocationService) {
                openGPSLocationSetting();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishWithAnimate instead of the default finish.
        finishWithAnimate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both panels start hidden on every resume. startFindPeopleNearby then shows at most one
        // of them, or neither while the system permission dialog is pending.
        binding.showInfoLayout.showInfoLayout.setVisibility(View.GONE);
        binding.findPeopleLayout.setVisibility(View.GONE);

        startFindPeopleNearby();
    }

    /**
     * The order matters. A granted permission goes straight to performAction. A rationale or a
     * recorded denial shows the permission panel instead of the system dialog. Only a first
     * request with no earlier denial launches the system dialog. Also called from refresh and from
     * both message-filter dialogs.
     */
    private void startFindPeopleNearby() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            performAction();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            needShowAccessLocationPermission = true;
            needShowAccessLocationService = false;
            showRequestInfoUI();
        } else if (userDenyAllowPermission) {
            needShowAccessLocationPermission = true;
            needShowAccessLocationService = false;
            showRequestInfoUI();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * The title is empty. The Settings action sits on the negative button, and OK only closes the
     * dialog.
     */
    private void promptUserGoSettingPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FindPeopleNearbyActivity.this, Tools.getResourceId(FindPeopleNearbyActivity.this, R.attr.customDialogStyleMoreWidth));
        builder.setTitle("")
                .setMessage(getString(R.string.enable_location_access))
                .setNegativeButton(getString(R.string.title_setting),
                        (dialog, id) -> {
                            openPermissionSettings(FindPeopleNearbyActivity.this);
                        }).setPositiveButton(getString(R.string.btn_ok),
                (dialog, id) -> {
                }).show();
    }

    /**
     * Opens this app's details page in system settings. FLAG_ACTIVITY_NEW_TASK starts it in a new
     * task, outside this activity's task.
     */
    public static void openPermissionSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * The title is fixed, and the description follows the flags, with the permission reason taking
     * precedence. If neither flag is set, the description keeps whatever text it already had.
     */
    private void showRequestInfoUI() {
        binding.showInfoLayout.showInfoLayout.setVisibility(View.VISIBLE);

        binding.showInfoLayout.showInfoTitleTxt.setText(R.string.showing_people_nearby);

        if (needShowAccessLocationPermission) {
            binding.showInfoLayout.showInfoDesTxt.setText(R.string.enable_location_access);
        } else if (needShowAccessLocationService) {
            binding.showInfoLayout.showInfoDesTxt.setText(R.string.enable_location_services);
        }
    }

    /**
     * Reached only with permission granted. With neither a GPS nor a network provider enabled, it
     * switches the panel to the location-services reason and stops there.
     */
    private void performAction() {
        if (!isOpenGpsLocationService()) {
            needShowAccessLocationPermission = false;
            needShowAccessLocationService = true;
            showRequestInfoUI();
            return;
        }

        // Logged only when a search can actually start; 21 and the account are passed unchanged to
        // Tools.setMarketingMissionLog.
        Tools.setMarketingMissionLog(21, account);

        binding.showInfoLayout.showInfoLayout.setVisibility(View.GONE);
        binding.findPeopleLayout.setVisibility(View.VISIBLE);

        // Loads this account's own settings, whose results arrive through the observers, then
        // queues the location start.
        findPeopleNearbyViewModel.loadMySetting(account);

        Tools.globalQueue.postRunnable(findPeopleNearbyRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both steps are needed: removing updates stops a search in progress, and cancelling the
        // runnable drops a start that performAction queued but that has not run yet.
        stopLocationUpdates();

        Tools.globalQueue.cancelRunnable(findPeopleNearbyRunnable);
    }

    private void loadIsShowingLocation(boolean isDisableSharingLocation) {
        // Posted to the UI thread, so the LiveData observer or any other caller can use it from
        // any thread.
        AndroidUtilities.runOnUIThread(() -> {
            if (isDisableSharingLocation) {
                binding.shareLocationImg.setImageResource(R.drawable.ic_position_show);
                binding.shareLocationTxt.setText(R.string.make_myself_visible);
            } else {
                binding.shareLocationImg.setImageResource(R.drawable.ic_position_hide);
                binding.shareLocationTxt.setText(R.string.stop_showing_me);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tapping your own entry does nothing. Otherwise the contact is found or created, its display
     * name is synced to the profile nickname, and the chat room opens through goActivityForResult
     * with request code 16.
     */
    public void goChatRoom(UserProfileBean userProfileBean) {
        if (userProfileBean.getUserName().equals(account)) {
            return;
        }

        Contact contact = getOrCreateContact(userProfileBean.getUserName(), userProfileBean.getNickname());

        // The new name is written to the in-memory contact and also stored through the account's
        // database manager, so the chat room receives the updated name.
        if (!contact.getDisplayName().equals(userProfileBean.getNickname())) {
            contact.setDisplayName(userProfileBean.getNickname());
            SecureCommDBManager.getInstance(account).updateDisplayName(contact, userProfileBean.getNickname());
        }

        Intent intent = new Intent(this, DefaultChatRoomActivity.class);
        intent.putExtra("KEY_CONTACT", contact);

        goActivityForResult(intent, 16);
    }

    /**
     * Looks up the contact in the signed-in account's database. A missing one is added with the
     * nickname as alias, and its full profile is then requested through the account's MQTT client.
     */
    private Contact getOrCreateContact(String accountName, String alias) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(accountName, alias, "", 0, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
        }

        return contact;
    }

    /**
     * Returns true when either provider is on, so network location alone is enough to start
     * searching.
     */
    private boolean isOpenGpsLocationService() {
        LocationManager locManager = (LocationManager) getSystemService(Activity.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        gps_enabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gps_enabled || network_enabled;
    }

    /**
     * Opens the system location-source screen. Returning from it triggers onResume, which checks
     * the providers again.
     */
    private void openGPSLocationSetting() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Runs on the UI thread and restarts the loading animation from frame 0 on each call.
     */
    public void showLoadingProgress() {
        AndroidUtilities.runOnUIThread(() -> {
            binding.lottieAnimationView.setVisibility(View.VISIBLE);
            binding.lottieAnimationView.setAnimation("loading_green.json");
            binding.lottieAnimationView.setProgress(0f);
            binding.lottieAnimationView.playAnimation();
        });
    }

    public void hideLoadingProgress() {
        AndroidUtilities.runOnUIThread(() -> {
            binding.lottieAnimationView.setVisibility(View.GONE);
            hideRefreshProgress();
        });
    }

    /**
     * Cancel just closes the dialog; OK reruns the full start sequence.
     */
    private void showConfirmFindPeopleDialog() {
        String title = getString(R.string.filter_messages_disable);
        String content = getString(R.string.filter_messages_disable_des);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth));
        builder.setTitle(title);
        builder.setMessage(content);

        builder.setPositiveButton(R.string.btn_ok, (dialogInterface, i) -> {
            startFindPeopleNearby();
        });
        builder.setNegativeButton(R.string.btn_cancel, null);

        builder.show();
    }

    /**
     * Uses the same text as the confirmation dialog but has no Cancel button, so its only button
     * restarts the search.
     */
    private void showPromptBlockMessageDisableDialog() {
        String title = getString(R.string.filter_messages_disable);
        String content = getString(R.string.filter_messages_disable_des);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth));
        builder.setTitle(title);
        builder.setMessage(content);

        builder.setPositiveButton(R.string.btn_ok, (dialogInterface, i) -> {
            startFindPeopleNearby();
        });

        builder.show();
    }

    @Override
    public void onRefresh() {
        // A swipe reruns the full start sequence, and the spinner it shows is cleared when the
        // view model reports isLoading as false.
        startFindPeopleNearby();
    }

    private void showRefreshProgress() {
        binding.refreshLayout.setRefreshing(true);
    }

    private void hideRefreshProgress() {
        binding.refreshLayout.setRefreshing(false);
    }

    /**
     * Only a non-null, non-empty photo name opens the viewer; otherwise the action does nothing.
     */
    private void goContactThumbDetailView(UserProfileBean userProfileBean) {
        if (userProfileBean.getPhoto() != null && !userProfileBean.getPhoto().isEmpty()) {
            showContactImageViewer(userProfileBean.getPhoto());
        }
    }

    /**
     * The toolbar turns black while the viewer is open. The dismiss listener restores the theme's
     * action-bar color and the dark or light status bar. invalidateOptionsMenu runs on both sides
     * so the menu is rebuilt for each state.
     */
    private void showContactImageViewer(String photoName) {
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(this);
        // Dismisses through the field rather than a local, because the viewer object exists only
        // after show returns and is assigned below.
        overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });
        OnDismissListener onDismiss = () -> {
            binding.toolbar.setBackgroundColor(Tools.getAttrColor(FindPeopleNearbyActivity.this, R.attr.color_bg_action_bar));

            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                Tools.setDarkStatusBar(FindPeopleNearbyActivity.this);
            } else {
                Tools.setLightStatusBar(FindPeopleNearbyActivity.this);
            }

            invalidateOptionsMenu();
        };

        ArrayList<String> images = new ArrayList<>();
        images.add(photoName);

        binding.toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();
        mStfalconImageViewer = new StfalconImageViewer.Builder<String>(this, images, this::loadImage)
                .withOverlayView(overlayView)
                .withDismissListener(onDismiss)
                .allowSwipeToDismiss(true)
                .show();
    }

    /**
     * The photo URL is the SERVER_S3 pattern formatted with PHOTO_DOC, followed by the stored
     * photo name.
     */
    private void loadImage(ImageView imageView, String url) {
        String avatarUrl = String.format(ServerConstant.SERVER_S3, ServerConstant.PHOTO_DOC) + url;
        Tools.displayImageFromUrlFitCenter(FindPeopleNearbyActivity.this, imageView, avatarUrl);
    }

    /**
     * Assigned in showContactImageViewer and read by the overlay's back button to dismiss the
     * viewer.
     */
    private StfalconImageViewer mStfalconImageViewer;
}
