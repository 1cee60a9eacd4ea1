/*
 * Lets the user choose a background for a kanban board. A three-column grid shows preset images, a
 * dark or light set chosen by the dark-mode preference, and a tap only marks the choice. Done
 * sends the board's title and chosen background id through kanbanPutInfo and closes the screen on
 * success. When custom backgrounds are enabled, the user can instead take a photo or pick one from
 * the gallery once permissions are held, and onActivityResult hands the image plus the board
 * details to ChatWallpaperDetailActivity.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.KanbanBackgroundListAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.widget.SpacingItemDecoration;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

public class KanbanBackgroundActivity extends BaseActivity {

    private static String TAG = "KanbanBackgroundActivity";

    private String roomId;
    private long kanbanId;
    private String title;
    /**
     * Id of the selected preset; it starts from the board's current value and changes on grid
     * taps.
     */
    private int background;

    private RecyclerView recyclerView;
    private KanbanBackgroundListAdapter mAdapter;

    private LinearLayout customizeBgLayout;
    /**
     * Output path returned by the camera launch; it is saved in onSaveInstanceState because the
     * activity can be recreated while the camera app is in front.
     */
    private String mTakePhotoPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kanban_background);

        if (getIntent().getExtras() != null) {
            roomId = getIntent().getExtras().getString(KanbanBoardActivity.PARAM_ROOM_ID);
            kanbanId = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_KANBAN_ID);
            title = getIntent().getExtras().getString(KanbanBoardActivity.PARAM_KANBAN_TITLE);
            background = getIntent().getExtras().getInt(KanbanBoardActivity.PARAM_KANBAN_BACKGROUND);
        }
        if (savedInstanceState != null) {
            mTakePhotoPath = savedInstanceState.getString("takePhotoPath");
        }
        this.initToolbar();
        this.initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(R.string.title_btn_kanban_background);
            this.getSupportActionBar().setDisplayShowHomeEnabled(false);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    private void initComponent(){
        this.recyclerView = findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        this.recyclerView.addItemDecoration(new SpacingItemDecoration(3, Tools.dpToPx(this, 10), true));
        this.recyclerView.setHasFixedSize(true);

        //set data and list adapter
        ArrayList items;
        // Dark mode uses a separate set of preset images.
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            items = new ArrayList<>(DataGenerator.getDarkNatureImages(this));
        }
        else {
            items = new ArrayList<>(DataGenerator.getNatureImages(this));
        }

        this.mAdapter = new KanbanBackgroundListAdapter(this, items, this.account);
        this.mAdapter.setIsCheckedBackgroundId(this.background);
        this.recyclerView.setAdapter(this.mAdapter);
        // obj is the tapped preset's id; the choice stays local until Done is pressed.
        this.mAdapter.setOnItemClickListener((view, obj, pos) -> {
            this.background = obj;
            this.mAdapter.setIsCheckedBackgroundId(this.background);
        });

        this.customizeBgLayout = this.findViewById(R.id.customizeBgLayout);
        // The custom photo section is hidden unless the ConstantUtil flag enables it.
        this.customizeBgLayout.setVisibility(ConstantUtil.ENABLE_KANBAN_CUSTOMIZE_BACKGROUND ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("takePhotoPath", mTakePhotoPath);
    }

    @Override
    public void onBackPressed() {
        this.finishWithAnimate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done saves, and every item, including the up button, still goes on to super.
        if (item.getItemId() == R.id.done_action) {
            setKanbanBackground();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setKanbanBackground() {
        this.showProgressDialog();
        // Resends the current title along with the new background; the screen closes only when
        // status is 1, otherwise that status is shown in a toast.
        AccountManager.getInstance().kanbanPutInfo(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                this.kanbanId, this.title, this.background, "").subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread())
                .subscribe(res -> {
                    int status = res.getInt("status");
                    if (status == 1) {
                        this.hideProgressDialog();
                        this.finishWithAnimate();
                    } else {
                        this.hideProgressDialog();
                        this.showErrorToast(status);
                    }
                }, error -> {
                    // Network or parse errors are logged to Crashlytics and reported with code -1.
                    this.hideProgressDialog();
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                    this.showErrorToast(-1);
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_action, menu);
        MenuItem doneAction = menu.findItem(R.id.done_action);
        SpannableString s = new SpannableString(getString(R.string.btn_done));
        // Colours the whole Done title with the theme's highlight attribute.
        s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, s.length(), 0);
        doneAction.setTitle(s);
        return super.onCreateOptionsMenu(menu);
    }

    public void chooseFormPhotoClicked(View view){
        // If storage permission is missing, it asks for it and returns without opening the picker.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            return;
        }
        PictureUtil.launchInternalImageApp(this);
    }

    public void takePhotoClicked(View view){
        // The camera needs camera plus storage permission; it uses the same ask-and-return step as
        // the gallery path.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            return;
        }
        mTakePhotoPath = PictureUtil.launchCameraApp(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both handled results forward the image and the board's id, title and current background
        // to ChatWallpaperDetailActivity; the room id goes under the literal "PARAM_ROOM_ID" key.
        switch (requestCode) {
            // camera capture
            case 2:
                // mTakePhotoPath comes from takePhotoClicked or from restored state.
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, ChatWallpaperDetailActivity.class);
                    intent.putExtra("wallpaperType", "wallpaperTakePhoto");
                    intent.putExtra("takePhotoPath", this.mTakePhotoPath);
                    intent.putExtra("PARAM_ROOM_ID", this.roomId);
                    intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, this.kanbanId);
                    intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_TITLE, this.title);
                    intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_BACKGROUND, this.background);
                    this.goActivity(intent);
                }
                break;

            // image picked from gallery
            case 3:
                if (resultCode == RESULT_OK) {
                    // Missing data or an unresolved path ends without feedback.
                    if (data == null) {
                        return;
                    }
                    String imagePath = PictureUtil.getPathFromInputStreamUri(this, data.getData());
                    if (imagePath == null) {
                        return;
                    }

                    Intent intent = new Intent(this, ChatWallpaperDetailActivity.class);
                    intent.putExtra("wallpaperType", "wallpaperChooseFromPhoto");
                    intent.putExtra("imagePath", imagePath);
                    intent.putExtra("PARAM_ROOM_ID", this.roomId);
                    intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, this.kanbanId);
                    intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_TITLE, this.title);
                    intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_BACKGROUND, this.background);
                    this.goActivity(intent);
                }
                break;
            default:
                break;
        }
    }
}
