/*
 * Shows one user's posts. It reads the target user id (default -1) and display name from the
 * intent, places a SocialUserFragment for that id on first creation, and acts as the fragment's
 * listener. Edit and detail requests start EditPostActivity or PostDetailActivity with the post's
 * note id and room id. A request for likes and comments goes the same way as opening the detail
 * screen.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;

/**
 * The posts of one user (KEY_TARGET_USER_ID, titled KEY_TARGET_USER_DISPLAY_NAME), shown by the
 * social user fragment. Posts open in the post screen; the user's own posts can be edited.
 */
public class SocialActivity extends BaseActivity implements SocialUserFragment.OnSocialFragmentInteractionListener {
    private static final String TAG = SocialActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social);

        // A missing id gives -1, which is passed to the fragment unchanged.
        long targetUserId = getIntent().getLongExtra("KEY_TARGET_USER_ID", -1L);
        String displayName = getIntent().getStringExtra("KEY_TARGET_USER_DISPLAY_NAME");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A missing display name shows an empty title rather than null.
        getSupportActionBar().setTitle(displayName == null ? "" : displayName);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.socialFrame, SocialUserFragment.getNewInstance(targetUserId), SocialUserFragment.class.getName())
                    .commit();
        }
    }

    @Override
    public void doEditPost(PostBean post) {
        // The full post object is stored in the account's GlobalData before the editor starts. The
        // intent carries only the ids.
        GlobalData.getInstance(account).putPostBean(post);
        Intent intent = new Intent(this, EditPostActivity.class);
        intent.putExtra("EXTRA_ROOM_ID", post.getRoomId());
        // The post target is passed as an empty string.
        intent.putExtra("EXTRA_POST_TARGET", "");
        intent.putExtra("PARAM_POST_NOTE_ID", post.getNoteId());
        // The editor and the detail screen are started with different request codes, 42 and 41.
        goActivityForResult(intent, 42);
    }

    @Override
    public void doGoPostDetail(PostBean post) {
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("EXTRA_POST_TARGET", "");
        intent.putExtra("PARAM_POST_NOTE_ID", post.getNoteId());
        intent.putExtra("EXTRA_ROOM_ID", post.getRoomId());
        goActivityForResult(intent, 41);
    }

    /**
     * Likes and comments are shown on the post screen.
     */
    @Override
    public void onShowSocialLikeComment(PostBean post) {
        doGoPostDetail(post);
    }
}
