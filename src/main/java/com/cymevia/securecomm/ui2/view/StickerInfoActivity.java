/*
 * Shows one sticker pack and lets the user add it to or remove it from their own list. The product
 * is looked up by id in the user's ordered products, then in a per-account cache, and only if both
 * miss is it fetched from the server before the buttons are wired. Two paths fill the header and
 * the sticker grid: initView when the product is already known, and getStickerDetail after the
 * network reply. Tapping a grid sticker opens an enlarged floating preview over that cell. Adding
 * or removing the pack updates the per-account order list and sets RESULT_OK so the caller can
 * tell something changed.
 */
package com.cymevia.securecomm.ui2.view;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieListener;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.db.data.StickerProductBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.StickerListAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.widget.SpacingItemDecoration;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements OnTouchListener so that touches on the sticker grid can dismiss the floating preview.
 */
public class StickerInfoActivity extends BaseActivity implements View.OnTouchListener {

    /**
     * Intent extra key for the product id, read as an int; a missing key reads as 0.
     */
    public static final String PARAM_STICKER_PRODUCT_ID = "PARAM_STICKER_PRODUCT_ID";

    private static final String TAG = StickerInfoActivity.class.getSimpleName();

    private Toolbar toolbar;
    private LottieAnimationView imgMainSticker;
    private LottieAnimationView imgPreview;
    private RelativeLayout previewFrame;
    private ViewGroup topFrame;
    private TextView textStickerTitle;
    private TextView textStickerDesc;
    private CardView btnDownload;
    private CardView btnDelete;
    private RecyclerView recyclerView;
    private StickerListAdapter stickerAdapter;

    private StickerProductBean mStickerProductBean;
    private int productId;

    /**
     * Starts as RESULT_CANCELED and becomes RESULT_OK after any add or delete.
     */
    private int activityResult;

    /**
     * Holds the pending detail request so onDestroy can dispose it.
     */
    private Disposable stickerDetailDisposable;

    /**
     * Measured in dp; showPreview converts it to pixels with the screen density.
     */
    private static final int STICKER_PREVIEW_SIZE = 150;

    private static final int STICKER_FRAME_HEIGHT = 180;

    protected static final int thumbSize = 72;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sticker_info);

        if (getIntent().getExtras() != null) {
            productId = getIntent().getExtras().getInt(PARAM_STICKER_PRODUCT_ID);
            // These are the products in the user's own order, resolved from the ids returned by
            // getStickerMine.
            List<StickerProductBean> myStickerList = GlobalData.getStickerInfoBean(this).getOrderProducts(GlobalData.getInstance(account).getStickerMine());

            // Linear search in which the first product with a matching id wins; no match leaves
            // the bean null.
            for (int i = 0; i < myStickerList.size(); i++) {
                if (myStickerList.get(i).getProductId() == productId) {
                    mStickerProductBean = myStickerList.get(i);
                    break;
                }
            }

        }


        changeFontSize = false;

        // Second lookup source; if this is also null, the product is fetched from the server
        // below.
        if (mStickerProductBean == null)
            mStickerProductBean = GlobalData.getInstance(account).getStickerProductBean(productId);

        // Runs before initEvent and getStickerDetail because both use the views it looks up.
        initView();

        if (mStickerProductBean != null) {
            initEvent();
        } else {
            getStickerDetail(productId);
        }

        // The result stays cancelled unless the user adds or deletes the pack.
        activityResult = RESULT_CANCELED;

    }

    /**
     * The request runs on the io scheduler and its result is handled on the main thread. doFinally
     * hides the progress dialog on both success and error. A status other than 1, or any error,
     * closes the screen, so the buttons are never wired without a product.
     */
    private void getStickerDetail(int productId) {

        showProgressDialog();
        stickerDetailDisposable = AccountManager.getInstance().getStickerDetail(account, PreferenceUtil.getInstance().getToken(account), productId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideProgressDialog)
                .subscribe(object -> {

                    int status = object.getInt("status");
                    if (status == 1) {

                        mStickerProductBean = new StickerProductBean(object.getJSONObject("product"));

                        // The header is filled only when the pack has more than one sticker, and
                        // it uses the second-to-last one. For example, with 5 stickers it shows
                        // index 3. With 0 or 1 sticker, the title and buttons are left as laid
                        // out.
                        if (mStickerProductBean.getStickers().size() > 1) {

                            StickerBean stickerBean = (StickerBean) mStickerProductBean.getStickers().get(mStickerProductBean.getStickers().size() - 2);
                            loadStickerImg(imgMainSticker, stickerBean);

                            setTitleAndDesc(mStickerProductBean.getLocal());
                            setBtnVisible();

                        }

                        // The grid and button listeners are set up even when the header was
                        // skipped.
                        initAdapter();
                        initEvent();

                    } else {
                        handleErrorLog(status);
                        finish();
                    }
                }, throwable -> {
                    handleErrorLog(throwable);
                    finish();
                });

    }

    /**
     * Both listeners read mStickerProductBean, so this must run only once that field is non-null.
     */
    private void initEvent() {
        btnDownload.setOnClickListener(v -> {
            addToMyOrder(mStickerProductBean);
        });

        btnDelete.setOnClickListener(v -> {
            deleteFromMyOrder(mStickerProductBean);
        });

        recyclerView.setOnTouchListener(this);

    }

    /**
     * Hides the preview and clears its click listener, giving the same result as tapping the
     * preview itself.
     */
    public void onTopFrameClick(View view) {

        if (previewFrame != null) {
            imgPreview.setOnClickListener(null);
            previewFrame.setVisibility(View.GONE);
        }

    }


    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        imgMainSticker = findViewById(R.id.imgMainSticker);
        textStickerTitle = findViewById(R.id.textStickerTitle);
        textStickerDesc = findViewById(R.id.textStickerDesc);
        btnDownload = findViewById(R.id.btnDownload);
        btnDelete = findViewById(R.id.btnDelete);

        recyclerView = findViewById(R.id.recyclerView);

        imgPreview = findViewById(R.id.imgPreview);
        previewFrame = findViewById(R.id.previewFrame);

        topFrame = findViewById(R.id.topFrame);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Mirrors the header setup in getStickerDetail; when the product is still unknown here,
        // that method does this work after the fetch.
        if (mStickerProductBean != null) {

            if (mStickerProductBean.getStickers().size() > 1) {

                StickerBean stickerBean = (StickerBean) mStickerProductBean.getStickers().get(mStickerProductBean.getStickers().size() - 2);
                loadStickerImg(imgMainSticker, stickerBean);

                setTitleAndDesc(mStickerProductBean.getLocal());
                setBtnVisible();

            }

            initAdapter();
        }
    }

    /**
     * Uses a 4-column grid whose items come from the product's sticker list. Each tapped item
     * opens the floating preview for that sticker.
     */
    private void initAdapter() {

        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.addItemDecoration(new SpacingItemDecoration(2, Tools.dpToPx(this, 3), true));
        recyclerView.setHasFixedSize(true);

        stickerAdapter = new StickerListAdapter(this, account, mStickerProductBean.getStickerList());
        stickerAdapter.setOnItemClickListener(new StickerListAdapter.OnStickerClickListener() {
            @Override
            public void onItemClick(View view, StickerBean stickerBean) {
                showPreview(view, stickerBean);
            }
        });

        recyclerView.setAdapter(stickerAdapter);

    }

    /**
     * Exactly one of the two buttons is visible. Delete shows when the product id is in the
     * account's order list, and download shows otherwise.
     */
    private void setBtnVisible() {

        if (GlobalData.getInstance(account).getMyOrderList().contains(mStickerProductBean.getProductId())) {
            btnDownload.setVisibility(View.GONE);
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            btnDownload.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.GONE);
        }
    }

    /**
     * Starts from the "eng" entry and switches to the locale-specific entry only when the app
     * locale matches a case and that key exists. For example, zh_CN with a "chs" entry uses chs,
     * while an unlisted locale keeps eng. Any JSON error, such as a missing "eng" or "title", is
     * swallowed, and the text views keep their layout contents.
     */
    private void setTitleAndDesc(JSONObject localize) {

        try {

            JSONObject language = localize.getJSONObject("eng");

            String selectedLanguage = PreferenceUtil.getInstance().getLocale();

            switch (selectedLanguage) {
                case "zh_TW":
                    if (localize.has("cht"))
                        language = localize.getJSONObject("cht");
                    break;

                case "zh_CN":
                    if (localize.has("chs"))
                        language = localize.getJSONObject("chs");
                    break;

                case "vi_VN":
                    if (localize.has("vi"))
                        language = localize.getJSONObject("vi");
                    break;

                case "tai_TH":
                    if (localize.has("th"))
                        language = localize.getJSONObject("th");
                    break;

                case "ja_JP":
                    if (localize.has("ja"))
                        language = localize.getJSONObject("ja");
                    break;

                case "my_MM":
                    if (localize.has("my"))
                        language = localize.getJSONObject("my");
                    break;
            }

            textStickerTitle.setText(language.getString("title"));
            if (language.has("description")) {
                String desc = language.getString("description");
                // The description view is made visible only for a non-empty description.
                if (!desc.isEmpty()) {
                    textStickerDesc.setText(desc);
                    textStickerDesc.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {

        }

    }



    /**
     * First tries the animated form at the path from getStickerPathByType. If the file is absent,
     * it downloads the sticker and displays that same path on success. A download failure is only
     * logged, so the view stays blank.
     */
    private void loadStickerImg(LottieAnimationView stickerImg, StickerBean stickerBean) {
        stickerImg.setFailureListener(new LottieListener<Throwable>() {
            @Override
            public void onResult(Throwable result) {
                // The cast selects the ImageView overload rather than recursing into this one.
                // Lottie failures therefore fall back to a static image loaded from
                // getStickerPath.
                loadStickerImg((ImageView)stickerImg, stickerBean);
            }
        });
        File imgFile = new File(GlobalData.getStickerPathByType(stickerBean.getProductId(), stickerBean.getStickerId()));
        if (imgFile.exists()) {
            Tools.displaySticker(this, stickerImg, imgFile.getAbsolutePath());
        } else {
            AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object object) {
                    Tools.displaySticker(StickerInfoActivity.this, stickerImg, imgFile.getAbsolutePath());

                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.i(TAG, "onRequestFail: " + e.toString());
                }
            };

            FileManager.getInstance().downloadSticker(listener, stickerBean.getProductId(), stickerBean.getStickerId(), null, account);

        }
    }

    /**
     * Static-image fallback: it loads from getStickerPath, downloading first when the file is
     * missing. A failure is only logged.
     */
    private void loadStickerImg(ImageView stickerImg, StickerBean stickerBean) {
        File imgFile = new File(GlobalData.getStickerPath(stickerBean.getProductId(), stickerBean.getStickerId()));
        if (imgFile.exists()) {
            Tools.displayImageFromFilePathWithNoGlide(this, stickerImg, imgFile.getAbsolutePath());
        } else {
            AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object object) {
                    Tools.displayImageFromFilePathWithNoGlide(StickerInfoActivity.this, stickerImg, imgFile.getAbsolutePath());

                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.i(TAG, "onRequestFail: " + e.toString());
                }
            };

            FileManager.getInstance().downloadSticker(listener, stickerBean.getProductId(), stickerBean.getStickerId(), null, account);

        }
    }


    /**
     * Changes the shared per-account order list, records RESULT_OK for the caller, then flips the
     * buttons to match.
     */
    private void deleteFromMyOrder(StickerProductBean stickerProductBean) {
        GlobalData.getInstance(account).deleteFromMyOrder(stickerProductBean.getProductId());
        activityResult = RESULT_OK;
        setResult(activityResult);
        setBtnVisible();
    }

    /**
     * The counterpart of deleteFromMyOrder, with the same result and button refresh.
     */
    private void addToMyOrder(StickerProductBean stickerProductBean) {
        GlobalData.getInstance(account).addToMyOrder(stickerProductBean.getProductId());
        activityResult = RESULT_OK;
        setResult(activityResult);
        setBtnVisible();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithAnimate();
                break;
        }
        // Returns true for every item, so every menu selection is treated as handled here.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops the detail callback from touching views or calling finish after the
        // activity is gone.
        if (stickerDetailDisposable != null) {
            stickerDetailDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    /**
     * Centres the preview over the tapped cell, measuring from the grid's top-left, then clamps it
     * to the screen. At density 2 the preview is 300 px and the margin is 10 px. A 150 px cell 100
     * px from the grid's left edge gives 100 - (300 - 150) / 2 = 25. A cell at 0 would give -75,
     * which is clamped up to 10. The width clamp pulls the preview left when it would pass the
     * screen width minus the margin.
     */
    private void showPreview(View imageView, StickerBean stickerBean) {

        Rect selectedStickerRect = new Rect();
        imageView.getGlobalVisibleRect(selectedStickerRect);

        Rect recyclerRect = new Rect();
        recyclerView.getGlobalVisibleRect(recyclerRect);

        Rect topRect = new Rect();
        topFrame.getGlobalVisibleRect(topRect);

        float scale = getResources().getDisplayMetrics().density;

        // Adding 0.5 rounds the dp-to-pixel conversion to the nearest pixel instead of truncating
        // it.
        int previewSize = (int) (STICKER_PREVIEW_SIZE * scale + 0.5f);
        int margin = (int) (5 * scale + 0.5f);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int maxWidth = displayMetrics.widthPixels - margin;
        // The usable height excludes everything above the bottom of the top frame.
        int maxHeight = displayMetrics.heightPixels - topRect.bottom - margin;

        int leftMargin = selectedStickerRect.left - recyclerRect.left - (previewSize - selectedStickerRect.width()) / 2;

        if (leftMargin < margin) {
            leftMargin = margin;
        } else if (leftMargin + previewSize > maxWidth) {
            leftMargin = maxWidth - previewSize;
        }

        int topMargin = selectedStickerRect.top - recyclerRect.top - (previewSize - selectedStickerRect.height()) / 2;

        if (topMargin < margin) {
            topMargin = margin;
        } else if (topMargin + previewSize > maxHeight) {
            topMargin = maxHeight - previewSize;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(previewSize, previewSize);
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;

        imgPreview.setLayoutParams(layoutParams);

        loadStickerImg(imgPreview, stickerBean);

        // This one-shot dismiss removes itself so a stale listener does not stay on the hidden
        // preview.
        imgPreview.setOnClickListener(view -> {
            imgPreview.setOnClickListener(null);
            previewFrame.setVisibility(View.GONE);
        });

        previewFrame.setVisibility(View.VISIBLE);

    }



    /**
     * Closes a visible preview when a finger moves or lifts on the grid; a press alone keeps it.
     * Returning false leaves the event to the RecyclerView, so scrolling and item clicks still
     * work.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v instanceof RecyclerView) {

            if (previewFrame != null && previewFrame.getVisibility() != View.GONE) {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {

                    if (previewFrame != null) {
                        imgPreview.setOnClickListener(null);
                        previewFrame.setVisibility(View.GONE);
                    }

                }
            }
        }

        return false;
    }
}
