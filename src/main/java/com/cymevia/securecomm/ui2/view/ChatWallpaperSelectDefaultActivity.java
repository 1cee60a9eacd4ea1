/*
 * Shows the bundled default wallpapers in a two-column grid, taking the dark or light set from the
 * dark-mode preference. Tapping one opens the detail preview. That launch passes
 * WALLPAPER_DEFAULT, the tapped position as the index, and the chat room and group ids from this
 * screen's own intent. The detail screen therefore resolves the same image and saves it for the
 * same target.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.GridImageAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.widget.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ChatWallpaperSelectDefaultActivity extends BaseActivity {

    private RecyclerView recyclerView;
    /**
     * Read with getLong, so an absent id is 0, and it is forwarded unchanged; both ids stay null
     * if the intent has no extras.
     */
    private Long mChatRoomId;
    private GridImageAdapter mGridImageAdapter;
    private boolean isDarkMode;
    private Long mGroupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_chat_background);
        if (getIntent() != null && getIntent().getExtras() != null) {
            mChatRoomId = getIntent().getExtras().getLong("EXTRA_CHAT_ROOM_ID");
            mGroupId = getIntent().getExtras().getLong("EXTRA_GROUP_ID");
        }
        isDarkMode = PreferenceUtil.getInstance().getEnableDarkMode();
        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.chat_wallpaper);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        recyclerView = findViewById(R.id.selectChatGridView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The spacing decoration is set for two columns, matching the grid's span, with a 2dp gap.
        recyclerView.addItemDecoration(new SpacingItemDecoration(2, Tools.dpToPx(this, 2), true));

        // The grid position is what the detail screen later passes to the index lookup for the
        // same dark or light set.
        List<Integer> sourceList = isDarkMode ? new ArrayList<>(DataGenerator.getDarkNatureImages(this)) : new ArrayList<>(DataGenerator.getNatureImages(this));
        mGridImageAdapter = new GridImageAdapter(this, sourceList);
        recyclerView.setAdapter(mGridImageAdapter);

        // on item list clicked
        mGridImageAdapter.setOnItemClickListener((view, obj, position) -> goChatWallpaperDetailActivity(position));
    }

    private void goChatWallpaperDetailActivity(int wallpaperIndex) {
        Intent intent = new Intent(this, ChatWallpaperDetailActivity.class);
        intent.putExtra(ChatWallpaperDetailActivity.WALLPAPER_TYPE, ChatWallpaperDetailActivity.WALLPAPER_DEFAULT);
        intent.putExtra(ChatWallpaperDetailActivity.WALLPAPER_INDEX, wallpaperIndex);
        // The detail screen picks chat room, group or account-wide default from these ids, with 0
        // meaning "not this target".
        intent.putExtra("EXTRA_CHAT_ROOM_ID", mChatRoomId);
        intent.putExtra("EXTRA_GROUP_ID", mGroupId);
        goActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the picker; any other menu item only toasts its title.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }
}
