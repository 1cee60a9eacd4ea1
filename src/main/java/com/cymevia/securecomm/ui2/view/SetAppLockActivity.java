/*
 * Keeps the app lock type in PreferenceUtil as an ordinal of AppLockActivity.LockType. Each list
 * row's position is that ordinal, so the row order has to match the enum. A tap starts
 * AppLockActivity. Choosing None while a lock is set asks for the current code, and only a
 * RESULT_OK from that check clears the type and the password here. Choosing PIN or pattern opens
 * set mode. Its result is not handled in this class; onResume reads back whatever type is stored.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

/**
 * Chooses the app lock: none, a PIN or a pattern. A PIN or pattern is set on the lock screen in
 * set mode; turning the lock off first asks for the current lock. While a lock is set, the
 * anti-stress code is set the same way, for the lock type in force.
 */
public class SetAppLockActivity extends BaseActivity {
    private static final String TAG = SetAppLockActivity.class.getSimpleName();
    /**
     * These request codes tell onActivityResult whether a result came from setting a new lock or
     * from checking the current one.
     */
    private static final int REQ_SET_LOCK = 1;
    private static final int REQ_CHECK_LOCK = 2;

    private ListView listLockType;
    private TextView textAntiStress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_app_lock);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_app_lock);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Positions follow AppLockActivity.LockType: None, Pin, Gesture.
        String[] types = new String[]{
                getString(R.string.app_lock_none),
                getString(R.string.app_lock_pin),
                getString(R.string.app_lock_pattern)
        };
        listLockType = findViewById(R.id.listLockType);
        listLockType.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listLockType.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, types));
        listLockType.setOnItemClickListener((parent, view, position, id) -> onLockTypeClick(position));

        textAntiStress = findViewById(R.id.textAntiStress);
        // The anti-stress code uses the lock type currently stored and the AppReset password type.
        // No result is awaited.
        textAntiStress.setOnClickListener(v -> {
            Intent intent = new Intent(this, AppLockActivity.class);
            intent.putExtra(AppLockActivity.PARAM_SET_LOCK, true);
            intent.putExtra(AppLockActivity.PARAM_LOCK_TYPE, PreferenceUtil.getInstance().getAppLockType());
            intent.putExtra(AppLockActivity.PARAM_PASSWORD_TYPE, AppLockActivity.PasswordType.AppReset.ordinal());
            goActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check mark is reset from the stored type on every resume, because the list moves it
        // as soon as a row is tapped. Example: the type is None, the user taps Pin and backs out
        // of the lock screen, and the check goes back to None.
        int current = PreferenceUtil.getInstance().getAppLockType();
        listLockType.setItemChecked(current, true);
        // The anti-stress row appears only while a lock is set.
        textAntiStress.setVisibility(current != AppLockActivity.LockType.None.ordinal() ? View.VISIBLE : View.GONE);
    }

    private void onLockTypeClick(int position) {
        int current = PreferenceUtil.getInstance().getAppLockType();
        if (position == AppLockActivity.LockType.None.ordinal()) {
            // Tapping None when no lock is set does nothing.
            if (current != AppLockActivity.LockType.None.ordinal()) {
                Intent intent = new Intent(this, AppLockActivity.class);
                // The current type is passed so the check screen asks for the kind of code now in
                // force, not the one tapped.
                intent.putExtra(AppLockActivity.PARAM_LOCK_TYPE, current);
                intent.putExtra(AppLockActivity.PARAM_PASSWORD_TYPE, AppLockActivity.PasswordType.AppLock.ordinal());
                goActivityForResult(intent, REQ_CHECK_LOCK);
            }
        } else {
            Intent intent = new Intent(this, AppLockActivity.class);
            intent.putExtra(AppLockActivity.PARAM_SET_LOCK, true);
            // The row position is passed as the new lock type: 1 for PIN, 2 for pattern.
            intent.putExtra(AppLockActivity.PARAM_LOCK_TYPE, position);
            intent.putExtra(AppLockActivity.PARAM_PASSWORD_TYPE, AppLockActivity.PasswordType.AppLock.ordinal());
            goActivityForResult(intent, REQ_SET_LOCK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CHECK_LOCK && resultCode == RESULT_OK) {
            PreferenceUtil.getInstance().setAppLockType(AppLockActivity.LockType.None.ordinal());
            // The stored password is blanked together with the type, so an old code doesn't stay
            // behind.
            PreferenceUtil.getInstance().setAppLockPassword("");
        }
        // onResume shows the type now in force, whatever the lock screen returned.
    }
}
