/*
 * Shows the account's recommended contacts in a swipe-to-refresh list, and lets the user add,
 * block or preview each one. onCreate builds the presenter, binds the list to GlobalData's
 * recommendation data for the current account, then wires the adapter and refresh events. The
 * presenter reports back through the IRecommendContactView methods here, such as reloadContact and
 * hideDialog. Two dialogs are in play: the contact function dialog owned by FunctionViewUtil, and
 * the block-option dialog kept in mDialog, which onPause dismisses. Opening a contact's thumbnail
 * turns the toolbar black until the full-screen image viewer is dismissed.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui2.presenter.IRecommendContactPresenter;
import com.cymevia.securecomm.ui2.presenter.RecommendContactPresenter;
import com.cymevia.securecomm.ui2.view.adapter.RecommendContactAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import java.util.ArrayList;

public class RecommendContactActivity extends BaseActivity  implements IRecommendContactView {
    private static final String TAG = RecommendContactActivity.class.getSimpleName();

    public static final String PARAM_CONTACT = "PARAM_CONTACT";
    private IRecommendContactPresenter presenter;

    Toolbar toolbar;
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;

    private RecommendContactAdapter adapter;
    private Dialog mDialog;
    /**
     * Request code sent with the joint READ_CONTACTS and GET_ACCOUNTS request in
     * requestContactPermission.
     */
    private static final int REQ_PERMISSION_CONTACT = 0;

    /**
     * Viewer for the current thumbnail preview; it is null until the first preview and keeps the
     * last one after that, so the overlay's close button checks it before dismissing.
     */
    private StfalconImageViewer mStfalconImageViewer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_contact);
        changeFontSize = false;
        presenter = new RecommendContactPresenter((SecureCommApplication) getApplication(), this, account);
        // initView must run before setEvent, because setEvent calls adapter.setListener and the
        // adapter is only created inside initView.
        initView();
        setEvent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the block-option dialog is tracked here; it is dismissed on pause so it does not
        // outlive the activity's visible window, and the isShowing check skips a dialog a tap has
        // already closed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private void setEvent() {
        // The spinner is turned off right after the reload is requested, not when data arrives;
        // the list itself changes only when reloadContact is called.
        refreshLayout.setOnRefreshListener(() -> {
            presenter.reloadRecommendContact();
            refreshLayout.setRefreshing(false);
        });
        adapter.setListener(new RecommendContactAdapter.EventListener() {
            @Override
            public void onItemClick(Contact contact) {
                // A plain item tap adds the contact straight away, without opening the function
                // dialog.
                presenter.doAddContact(contact);
            }

            @Override
            public void onContactClick(Contact contact) {
                // The first callback (add) closes the function dialog before adding, so it is not
                // left over the list; the second opens the full-size thumbnail preview.
                FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(RecommendContactActivity.this, contact, (view) -> {
                    hideDialog();
                    presenter.doAddContact(contact);
                }, (view) -> {
                    goContactThumbDetailView(contact);
                }, account);
            }

            @Override
            public void onItemLongClick(Contact contact) {
                showOptionDialog(contact);
            }

            @Override
            public void checkedChange(ArrayList<Contact> contactList) {

            }
        });
    }

    private void initView(){
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = findViewById(R.id.refreshLayout);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayoutManager layoutManager  = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        DividerItemDecoration itemDecoration  = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());

        // Activity.runOnUiThread runs the block at once when called on the main thread, as it is
        // from onCreate, so the adapter exists by the time setEvent attaches its listener; the
        // list starts with whatever GlobalData holds for this account at that moment.
        runOnUiThread(() -> {
            RecommendContactData recommendContactData = GlobalData.getInstance(account).getRecommendContactData();
            adapter = new RecommendContactAdapter((SecureCommApplication) getApplication(), recommendContactData, account);

            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void hideDialog() {
        // Closes the dialog opened through FunctionViewUtil in onContactClick, not the
        // block-option dialog in mDialog.
        FunctionViewUtil.getInstance().hideDialog();
    }

    @Override
    public void reloadContact() {
        // Re-reads the shared recommendation data instead of taking it from the presenter, so the
        // list shows whatever GlobalData holds for the account when this is called.
        RecommendContactData recommendContactData = GlobalData.getInstance(account).getRecommendContactData();
        adapter.setContactList(recommendContactData);
    }

    @Override
    public void removeContact(Contact data) {

    }

    @Override
    public void removeContact(ArrayList<Contact> datas) {

    }

    @Override
    public void requestContactPermission() {
        // A request is made when either READ_CONTACTS or GET_ACCOUNTS is not granted, and only if
        // the system reports that no rationale is needed for either; if a rationale is due for one
        // of them, the method returns without asking. Both permissions are always requested
        // together.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS}, REQ_PERMISSION_CONTACT);
            }
        }
    }

    @Override
    public void showFriendTooMuchWarring() {
        DialogUtil.getInstance().showFriendTooMuchWarringDialog(this);
    }

    @Override
    public void goTagActivity(Contact contact) {
        // Opens the tag picker for a single contact: the boolean extra false marks it as a contact
        // rather than a group, and the contact travels as a Parcelable.
        Intent intent = new Intent(this, TagsCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_TAG_IS_GROUP", false);
        bundle.putParcelable("PARAM_TAG_CONTACT", contact);
        intent.putExtras(bundle);
        goActivity(intent);
    }

    private void showOptionDialog(Contact contact) {
        // The dialog has one entry, so index 0 (block) is the only choice that acts; any other
        // index falls to the no-op default.
        final CharSequence[] items = new CharSequence[]{getString(R.string.btn_block)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleLessWidth));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        presenter.blockContact(contact);
                        break;
                    default:
                        break;
                }
            }
        });
        // Kept in mDialog so that onPause can close it.
        mDialog = builder.create();
        mDialog.show();
    }

    private void goContactThumbDetailView(Contact contact) {
        // An empty path means no thumbnail is available, and then nothing is shown.
        String filePath = PictureUtil.getThumbPath(contact.getAccountName(), "o", account);
        if (!filePath.isEmpty()) {
            showContactImageViewer(filePath);
        }
    }

    private void showContactImageViewer(String filePath) {
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(this);
        // mStfalconImageViewer is only assigned after show returns, which is why the close handler
        // checks it for null.
        View close = overlayView.findViewById(R.id.posterOverlayBackButton);
        close.setOnClickListener((v) -> {
            if(mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });
        // When the viewer closes, whether by the close button or by a swipe, this restores the
        // white toolbar and rebuilds the options menu, undoing the black toolbar set just before
        // showing.
        OnDismissListener onDismissListener = () -> {
            toolbar.setBackgroundColor(Color.WHITE);
            invalidateOptionsMenu();
        };
        // The viewer gets a one-item list, so there is nothing to page through.
        ArrayList<String> images = new ArrayList<>();
        images.add(filePath);
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, images, (view, image) -> loadImage(view, image))
                .withOverlayView(overlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();

    }

    /**
     * The viewer calls this to draw each image; here that is only the single thumbnail path.
     */
    private void loadImage(ImageView view, String imagePath) {
        Tools.displayImageFromFilePathFull(this, view, imagePath);
    }
}
