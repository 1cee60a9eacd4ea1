package com.cymevia.securecomm;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * The Glide entry point in the form Glide's annotation processor generates for the app's
 * AppGlideModule (MyAppGlideModule): each with(...) returns the app's GlideRequests, so the
 * requests built from it are GlideRequest and carry the app's options. Glide makes its request
 * managers through com.bumptech.glide.GeneratedRequestManagerFactory, which builds GlideRequests.
 *
 * @see GlideRequests
 * @see GlideRequest
 * @see GlideOptions
 */
public final class GlideApp {
    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull Activity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    @NonNull
    public static GlideRequests with(@NonNull Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    @NonNull
    public static GlideRequests with(@NonNull View view) {
        return (GlideRequests) Glide.with(view);
    }
}
