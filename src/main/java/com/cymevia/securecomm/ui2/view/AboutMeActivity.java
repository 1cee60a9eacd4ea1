/*
 * Shows one contact's status message on a simple screen with a back arrow in the toolbar. onCreate
 * reads the Contact passed in the intent, then initView puts its status message into the text view
 * and installs the toolbar as the action bar.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;

public class AboutMeActivity extends BaseActivity {
    private static final String TAG = AboutMeActivity.class.getSimpleName();
    public static final String PARAM_CONTACT = "PARAM_CONTACT";

    Toolbar toolbar;
    TextView textAboutMe;

    Contact contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCustomContentView(R.layout.activity_about_me);

        changeFontSize = false;
        // The launching intent must carry a Contact under PARAM_CONTACT, because initView uses it
        // without a null check.
        contact = getIntent().getParcelableExtra(PARAM_CONTACT);
        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);

        textAboutMe = findViewById(R.id.textAboutMe);
        textAboutMe.setText(contact.getStatusMessage());

        setSupportActionBar(toolbar);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
