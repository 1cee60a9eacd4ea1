package com.cymevia.securecomm;

import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import server.DriveArea;
import server.StandInServer;

/**
 * The host's part of Google Play services, which Robolectric's host lacks (plain stand-in for Google sign-in and the
 * fused location provider): the services count as installed, a signed-in Google account is handed in as the sign-in
 * screen (SignInHubActivity) hands it back, the account's OAuth access tokens come from the Google stand-in
 * (server.DriveArea), as the device's Play services fetch them from Google, and the fused location is the device's
 * GPS fix. Used with @Config(shadows = {GooglePlayServices.Installed.class, GooglePlayServices.Tokens.class}) or
 * GooglePlayServices.Location.class.
 */
public final class GooglePlayServices {

    private GooglePlayServices() {
    }

    @Implements(GooglePlayServicesUtilLight.class)
    public static class Installed {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(GoogleAuthUtil.class)
    public static class Tokens {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return StandInServer.get().area(DriveArea.class).accessToken(accountName, scope);
        }
    }

    /** The fused location provider (plain stand-in): it reports the fixes of the device's LocationManager (GPS),
     *  the last known one first, to the callback on its looper, as the device's Play services fuse them. */
    @Implements(FusedLocationProviderClient.class)
    public static class Location {
        private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

        private static LocationManager manager() {
            return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        }

        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            LocationListener listener = fix -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
            listeners.put(callback, listener);
            manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, looper);
            android.location.Location last = manager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                new Handler(looper).post(() -> {
                    if (listeners.get(callback) == listener) {
                        listener.onLocationChanged(last);
                    }
                });
            }
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            LocationListener listener = listeners.remove(callback);
            if (listener != null) {
                manager().removeUpdates(listener);
            }
            return Tasks.forResult(null);
        }
    }

    /** The sign-in screen's result for this Google account granting this scope: the account is kept as the last
     *  signed-in one (GoogleSignIn.getLastSignedInAccount), as the sign-in screen keeps it, and returned. */
    public static Intent signedIn(String email, String scope) throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", email.hashCode() + "")
                .put("email", email).put("displayName", email.split("@")[0]).put("obfuscatedIdentifier", email)
                .put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
                .put("grantedScopes", new JSONArray().put(scope).put("email")).toString());
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(scope)).requestEmail().build();
        com.google.android.gms.auth.api.signin.internal.zzp.zzd(RuntimeEnvironment.getApplication()).zzc(options, account);
        return new Intent().putExtra("googleSignInAccount", account);
    }
}
