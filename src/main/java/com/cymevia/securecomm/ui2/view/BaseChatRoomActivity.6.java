package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieListener;
import com.google.android.material.tabs.TabLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.db.data.StickerInfoBean;
import com.cymevia.securecomm.db.data.StickerProductBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.Pager;
import com.cymevia.securecomm.ui2.view.adapter.StickerListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.StickerSuggestionAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.widget.SpacingItemDecoration;
import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseChatRoomActivity extends BaseActivity implements IBaseChatRoomView, View.OnTouchListener,
        TextWatcher, SensorEventListener, View.OnLayoutChangeListener {

    private static final String TAG = BaseChatRoomActivity.class.getSimpleName();
    protected ViewGroup stickerSuggestionMainFrame;
    protected ViewGroup layout_dots;
    private RelativeLayout frameStickerSuggestion;
    protected ViewPager pagerStickerSuggestion;
    protected Pager stickerSuggestionAdapter;
    private RelativeLayout framePreviewSuggestion;
    private ImageButton imgClosePreviewSuggestion;
    private ImageView imgPreviewSuggestion;
    protected ViewPager viewPager;
    protected TabLayout tabLayout;
    protected Pager pagerAdapter;
    private RelativeLayout previewFrame;
    private LottieAnimationView imgPreview;
    private ImageView buttonMoreSticker;
    private float scale;
    protected RecyclerView gifRecycleView;
    private View redDot;
    private Context mContext;
    private StickerProductBean historyStickers;
    private JSONArray stickerKeyword;
    private JSONArray stickerKeywordEN;

    /**
     * Draws one 15x15 px dot per page and highlights selIndex, which must be in 0..size-1 when
     * size is above zero. With one page or none, the row is hidden.
     */
    private void addBottomDots(ViewGroup viewGroup, int size, int selIndex) {
        ImageView[] dots = new ImageView[size];

        viewGroup.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(15, 15));
            layoutParams.setMargins(10, 10, 10, 10);
            dots[i].setLayoutParams(layoutParams);
            dots[i].setImageResource(R.drawable.shape_circle);
            dots[i].setColorFilter(ContextCompat.getColor(this, R.color.colorBlackAlpha26), PorterDuff.Mode.SRC_ATOP);
            viewGroup.addView(dots[i]);
        }
        if (dots.length > 0) {
            dots[selIndex].setColorFilter(ContextCompat.getColor(this, R.color.colorButtonPressed), PorterDuff.Mode.SRC_ATOP);
        }
        if (dots.length > 1) {
            viewGroup.setVisibility(View.VISIBLE);
        } else {
            viewGroup.setVisibility(View.GONE);
        }
    }

    private void initStickers() {
        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs_container);
        previewFrame = findViewById(R.id.previewFrame);
        imgPreview = findViewById(R.id.imgPreview);
        buttonMoreSticker = findViewById(R.id.buttonMoreSticker);
        redDot = findViewById(R.id.redDot);

        ArrayList<View> views = new ArrayList<>();
        loadStickerData(views);
        if (redDot != null) {
            // The dot shows only while the list of new sticker ids is non-empty. It is hidden
            // again when the sticker store is opened.
            redDot.setVisibility(GlobalData.getInstance(account).getNewStickerIdList().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
        // Tabs come from the adapter's page count, so the adapter has to be set before
        // setupWithViewPager, and initTabView must run after it to replace the default tab views.
        pagerAdapter = new Pager(views, this);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        initTabView();
    }

    private void initTabView() {
        // Converts dp to pixels with rounding. At density 2.0, 30 * 2 + 0.5 = 60.5 gives 60 px.
        int tabIconSize = (int) (30 * scale + 0.5f);
        LinearLayout.LayoutParams tabIconParams = new LinearLayout.LayoutParams(tabIconSize, tabIconSize);
        tabIconParams.setMargins((int) (30 * scale + 0.5f), 0, (int) (30 * scale + 0.5f), 0);
        StickerInfoBean stickerInfoBean = GlobalData.getStickerInfoBean(this);
        List<StickerProductBean> myOrderProductList =
                stickerInfoBean.getMyOrderProducts(GlobalData.getInstance(account).getMyOrderList(), GlobalData.getInstance(account).getStickerMine());
        // Two fixed tabs (recent, GIF) come before one tab per product, so tab i from 2 on maps to
        // product i - 2, the same mapping loadStickerData uses.
        for (int i = 0; i < myOrderProductList.size() + 2; i++) {
            if (i == 0) {
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(tabIconParams);
                imageView.setImageResource(R.drawable.ic_chat_bar_recent);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    tab.setCustomView(imageView);
                }
            } else if (i == 1) {
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(tabIconParams);
                imageView.setImageResource(R.drawable.ic_chat_bar_gif);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageTintList(ColorStateList.valueOf(Tools.getAttrColor(this, R.attr.color_bg_white_black)));
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    tab.setCustomView(imageView);
                }
            } else {
                StickerProductBean stickerProduct = myOrderProductList.get(i - 2);
                // The last sticker in the product is used as its tab icon, so every product needs
                // at least one sticker.
                StickerBean stickerBean = stickerProduct.getStickers().get(stickerProduct.getStickers().size() - 1);
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(tabIconParams);
                imageView.setImageResource(R.drawable.ic_default);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    tab.setCustomView(imageView);
                }
                loadStickerImg(imageView, stickerBean);
            }
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Closes an open sticker preview on a tab change, so it does not stay over a page
                // it does not belong to.
                if (previewFrame != null && previewFrame.getVisibility() == View.VISIBLE) {
                    imgPreview.setOnClickListener(null);
                    previewFrame.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        if (buttonMoreSticker != null) {
            buttonMoreSticker.setOnClickListener(v -> {
                redDot.setVisibility(View.INVISIBLE);
                goStickersActivity();
            });
        }
    }

    private void goStickersActivity() {
        goActivityForResult(new Intent(this, StickersActivity.class), 52);
    }

    protected Observable<ArrayList<StickerBean>> getSuggestionSticker(String keyword) {
        return Observable.create(emitter -> {
            ArrayList<StickerBean> stickerList = new ArrayList<>();
            List<String> stickerKeys = new ArrayList<>();
            if (stickerKeyword != null) {
                try {
                    for (int i = 0; i < stickerKeyword.length(); i++) {
                        JSONObject jsonObject = stickerKeyword.getJSONObject(i);
                        String word = jsonObject.optString("keyword", "");
                        // Matching is on the whole keyword, ignoring case, not on a substring.
                        if (word.equalsIgnoreCase(keyword)) {
                            Log.d(TAG, "find :" + keyword);
                            // Duplicates are keyed on sticker id plus product id, for example
                            // "abc_7". A missing productId counts as 0.
                            String key = jsonObject.optString("stickerId", "") +
                                    "_" + jsonObject.optInt("productId", 0);
                            if (!stickerKeys.contains(key)) {
                                stickerKeys.add(key);
                                stickerList.add(new StickerBean(jsonObject.optString("name", ""),
                                        jsonObject.optString("stickerId", ""),
                                        jsonObject.optInt("productId", 0)));
                            } else {
                                Log.d(TAG, "duplicate sticker key:" + key);
                            }
                        }
                    }
                    // The English list is read after the main list and shares the same key set. A
                    // sticker found in both keeps its first position and appears only once.
                    if (stickerKeywordEN != null) {
                        for (int i = 0; i < stickerKeywordEN.length(); i++) {
                            JSONObject jsonObject = stickerKeywordEN.getJSONObject(i);
                            String word = jsonObject.optString("keyword", "");
                            if (word.equalsIgnoreCase(keyword)) {
                                Log.d(TAG, "find :" + keyword);
                                String key = jsonObject.optString("stickerId", "") +
                                        "_" + jsonObject.optInt("productId", 0);
                                if (!stickerKeys.contains(key)) {
                                    stickerKeys.add(key);
                                    stickerList.add(new StickerBean(jsonObject.optString("name", ""),
                                            jsonObject.optString("stickerId", ""),
                                            jsonObject.optInt("productId", 0)));
                                } else {
                                    Log.d(TAG, "duplicate sticker key:" + key);
                                }
                            }
                        }
                    }
                    emitter.onNext(stickerList);
                    emitter.onComplete();
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                    emitter.onError(e);
                }
            }
        });
    }

    protected void loadStickerSuggestionData(ArrayList<StickerBean> stickerList) {
        // Adds a sentinel entry with product id -1 as the last cell. Clicking it opens the
        // suggestion settings instead of sending. This changes the caller's list.
        stickerList.add(new StickerBean("Sticker Setting", "none", -1));
        ArrayList<View> views = new ArrayList<>();
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Pages of 12 in a 6-column grid give two rows per page. For example, 25 matches plus the
        // sentinel make 26 cells, so 3 pages (12, 12, 2) and 3 dots.
        Observable.fromIterable(Tools.choppedList(stickerList, 12))
                .doFinally(() -> {
                    stickerSuggestionAdapter = new Pager(views, BaseChatRoomActivity.this);
                    pagerStickerSuggestion.setAdapter(stickerSuggestionAdapter);
                    stickerSuggestionMainFrame.setVisibility(View.VISIBLE);
                    framePreviewSuggestion.setVisibility(View.GONE);
                    frameStickerSuggestion.setVisibility(View.VISIBLE);
                    addBottomDots(layout_dots, stickerSuggestionAdapter.getCount(), 0);
                })
                .subscribe(stickers -> {
                    RecyclerView recyclerData = new RecyclerView(this);
                    recyclerData.setLayoutParams(linearParams);
                    recyclerData.setLayoutManager(new GridLayoutManager(this, 6));
                    recyclerData.setHasFixedSize(true);

                    StickerSuggestionAdapter adapter = new StickerSuggestionAdapter(this, account, stickers);
                    recyclerData.setAdapter(adapter);
                    recyclerData.setOnTouchListener(BaseChatRoomActivity.this);
                    views.add(recyclerData);
                    adapter.setOnItemClickListener((view, obj) -> {
                        // Product id -1 marks the settings sentinel added above.
                        if (obj.getProductId() == -1) {
                            stickerSuggestionMainFrame.setVisibility(View.GONE);
                            goStickerSuggestionActivity();
                        } else {
                            if (PreferenceUtil.getInstance().getStickerPreview()) {
                                showSuggestionPreview(obj);
                            } else {
                                sendSticker(obj);
                                addToHistoryStickers(obj);
                            }
                        }
                    });
                }, e -> e.printStackTrace());
    }

    private void loadStickerData(List<View> views) {
        StickerInfoBean stickerInfoBean = GlobalData.getStickerInfoBean(this);
        // History must be loaded before the loop, because page 0 reads historyStickers.
        loadHistoryStickers();
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        StickerProductBean stickerProduct = null;
        List<StickerProductBean> myOrderProductList =
                stickerInfoBean.getMyOrderProducts(GlobalData.getInstance(account).getMyOrderList(), GlobalData.getInstance(account).getStickerMine());
        // Page order has to match the tabs built in initTabView: page 0 is history, page 1 is
        // GIFs, and page i from 2 on is product i - 2.
        for (int i = 0; i < (myOrderProductList.size() + 2); i++) {
            boolean isEmpty = false;
            if (i == 0) {
                stickerProduct = historyStickers;
                if (stickerProduct.getStickers().size() == 0) {
                    View emptyView = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty_history_layout, null);
                    views.add(emptyView);
                    isEmpty = true;
                }
            } else if (i == 1) {
                View subLayout = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gif_display_layout, null);
                ViewGroup stickerSearchFrame = subLayout.findViewById(R.id.searchGifFrame);
                stickerSearchFrame.setOnClickListener(v -> {
                    goGifSearchActivity();
                });
                gifRecycleView = subLayout.findViewById(R.id.recyclerView);
                gifRecycleView.setLayoutParams(linearParams);
                gifRecycleView.setHasFixedSize(true);
                getMyDefaultGif();
                views.add(subLayout);
                isEmpty = true;
            } else {
                stickerProduct = myOrderProductList.get(i - 2);
            }
            // isEmpty means the page for this index was already added, so no sticker grid is built
            // for it.
            if (!isEmpty) {
                RecyclerView recyclerData = new RecyclerView(this);
                recyclerData.setLayoutParams(linearParams);
                recyclerData.setLayoutManager(new GridLayoutManager(this, 4));
                recyclerData.setHasFixedSize(true);
                List<StickerBean> list = stickerProduct.getStickerList();
                StickerListAdapter adapter = new StickerListAdapter(this, account, list);
                recyclerData.setAdapter(adapter);
                recyclerData.setOnTouchListener(this);
                views.add(recyclerData);
                adapter.setOnItemClickListener((view, obj) -> {
                    if (PreferenceUtil.getInstance().getStickerPreview()) {
                        showPreview(view, obj);
                    } else {
                        sendSticker(obj);
                        addToHistoryStickers(obj);
                    }
                });
            }
        }
    }

    private void goGifSearchActivity() {
        goActivityForResult(new Intent(this, GifSearchActivity.class), 54);
    }

    private void goStickerSuggestionActivity() {
        goActivity(new Intent(this, StickerSuggestionActivity.class));
    }

    /**
     * The preview frame and the suggestion grid are never visible together. Closing, tapping
     * outside, or sending brings the grid back.
     */
    private void showSuggestionPreview(StickerBean obj) {
        loadStickerImg(imgPreviewSuggestion, obj);
        imgClosePreviewSuggestion.setOnClickListener(v -> {
            framePreviewSuggestion.setOnClickListener(null);
            framePreviewSuggestion.setVisibility(View.GONE);
            frameStickerSuggestion.setVisibility(View.VISIBLE);
        });

        imgPreviewSuggestion.setOnClickListener(v -> {
            sendSticker(obj);
            addToHistoryStickers(obj);
            framePreviewSuggestion.setOnClickListener(null);
            framePreviewSuggestion.setVisibility(View.GONE);
            frameStickerSuggestion.setVisibility(View.VISIBLE);
        });
        framePreviewSuggestion.setOnClickListener(v -> {
            framePreviewSuggestion.setOnClickListener(null);
            framePreviewSuggestion.setVisibility(View.GONE);
            frameStickerSuggestion.setVisibility(View.VISIBLE);
        });
        framePreviewSuggestion.setVisibility(View.VISIBLE);
        frameStickerSuggestion.setVisibility(View.GONE);
    }

    private void showPreview(View view, StickerBean obj) {
        Rect loc1Rec = new Rect();
        view.getGlobalVisibleRect(loc1Rec);
        Rect loc2Rec = new Rect();
        viewPager.getGlobalVisibleRect(loc2Rec);

        // This local scale hides the field of the same name.
        float scale = getResources().getDisplayMetrics().density;
        int previewSize = (int) (150 * scale + 0.5f);
        int minMarker = (int) (5 * scale + 0.5f);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int maxWidth = displayMetrics.widthPixels - minMarker;
        // The vertical limit is a fixed 180 dp band, not the pager's height.
        int maxHeight = (int) (180 * scale + 0.5f) - minMarker;

        // Centres the preview over the tapped cell, relative to the pager. At density 2.0 the
        // preview is 300 px and the margin 10 px. A cell 100 px from the pager's left and 120 px
        // wide gives 100 - (300 - 120) / 2 = 10.
        int marginLeft = loc1Rec.left - loc2Rec.left - (previewSize - loc1Rec.width()) / 2;
        // Keeps the preview at least minMarker from each edge. The far edge is only checked when
        // the near edge did not need clamping.
        if (marginLeft < minMarker) {
            marginLeft = minMarker;
        } else if (marginLeft + previewSize > maxWidth) {
            marginLeft = maxWidth - previewSize;
        }
        int marginTop = loc1Rec.top - loc2Rec.top - (previewSize - loc1Rec.height()) / 2;
        if (marginTop < minMarker) {
            marginTop = minMarker;
        } else if (marginTop + previewSize > maxHeight) {
            marginTop = maxHeight - previewSize;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(previewSize, previewSize);
        layoutParams.leftMargin = marginLeft;
        layoutParams.topMargin = marginTop;
        imgPreview.setLayoutParams(layoutParams);
        loadStickerImg(imgPreview, obj);

        // Tapping the preview sends the sticker and closes it. The listener is cleared so a stale
        // sticker cannot be sent again.
        imgPreview.setOnClickListener(v -> {
            sendSticker(obj);
            addToHistoryStickers(obj);
            imgPreview.setOnClickListener(null);
            previewFrame.setVisibility(View.GONE);
        });
        previewFrame.setVisibility(View.VISIBLE);
    }

    private void loadHistoryStickers() {
        String str = PreferenceUtil.getInstance().getHistoryStickers();
        historyStickers = new StickerProductBean(str);
    }

    private void addToHistoryStickers(StickerBean stickerBean) {
        // Removes an earlier copy first, so sending it again moves it to the front instead of
        // making a duplicate or pushing out another entry.
        for (int i = 0; i < historyStickers.getStickers().size(); i++) {
            if (historyStickers.getStickers().get(i).getStickerId().equals(stickerBean.getStickerId()) &&
                    historyStickers.getStickers().get(i).getProductId() == stickerBean.getProductId()) {
                historyStickers.getStickers().remove(i);
                break;
            }
        }
        // History is newest first and holds at most 32 entries. When full, the oldest (last) entry
        // is dropped before the new one is inserted at 0.
        if (historyStickers.getStickers().size() >= 32) {
            historyStickers.getStickers().remove(historyStickers.getStickers().size() - 1);
        }
        historyStickers.getStickers().add(0, stickerBean);
        // The history is saved before the view is refreshed, so the stored list and page 0 show
        // the same order.
        PreferenceUtil.getInstance().setHistoryStickers(historyStickers.getJSON(true).toString());
        refreshHistoryStickersView();
    }

    private void refreshHistoryStickersView() {
        // A RelativeLayout at page 0 is taken to be the empty-history placeholder. It is swapped
        // for a grid the first time a sticker is sent. Otherwise the existing grid's adapter gets
        // the updated list.
        View view = pagerAdapter.getView(0);
        if (view instanceof RelativeLayout) {
            pagerAdapter.getViews().remove(0);
            RecyclerView recyclerData = new RecyclerView(this);
            recyclerData.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            recyclerData.setLayoutManager(new GridLayoutManager(this, 4));
            recyclerData.addItemDecoration(new SpacingItemDecoration(2, Tools.dpToPx(mContext, 3), true));
            recyclerData.setHasFixedSize(true);
            StickerListAdapter adapter = new StickerListAdapter(this, account, historyStickers.getStickers());

            recyclerData.setAdapter(adapter);
            // Clicks on this rebuilt grid always send straight away, without the preview setting
            // that loadStickerData applies.
            adapter.setOnItemClickListener((view2, obj) -> {
                sendSticker(obj);
                addToHistoryStickers(obj);
            });
            pagerAdapter.getViews().add(0, recyclerData);
        } else {
            RecyclerView existView = (RecyclerView) view;
            StickerListAdapter adapter = (StickerListAdapter) existView.getAdapter();
            adapter.setData(historyStickers.getStickers());
        }
    }

    /**
     * Shows the animated form of a sticker, downloading it first when the file is missing. A
     * failed download is only logged, so the view keeps whatever it showed before.
     */
    private void loadStickerImg(LottieAnimationView stickerImg, StickerBean stickerBean) {
        // When the animation cannot be loaded, fall back to the static sticker image
        stickerImg.setFailureListener(new LottieListener<Throwable>() {
            @Override
            public void onResult(Throwable result) {
                // The cast picks the ImageView overload, which reads the plain sticker path
                // instead of the animation path; without it this call would re-enter the Lottie
                // overload and fail again.
                loadStickerImg((ImageView) stickerImg, stickerBean);
            }
        });

        File imgFile = new File(GlobalData.getStickerPathByType(stickerBean.getProductId(), stickerBean.getStickerId()));
        if (imgFile.exists()) {
            Tools.displaySticker(mContext, stickerImg, imgFile.getAbsolutePath());
        } else {
            FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object o) {
                    Tools.displaySticker(mContext, stickerImg, imgFile.getAbsolutePath());
                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.i(TAG, "onRequestFail: " + e.toString());
                }
            }, stickerBean.getProductId(), stickerBean.getStickerId(), null, account);
        }
    }

    /**
     * Static-image counterpart of the Lottie loader. It also serves as the tab icon loader, so the
     * icon stays at its default drawable until the file exists.
     */
    private void loadStickerImg(ImageView stickerImg, StickerBean stickerBean) {
        File imgFile = new File(GlobalData.getStickerPath(stickerBean.getProductId(), stickerBean.getStickerId()));
        if (imgFile.exists()) {
            Tools.displayImageFromFilePathWithNoGlide(mContext, stickerImg, imgFile.getAbsolutePath());
        } else {
            FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object o) {
                    Tools.displayImageFromFilePathWithNoGlide(mContext, stickerImg, imgFile.getAbsolutePath());
                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.i(TAG, "onRequestFail: " + e.toString());
                }
            }, stickerBean.getProductId(), stickerBean.getStickerId(), null, account);
        }
    }
}
