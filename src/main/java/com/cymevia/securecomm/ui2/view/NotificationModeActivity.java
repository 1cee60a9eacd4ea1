/*
 * Lists the three notification preview modes as single-choice rows and ticks the row matching the
 * main account's stored mode. A tap saves that row's position as the new mode, sets RESULT_OK and
 * closes the screen.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

/**
 * Picks how much a message notification shows (modes 0 to 2) for the main account. Picking one
 * saves it and returns RESULT_OK.
 */
public class NotificationModeActivity extends BaseActivity {
    private static final String TAG = NotificationModeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_mode);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_notification_mode);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String[] modes = new String[]{
                getString(R.string.msg_notify_preview_mode_1),
                getString(R.string.msg_notify_preview_mode_2),
                getString(R.string.msg_notify_preview_mode_3)
        };
        String mainAccount = PreferenceUtil.getInstance().getMainAccount();
        ListView listMode = findViewById(R.id.listMode);
        listMode.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listMode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, modes));
        // A stored value outside 0 to 2, such as -1 or 5, leaves no row checked instead of passing
        // an invalid position to setItemChecked.
        int current = PreferenceUtil.getInstance().getNotifyMode(mainAccount);
        if (current >= 0 && current < modes.length) {
            listMode.setItemChecked(current, true);
        }
        listMode.setOnItemClickListener((parent, view, position, id) -> {
            // The list position is the stored mode number, so the order of the modes array must
            // match the mode codes: tapping the second row stores 1.
            PreferenceUtil.getInstance().setNotifyMode(mainAccount, position);
            setResult(RESULT_OK);
            // Tapping the row that is already checked still saves it and returns RESULT_OK.
            finishWithAnimate();
        });
    }
}
