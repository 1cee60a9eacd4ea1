/*
 * Lets the user choose who can see a post: public (0), specific friends (1) or only self (2), and
 * returns that choice to the caller. The starting type and contact list come from intent extras
 * and live in momentType and selectedContactList, and the selected state of the three frames
 * always mirrors momentType. Choosing specific friends first needs a contact list from
 * InviteActivity: request code 8 is used when no list exists yet and 9 to edit an existing one.
 * The done menu item returns the type, plus the contacts when the type is 1.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;

import java.util.ArrayList;

public class PublicSettingsActivity extends BaseActivity implements View.OnClickListener {

    // 0 = public, 1 = specific friends, 2 = only self
    private int momentType;
    /**
     * Null until a list arrives from the intent or from InviteActivity; while it is null, type 1
     * can't be chosen or confirmed.
     */
    private ArrayList<Contact> selectedContactList;
    private RelativeLayout framePublic;
    private RelativeLayout frameSelf;
    private RelativeLayout frameSpecificFriends;
    private ImageView imageGo;
    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomContentView(R.layout.activity_publish_settings);
        Intent intent = getIntent();
        if (intent != null
                && intent.getExtras() != null) {
            // A missing extra falls back to 0 (public); with no extras at all the type stays 0 and
            // the list stays null.
            momentType = intent.getExtras().getInt("EXTRA_POST_MOMENT_TYPE", 0);
            selectedContactList = intent.getParcelableArrayListExtra("PARAM_SELECTED_CONTACT_LIST");
        }
        changeFontSize = false;
        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.text_public_settings);

        framePublic = findViewById(R.id.framePublic);
        frameSelf = findViewById(R.id.frameSelf);
        frameSpecificFriends = findViewById(R.id.frameSpecificFriends);

        // Exactly one frame is selected for each of the values 0, 1 and 2.
        framePublic.setSelected(momentType == 0);
        frameSelf.setSelected(momentType == 2);
        frameSpecificFriends.setSelected(momentType == 1);

        framePublic.setOnClickListener(this);
        frameSelf.setOnClickListener(this);
        frameSpecificFriends.setOnClickListener(this);

        imageGo = findViewById(R.id.imageGo);
        imageGo.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done with type 1 and no contacts returns false before setResult, so no result is set and
        // the screen stays open.
        if (item.getItemId() == R.id.done_action) {
            Intent doneIntent = new Intent();
            doneIntent.putExtra("EXTRA_POST_MOMENT_TYPE", momentType);
            if(momentType == 1){
                if(selectedContactList == null){
                    return false;
                }
                doneIntent.putExtra("PARAM_SELECTED_CONTACT_LIST", selectedContactList);
            }
            setResult(RESULT_OK, doneIntent);
            finishWithAnimate();
        }
        // The superclass call also runs after a successful done, once finishWithAnimate has been
        // called.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.framePublic:
                // Tapping the option already chosen returns early and changes nothing.
                if(momentType == 0){
                    return;
                }
                momentType = 0;
                framePublic.setSelected(true);
                frameSelf.setSelected(false);
                frameSpecificFriends.setSelected(false);
                return;
            case R.id.frameSelf:
                if(momentType == 2){
                    return;
                }
                momentType = 2;
                framePublic.setSelected(false);
                frameSelf.setSelected(true);
                frameSpecificFriends.setSelected(false);
                return;
            case R.id.frameSpecificFriends:
                // Example: with no list the picker opens with code 8; with a list and type 1 it
                // opens with 9 to edit; with a list and type 0 or 2 it only switches to 1 without
                // opening the picker.
                if(selectedContactList == null){
                    goChooseSecificFriends(8);
                } else if(momentType == 1){
                    goChooseSecificFriends(9);
                } else {
                    momentType = 1;
                    frameSpecificFriends.setSelected(true);
                    framePublic.setSelected(false);
                    frameSelf.setSelected(false);
                }
                return;
            case R.id.imageGo:
                // The arrow always opens the picker in edit mode (code 9), whatever type is
                // selected.
                goChooseSecificFriends(9);
                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or empty data leaves the list as it was; a RESULT_OK replaces it with
        // whatever the picker returned, for code 9 as well.
        if (resultCode == RESULT_OK && data != null) {
            selectedContactList = data.getParcelableArrayListExtra("PARAM_CONTACT_LIST");
            // After the first selection, switch to the specific friends option
            if (null != selectedContactList && requestCode == 8 && momentType != 1) {
                // performClick goes through onClick; the list is now non-null and the type is not
                // 1, so the else branch sets type 1 and selects that frame.
                frameSpecificFriends.performClick();
            }
        }
    }

    public void goChooseSecificFriends(int requestCode) {
        Intent intent = new Intent(this, InviteActivity.class);
        // The current selection, which may be null, is handed to the picker under the same key the
        // result is read from.
        intent.putExtra("PARAM_CONTACT_LIST", selectedContactList);
        goActivityForResult(intent, requestCode);
    }
}
