/*
 * Declares the typed view references for the dark-theme settings screen and the static entry
 * points that create them from the activity_dark_theme_setting layout. The constructor only stores
 * the views it is handed. The inflate and bind overloads all end in ViewDataBinding helpers with
 * this layout id, and the overloads without a component fill in the default component from
 * DataBindingUtil.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class ActivityDarkThemeSettingBinding extends ViewDataBinding {
    /**
     * Every field is final and marked NonNull, assigned once in the constructor to a view of the
     * inflated layout.
     */
    @NonNull
    public final com.google.android.material.appbar.AppBarLayout appBar;
    @NonNull
    public final android.widget.FrameLayout bottomSheet;
    @NonNull
    public final android.widget.CheckBox checkBySystem;
    @NonNull
    public final android.widget.CheckBox checkOff;
    @NonNull
    public final android.widget.CheckBox checkOn;
    @NonNull
    public final androidx.appcompat.widget.LinearLayoutCompat layoutContainer;
    @NonNull
    public final android.widget.RelativeLayout selectBySystemFrame;
    @NonNull
    public final android.widget.RelativeLayout selectOffFrame;
    @NonNull
    public final android.widget.RelativeLayout selectOnFrame;
    /**
     * _localFieldCount goes to the base class as the number of observed fields;
     * ActivityDarkThemeSettingBindingImpl passes 0.
     */
    protected ActivityDarkThemeSettingBinding(Object _bindingComponent, View _root, int _localFieldCount, com.google.android.material.appbar.AppBarLayout appBar,
        android.widget.FrameLayout bottomSheet, android.widget.CheckBox checkBySystem,
        android.widget.CheckBox checkOff, android.widget.CheckBox checkOn,
        androidx.appcompat.widget.LinearLayoutCompat layoutContainer,
        android.widget.RelativeLayout selectBySystemFrame,
        android.widget.RelativeLayout selectOffFrame,
        android.widget.RelativeLayout selectOnFrame) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.bottomSheet = bottomSheet;
        this.checkBySystem = checkBySystem;
        this.checkOff = checkOff;
        this.checkOn = checkOn;
        this.layoutContainer = layoutContainer;
        this.selectBySystemFrame = selectBySystemFrame;
        this.selectOffFrame = selectOffFrame;
        this.selectOnFrame = selectOnFrame;
    }
    @NonNull
    public static ActivityDarkThemeSettingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * This deprecated form takes the binding component as a plain Object and inflates directly
     * through inflateInternal.
     */
    @NonNull
    @Deprecated
    public static ActivityDarkThemeSettingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ActivityDarkThemeSettingBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.activity_dark_theme_setting, root, attachToRoot, component);
    }
    @NonNull
    public static ActivityDarkThemeSettingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ActivityDarkThemeSettingBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<ActivityDarkThemeSettingBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.activity_dark_theme_setting, null, false, component);
    }
    @NonNull
    public static ActivityDarkThemeSettingBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ActivityDarkThemeSettingBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast assumes the helper returned a binding made for activity_dark_theme_setting.
        return (ActivityDarkThemeSettingBinding)bind(component, view, com.cymevia.securecomm.R.layout.activity_dark_theme_setting);
    }
}
