/*
 * Typed access to the security-settings check fragment layout. A subclass passes the seven views
 * it found to the protected constructor, which stores them in final fields. The static factories
 * inflate or bind R.layout.fragment_check_security_settings through ViewDataBinding. Each
 * non-deprecated overload supplies DataBindingUtil's default component and delegates to its
 * deprecated counterpart.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

/**
 * Data-binding class for the fragment_check_security_settings layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class FragmentCheckSecuritySettingsBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.Button btnSetup;
    @NonNull
    public final android.widget.TextView emailDesc;
    @NonNull
    public final android.widget.ImageView emailImage;
    @NonNull
    public final android.widget.TextView passwordDesc;
    @NonNull
    public final android.widget.ImageView passwordImage;
    @NonNull
    public final android.widget.TextView phoneDesc;
    @NonNull
    public final android.widget.ImageView phoneImage;

    protected FragmentCheckSecuritySettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.Button btnSetup,
        android.widget.TextView emailDesc,
        android.widget.ImageView emailImage,
        android.widget.TextView passwordDesc,
        android.widget.ImageView passwordImage,
        android.widget.TextView phoneDesc,
        android.widget.ImageView phoneImage) {
        // The superclass is initialised first; each final field is then assigned exactly once and
        // stays fixed for the binding's life.
        super(_bindingComponent, _root, _localFieldCount);
        this.btnSetup = btnSetup;
        this.emailDesc = emailDesc;
        this.emailImage = emailImage;
        this.passwordDesc = passwordDesc;
        this.passwordImage = passwordImage;
        this.phoneDesc = phoneDesc;
        this.phoneImage = phoneImage;
    }

    @NonNull
    public static FragmentCheckSecuritySettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // attachToRoot true adds the inflated tree to root; with false, root only provides layout
        // parameters for the new root view.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentCheckSecuritySettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentCheckSecuritySettingsBinding>inflateInternal(inflater, R.layout.fragment_check_security_settings, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentCheckSecuritySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the caller is responsible for attaching the returned root
        // view.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentCheckSecuritySettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With a null parent, LayoutInflater does not apply the layout parameters declared on the
        // layout's root element.
        return ViewDataBinding.<FragmentCheckSecuritySettingsBinding>inflateInternal(inflater, R.layout.fragment_check_security_settings, null, false, component);
    }

    @NonNull
    public static FragmentCheckSecuritySettingsBinding bind(@NonNull View view) {
        // For a view tree already inflated from this layout; uses the default component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentCheckSecuritySettingsBinding bind(@NonNull View view, @Nullable Object component) {
        // The generic bind result is cast to this type, which succeeds when the view came from
        // this layout.
        return (FragmentCheckSecuritySettingsBinding)bind(component, view, R.layout.fragment_check_security_settings);
    }
}
