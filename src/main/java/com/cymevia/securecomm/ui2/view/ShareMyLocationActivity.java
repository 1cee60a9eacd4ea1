/*
 * Gets one position fix and turns it into an address line for the chat room. onCreate checks
 * fine-location permission. If it is granted, requestLocation runs at once; if not, the system
 * asks and onRequestPermissionsResult either continues or finishes with RESULT_CANCELED. Updates
 * arrive on the main looper. The first usable fix removes the callback and goes to
 * onLocationFound, which stores the LatLng and looks up the address on a background queue. When
 * the address is back, the Share button is enabled, and shareLocation returns both values.
 * onDestroy removes the callback again for the case where no fix ever came.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.List;
import java.util.Locale;

/**
 * Finds the device's current position and its street address, and returns them to the chat room
 * as PARAM_MY_LATLNG (a LatLng) and PARAM_MY_ADDRESS (the text sent with the location).
 */
public class ShareMyLocationActivity extends BaseActivity {
    private static final String TAG = ShareMyLocationActivity.class.getSimpleName();

    public static final String PARAM_MY_LATLNG = "PARAM_MY_LATLNG";
    public static final String PARAM_MY_ADDRESS = "PARAM_MY_ADDRESS";

    private static final int REQ_PERMISSION_LOCATION = 1;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private LatLng myLatLng;
    /**
     * Starts empty and is set only once the address lookup returns.
     */
    private String myAddress = "";

    Toolbar toolbar;
    TextView textAddress;
    ProgressBar progressBar;
    Button btnShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_my_location);

        toolbar = findViewById(R.id.toolbar);
        textAddress = findViewById(R.id.textAddress);
        progressBar = findViewById(R.id.progressBar);
        btnShare = findViewById(R.id.btnShare);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.item_share_location);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Share stays disabled until both the position and the address text are ready.
        btnShare.setEnabled(false);
        btnShare.setOnClickListener(v -> shareLocation());

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A result with no location is ignored, and updates keep coming until a real fix
                // arrives.
                if (locationResult == null || locationResult.getLastLocation() == null) {
                    return;
                }
                // One fix is enough.
                fusedLocationClient.removeLocationUpdates(locationCallback);
                onLocationFound(locationResult.getLastLocation());
            }
        };

        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        if (PermissionUtil.checkPermission(this, permissions)) {
            requestLocation();
        } else {
            // The flag is set before the system permission dialog takes the foreground.
            useOutsideApp = true;
            PermissionUtil.askPermission(this, permissions, REQ_PERMISSION_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMISSION_LOCATION) {
            // This checks the permission again rather than reading grantResults. A denial finishes
            // the screen with nothing shared.
            if (PermissionUtil.checkPermission(this, permissions)) {
                requestLocation();
            } else {
                setResult(RESULT_CANCELED);
                finishWithAnimate();
            }
        }
    }

    /**
     * The lint warning is silenced because the permission is checked before every call, and a
     * SecurityException is still caught below.
     */
    @SuppressWarnings("MissingPermission")
    private void requestLocation() {
        progressBar.setVisibility(View.VISIBLE);
        LocationRequest locationRequest = new LocationRequest();
        // The intervals are 10 s normal and 5 s fastest. The callback unregisters itself after the
        // first fix, so they only pace the wait for that fix.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            // The main looper makes the callback run on the UI thread, where it can touch views
            // directly.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.d(TAG, "requestLocation: " + e);
            progressBar.setVisibility(View.GONE);
            showErrorToast();
        }
    }

    private void onLocationFound(Location location) {
        // The position is stored before the lookup starts, but the button is enabled only when the
        // lookup finishes.
        myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The address lookup may go to the network, so it runs off the UI thread.
        Tools.globalQueue.postRunnable(() -> {
            String address = getAddress(location.getLatitude(), location.getLongitude());
            // The views are updated back on the UI thread once the background lookup has returned.
            runOnUiThread(() -> {
                myAddress = address;
                textAddress.setText(myAddress);
                progressBar.setVisibility(View.GONE);
                btnShare.setEnabled(true);
            });
        });
    }

    /**
     * The first address line at the position, or the coordinates themselves when none is known.
     */
    private String getAddress(double latitude, double longitude) {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            // At most one address is requested for the position.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            // Any exception from the geocoder, such as an IOException when no lookup service is
            // reachable, is logged, and the method falls through to the coordinates.
            Log.d(TAG, "getAddress: " + e);
        }
        // Locale.US always gives a decimal point, so it can't be mistaken for the comma between
        // the two values. Example: 25.033 and 121.5654 become "25.033000, 121.565400".
        return String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
    }

    private void shareLocation() {
        // Nothing is returned before a fix has arrived.
        if (myLatLng == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(PARAM_MY_LATLNG, myLatLng);
        intent.putExtra(PARAM_MY_ADDRESS, myAddress);
        setResult(RESULT_OK, intent);
        finishWithAnimate();
    }

    @Override
    protected void onDestroy() {
        // The callback is removed even if it already removed itself, so no updates outlive the
        // screen when a fix never came.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }
}
