/*
 * Hosts the chat input panel that lets the user pick either a sticker or a GIF to send, switching
 * between the two with a radio toggle. Sticker pages are built from the purchased products that
 * GlobalData reports for mAccount, plus a history page kept as JSON in PreferenceUtil. GIF pages
 * are child fragments that show media lists cached in DataManager, and a search mode queries the
 * GIPHY client and keeps past queries in preferences. Several boolean flags hold the current mode,
 * and refreshStickerModeView turns them into view visibility. Chosen items, panel resize requests
 * and mode changes go out through OnStickerFragmentListener.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieListener;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.network.api.GPHApi;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.response.ListMediaResponse;
import com.google.android.material.tabs.TabLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.db.data.StickerInfoBean;
import com.cymevia.securecomm.db.data.StickerProductBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.GifAdapter;
import com.cymevia.securecomm.ui2.view.adapter.GifHistoryAdapter;
import com.cymevia.securecomm.ui2.view.adapter.Pager;
import com.cymevia.securecomm.ui2.view.adapter.StickerListAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.widget.SpacingItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StickerFragment extends Fragment {
    private static String TAG = StickerFragment.class.getSimpleName();

    /**
     * Each tag serves as the argument of one GIF page, as that page's title and as its key in
     * DataManager's GIF media map, so all three must agree.
     */
    private static final String GIF_RECENT = "gif_recent";
    private static final String EMOJI_LOL = "emoji_lol";
    private static final String EMOJI_ROLLEYES = "emoji_rolleyes";
    private static final String EMOJI_HAPPY = "emoji_happy";
    private static final String EMOJI_MEME = "emoji_meme";
    private static final String EMOJI_LOVE = "emoji_love";
    private static final String EMOJI_SMILE = "emoji_smile";
    private static final String EMOJI_CHEER = "emoji_cheer";
    private static final String EMOJI_CRY = "emoji_cry";

    /**
     * Panel heights in dp for the default and large modes; converted with Tools.dpToPx into
     * stickerFrameHeight, which showPreview uses as the lower bound of the preview box.
     */
    private static final int STICKER_FRAGMENT_DEFAULT_HEIGHT = 332;
    private static final int STICKER_FRAGMENT_LARGE_HEIGHT = 518;

    /**
     * Current panel height in pixels; stays 0 until initStickers sets it to the default height,
     * and is then switched by the touch listener and the GIF search icon.
     */
    private int stickerFrameHeight = 0;

    private static final int STICKER_FRAME_HEIGHT = 180;
    private static final int STICKER_PREVIEW_SIZE = 150;

    protected Pager stickerPagerAdapter;
    private LottieAnimationView imgPreview;
    private RelativeLayout previewFrame, topAreaLayout;
    private RelativeLayout gifTabLayout, stickerTabLayout;
    private View stickerMask;
    private ImageView buttonMoreSticker;
    private View redDot;
    /**
     * Parsed from the history JSON in preferences by loadHistoryStickers; loadStickerData reads it
     * for page 0 of the sticker pager.
     */
    private StickerProductBean historyStickers;
    protected BaseChatRoomActivity.MenuState currentState = BaseChatRoomActivity.MenuState.Normal;
    private String mAccount;
    private Activity mActivity;
    private OnStickerFragmentListener onStickerFragmentListener;

    private RelativeLayout gifSearchLayout;
    private SearchView searchSearchView;
    private RadioButton stickerRadioBtn, gifRadioBtn;
    private RadioGroup stickerToggle;

    // Gif tab
    protected TabLayout gifTabsContainer;
    protected ViewPager gifViewPager;
    protected Pager gifPagerAdapter;
    protected ViewGroup layout_dots;
    protected ImageView gifSearchImg;
    protected RecyclerView gifRecycleView;
    protected GPHApi client;

    private EditText searchEdTxt;
    private RecyclerView gifSearchRecyclerView, gifHistoryRecyclerView;
    private TextView gifSearchNoResultTxt;
    private GifHistoryAdapter gifHistoryAdapter;
    private GifAdapter gifSearchAdapter;
    private ImageButton searchBackImgBtn;

    /**
     * Together these four flags pick which layout refreshStickerModeView shows; sticker mode
     * overrides the rest, and inside GIF mode the search flags choose between history, results and
     * the no-result message.
     */
    private boolean isStickerMode = true;
    private boolean isGifSearchMode = false;
    private boolean isGifSearchModeHistory = false;
    private boolean isGifSearchModeNoResult = false;

    private RelativeLayout stickerActionLayout;
    /**
     * Finger Y positions recorded on press and release by onStickerTopTouchListener; their
     * difference decides whether the panel grows or shrinks.
     */
    private int stickerTopActionDownY = 0;
    private int stickerTopActionUpY = 0;

    /**
     * mAccount is read by the GlobalData lookups, the sticker adapters and the downloads that
     * start in onViewCreated, so set it before the fragment's view is created.
     */
    public void setAccount(String mAccount){
        this.mAccount = mAccount;
    }

    public static StickerFragment getNewInstance(){
        return newInstance();
    }

    private static StickerFragment newInstance(){
        return new StickerFragment();
    }

    /**
     * Callbacks to the host: the two send methods carry the chosen item, and the mode methods ask
     * the host to resize the panel.
     */
    public interface OnStickerFragmentListener {
        void onSendStickerMessage(StickerBean stickerBean);
        void onSendGifMessage(Media gif);
        void onShowLargeMode();
        void onShowDefaultMode();
        void onMenuStateNormal();
    }

    /**
     * The click and touch handlers call this listener without a null check, so it must be set
     * before the user can touch the panel.
     */
    public void setOnStickerFragmentListener(OnStickerFragmentListener listener) {
        onStickerFragmentListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One GIPHY client per fragment instance; handleGifSearchContent sends every search
        // through it.
        client = new GPHApiClient("YOUR_GIPHY_API_KEY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sticker_fragment, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initStickerToggle finds the search, toggle and layout views that
        // refreshStickerModeView later needs, initStickers builds the sticker pager, and initGifs
        // builds the GIF pager and the search and history lists.
        initStickerToggle(view);
        initStickers(view);
        initGifs(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both the mode layout and the sticker pages are rebuilt on every resume, so product
        // changes made elsewhere, such as in StickersActivity opened from the more-stickers
        // button, show up when the user returns.
        refreshStickerModeView();
        refreshStickerContent();
    }

    /**
     * Rebuilds the sticker pager from scratch: old tab listeners are cleared first because
     * initStickerTabView adds a new one on each call, and without clearing them one tap would run
     * every listener added so far. The rest repeats the page-building steps of initStickers, but
     * leaves stickerFrameHeight as it is.
     */
    public void refreshStickerContent() {
        if(stickerTabsContainer != null){
            stickerTabsContainer.clearOnTabSelectedListeners();
        }
        stickerViewPager.removeAllViews();
        stickerTabsContainer.removeAllTabs();

        List<View> stickerListView = new ArrayList<>();
        loadStickerData(stickerListView);

        // The red dot on the more-stickers button shows whenever GlobalData lists at least one new
        // sticker id for this account.
        if(redDot != null) {
            redDot.setVisibility(GlobalData.getInstance(mAccount).getNewStickerIdList().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }

        stickerPagerAdapter = new Pager(stickerListView, getContext());
        stickerViewPager.setAdapter(stickerPagerAdapter);
        // setupWithViewPager creates one tab per page, so tab i lines up with page i;
        // initStickerTabView depends on that when it sets icons by index.
        stickerTabsContainer.setupWithViewPager(stickerViewPager);
        initStickerTabView();

    }

    private void initStickerToggle(View view) {
        gifSearchNoResultTxt = view.findViewById(R.id.gifSearchNoResultTxt);
        searchEdTxt = view.findViewById(R.id.searchEdTxt);
        // Only the keyboard's search action starts a query; returning false for other actions
        // leaves them to the default handling.
        searchEdTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    handleGifSearchContent(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        searchBackImgBtn = view.findViewById(R.id.searchBackImgBtn);
        // Leaves search mode but stays in GIF mode, so the GIF category pager shows again.
        searchBackImgBtn.setOnClickListener(view1 -> {
            isGifSearchMode = false;
            refreshStickerModeView();
        });

        //stickerActionLayout
        stickerActionLayout = view.findViewById(R.id.stickerActionLayout);
        // Both top areas share one touch listener, so a vertical drag on either one resizes the
        // panel.
        stickerActionLayout.setOnTouchListener(onStickerTopTouchListener);
        topAreaLayout = view.findViewById(R.id.topAreaLayout);
        topAreaLayout.setOnTouchListener(onStickerTopTouchListener);
        stickerTabLayout = view.findViewById(R.id.stickerTabLayout);
        gifTabLayout = view.findViewById(R.id.gifTabLayout);
        gifSearchLayout = view.findViewById(R.id.gifSearchLayout);
        gifSearchLayout.setVisibility(View.GONE);

        stickerRadioBtn = view.findViewById(R.id.stickerRadioBtn);
        gifRadioBtn = view.findViewById(R.id.gifRadioBtn);

        stickerToggle = view.findViewById(R.id.stickerToggle);
        // Switching to stickers reloads the history page from preferences; switching to GIFs hides
        // any open sticker preview and its mask so they do not cover the GIF pages.
        stickerToggle.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.stickerRadioBtn) {
                isStickerMode = true;
                loadHistoryStickers();
            } else {
                isStickerMode = false;
                previewFrame.setVisibility(View.GONE);
                stickerMask.setVisibility(View.GONE);
            }
            refreshStickerModeView();
        });
        // Puts the panel in sticker mode at start; the change listener above only fires when the
        // checked button actually changes.
        stickerRadioBtn.setChecked(true);
    }

    /**
     * Only hides the keyboard when some view in the activity has focus, since the window token
     * comes from that view.
     */
    private void hideKeyboard(){
        View view = getActivity().getCurrentFocus();
        if(view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Forces the soft keyboard open with SHOW_FORCED, used right after the search field takes
     * focus.
     */
    private void showKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Starts an asynchronous GIPHY search for up to 30 GIFs, then sets the flags to the results
     * layout right away, before the reply arrives. When the callback runs, a null result or an
     * empty list sets the no-result flag and refreshes the layout again. Otherwise the results are
     * cached in DataManager under the query text, the query is added to the saved history if it is
     * new, and a new GifAdapter replaces the results grid. For example, searching "cat" twice
     * caches the second reply over the first and leaves the history list unchanged.
     */
    private void handleGifSearchContent(String searchText) {
        client.search(searchText, MediaType.gif, 30, null, null, null, (result, e) -> {
            if (result == null) {
                isGifSearchModeNoResult = true;
                refreshStickerModeView();
            } else if (result.getData().size() < 1) {
                isGifSearchModeNoResult = true;
                refreshStickerModeView();
            } else {
                DataManager.getInstance().getGifMediaHistoryListHashMap().put(searchText, result.getData());

                // The history list only grows with queries it does not already hold, so repeated
                // searches neither duplicate entries nor rewrite preferences.
                ArrayList<String> gifList = PreferenceUtil.getInstance().getGifHistoryList();
                if (!gifList.contains(searchText)) {
                    gifList.add(searchText);
                    PreferenceUtil.getInstance().saveGifHistoryList(gifList);
                    gifHistoryAdapter.setData(gifList);
                }

                gifSearchAdapter = new GifAdapter(getContext(), result.getData());
                gifSearchRecyclerView.setAdapter(gifSearchAdapter);

                // Tapping a result hands the Media straight to the host; search results are not
                // added to any history here.
                gifSearchAdapter.setGifClickListener(gif -> onStickerFragmentListener.onSendGifMessage(gif));
            }
        });
        // These flags are reset after the request is issued but before its callback, so the
        // results view shows whatever the results adapter held before until the new reply arrives.
        isGifSearchModeHistory = false;
        isGifSearchMode = true;
        isGifSearchModeNoResult = false;
        hideKeyboard();
        refreshStickerModeView();
    }

    /**
     * Applies the mode flags in two passes: the first sets the toggle and switches between the
     * toggle row and the search bar, the second shows exactly one content area. With isStickerMode
     * false, isGifSearchMode true, isGifSearchModeHistory false and isGifSearchModeNoResult true,
     * the GIF tabs, the GIF pager and the no-result text are visible and the rest are gone.
     */
    private void refreshStickerModeView(){
        if(isStickerMode){
            // Checking an already checked radio button does not fire the group listener again, so
            // this only matters when the view is out of step with the flag.
            stickerRadioBtn.setChecked(true);

        }else{
            gifRadioBtn.setChecked(true);
            // In search mode the toggle row gives its place to the search bar; outside search mode
            // the search bar is hidden.
            if(isGifSearchMode) {
                stickerToggle.setVisibility(View.GONE);
                gifSearchLayout.setVisibility(View.VISIBLE);
            }else {
                stickerToggle.setVisibility(View.VISIBLE);
                gifSearchLayout.setVisibility(View.GONE);
            }
        }

        if(isStickerMode){
            stickerTabLayout.setVisibility(View.VISIBLE);
            stickerViewPager.setVisibility(View.VISIBLE);
            gifTabLayout.setVisibility(View.GONE);
            gifViewPager.setVisibility(View.GONE);
            gifSearchRecyclerView.setVisibility(View.GONE);
            gifHistoryRecyclerView.setVisibility(View.GONE);
            gifSearchNoResultTxt.setVisibility(View.GONE);
        }else{

            if(isGifSearchMode){
                // The history flag wins over the result flags, so the saved query list shows
                // whenever it is set, whatever the last search returned.
                if(isGifSearchModeHistory){
                    stickerTabLayout.setVisibility(View.GONE);
                    stickerViewPager.setVisibility(View.GONE);
                    gifTabLayout.setVisibility(View.VISIBLE);
                    gifViewPager.setVisibility(View.GONE);
                    gifSearchRecyclerView.setVisibility(View.GONE);
                    gifHistoryRecyclerView.setVisibility(View.VISIBLE);
                    gifSearchNoResultTxt.setVisibility(View.GONE);

                }else{

                    // With no results the category pager stays visible under the message, so the
                    // panel is not left empty.
                    if (isGifSearchModeNoResult) {
                        stickerTabLayout.setVisibility(View.GONE);
                        stickerViewPager.setVisibility(View.GONE);
                        gifTabLayout.setVisibility(View.VISIBLE);
                        gifViewPager.setVisibility(View.VISIBLE);
                        gifSearchRecyclerView.setVisibility(View.GONE);
                        gifHistoryRecyclerView.setVisibility(View.GONE);
                        gifSearchNoResultTxt.setVisibility(View.VISIBLE);
                    }else{

                        stickerTabLayout.setVisibility(View.GONE);
                        stickerViewPager.setVisibility(View.GONE);
                        gifTabLayout.setVisibility(View.VISIBLE);
                        gifViewPager.setVisibility(View.GONE);
                        gifSearchRecyclerView.setVisibility(View.VISIBLE);
                        gifHistoryRecyclerView.setVisibility(View.GONE);
                        gifSearchNoResultTxt.setVisibility(View.GONE);
                    }
                }
            }else{
                stickerTabLayout.setVisibility(View.GONE);
                stickerViewPager.setVisibility(View.GONE);
                gifTabLayout.setVisibility(View.VISIBLE);
                gifViewPager.setVisibility(View.VISIBLE);
                gifSearchRecyclerView.setVisibility(View.GONE);
                gifHistoryRecyclerView.setVisibility(View.GONE);
                gifSearchNoResultTxt.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Declared here but used from the top of the class: refreshStickerContent and
     * refreshStickerModeView need these to be set by initStickers first.
     */
    protected ViewPager stickerViewPager;
    protected TabLayout stickerTabsContainer;
    /**
     * Finds the sticker views, builds one page per sticker product plus the history page, wires
     * the tabs, and starts the panel at the default height.
     */
    protected void initStickers(View view) {
        stickerViewPager = view.findViewById(R.id.stickerPager);
        stickerTabsContainer = view.findViewById(R.id.stickerTabsContainer);
        previewFrame = view.findViewById(R.id.previewFrame);
        imgPreview = view.findViewById(R.id.imgPreview);
        stickerMask = view.findViewById(R.id.stickerMask);
        buttonMoreSticker = view.findViewById(R.id.buttonMoreSticker);
        redDot = view.findViewById(R.id.redDot);

        // stickers
        List<View> stickerListView = new ArrayList<>();
        loadStickerData(stickerListView);

        if(redDot != null) {
            redDot.setVisibility(GlobalData.getInstance(mAccount).getNewStickerIdList().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }

        stickerPagerAdapter = new Pager(stickerListView, getContext());
        stickerViewPager.setAdapter(stickerPagerAdapter);
        stickerTabsContainer.setupWithViewPager(stickerViewPager);
        initStickerTabView();

        stickerFrameHeight = Tools.dpToPx(STICKER_FRAGMENT_DEFAULT_HEIGHT);
    }

    /**
     * Gives each sticker tab a 24dp icon: tab 0 uses the history drawable and tab i uses the last
     * sticker of product i-1. It asks getMyOrderProducts with the same inputs as loadStickerData,
     * so both lists come out in the same order and tabs match pages.
     */
    protected void initStickerTabView() {
        final int iconSize = Tools.dpToPx(24);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);

        StickerInfoBean stickerInfoBean = GlobalData.getStickerInfoBean(getContext());

        List<StickerProductBean> myOrders = stickerInfoBean.getMyOrderProducts(
                GlobalData.getInstance(mAccount).getMyOrderList(),
                GlobalData.getInstance(mAccount).getStickerMine());

        // The bound is size plus one because index 0 is the history tab, which has no product;
        // with three products the loop covers tabs 0 to 3.
        for (int i = 0; i < myOrders.size()+1; i++) {
            if (i == 0) {
                ImageView icon = new ImageView(getContext());
                icon.setLayoutParams(layoutParams);
                icon.setImageResource(R.drawable.ic_icon_chat_history);
                icon.setScaleType(ImageView.ScaleType.CENTER);
                TabLayout.Tab tab = stickerTabsContainer.getTabAt(i);
                if (tab != null) {
                    tab.setCustomView(icon);
                }
            }
            else{
                StickerProductBean pData = myOrders.get(i - 1);

                // A product with no stickers gets no custom icon and keeps the tab that
                // setupWithViewPager made.
                if(pData.getStickers().size() != 0) {
                    StickerBean sData = pData.getStickers().get(pData.getStickers().size() - 1);

                    ImageView icon = new ImageView(getContext());
                    icon.setLayoutParams(layoutParams);
                    icon.setImageResource(R.drawable.ic_default);
                    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    TabLayout.Tab tab = stickerTabsContainer.getTabAt(i);
                    if (tab != null) {
                        tab.setCustomView(icon);
                    }

                    // icon is declared as ImageView, so this calls the static image overload of
                    // loadStickerImg, not the Lottie one.
                    loadStickerImg(icon, sData);
                }
            }
        }

        stickerTabsContainer.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Going back to the history tab reloads it from preferences, so stickers sent from
                // other tabs appear there.
                if(tab.getPosition() == 0){
                    loadHistoryStickers();
                }
                // Any open preview belongs to the page just left, so it is closed and its click
                // action cleared on every tab change.
                if(previewFrame != null)
                    if(previewFrame.getVisibility() == View.VISIBLE) {
                        imgPreview.setOnClickListener(null);
                        previewFrame.setVisibility(View.GONE);
                        stickerMask.setVisibility(View.GONE);
                    }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        if(buttonMoreSticker != null)
            buttonMoreSticker.setOnClickListener(v -> {
                redDot.setVisibility(View.INVISIBLE);
                goStickersActivity();
            });
    }

    /**
     * setupViewPager has to run before setupWithViewPager so that the nine GIF pages exist when
     * the tabs are made; initGifTabView then decorates those tabs by index.
     */
    protected void initGifs(View view) {
        gifViewPager = view.findViewById(R.id.gifViewPager);
        setupViewPager(gifViewPager);
        gifTabsContainer = view.findViewById(R.id.gifTabsContainer);
        gifSearchImg = view.findViewById(R.id.gifSearchImg);
        gifTabsContainer.setupWithViewPager(gifViewPager);
        initGifTabView();

        gifSearchRecyclerView = view.findViewById(R.id.gifSearchRecyclerView);
        // Search results use a two-column staggered grid, which lets GIFs of different heights
        // pack together.
        StaggeredGridLayoutManager layoutManager1 = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        gifSearchRecyclerView.setLayoutManager(layoutManager1);
        gifSearchRecyclerView.addItemDecoration(new SpacingItemDecoration(2, Tools.dpToPx(getContext(), 2), true));
        gifSearchRecyclerView.setHasFixedSize(true);

        gifHistoryRecyclerView = view.findViewById(R.id.gifHistoryRecyclerView);
        gifHistoryRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        gifHistoryRecyclerView.setHasFixedSize(true);

        // The history list is filled from preferences once here; later changes go through
        // gifHistoryAdapter.setData.
        handleGifHistoryContent();
    }

    /**
     * Shows the saved search queries; tapping one runs that search again, and deleting one removes
     * it from preferences and reloads the list from there.
     */
    private void handleGifHistoryContent(){
        ArrayList<String> gifList = PreferenceUtil.getInstance().getGifHistoryList();
        gifHistoryAdapter = new GifHistoryAdapter(getContext(), gifList);
        gifHistoryRecyclerView.setAdapter(gifHistoryAdapter);

        gifHistoryAdapter.setOnItemClickListener(new GifHistoryAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(View view, String gifId, int pos) {
                // handleGifSearchContent sets this flag too and also clears the history flag, so
                // the view moves from the query list to the results.
                isGifSearchMode = true;
                handleGifSearchContent(gifId);
            }

            @Override
            public void onItemDelete(View view, String gifId, int pos) {
                PreferenceUtil.getInstance().removeGifHistoryItem(gifId);
                ArrayList<String> gifList = PreferenceUtil.getInstance().getGifHistoryList();
                gifHistoryAdapter.setData(gifList);
            }
        });
    }

    /**
     * Sets icons on the nine GIF tabs in the same order in which setupViewPager adds the pages:
     * index 0 is the recent page and 1 to 8 are the emoji categories. Selecting any tab leaves
     * search mode, and the search icon enlarges the panel before entering it.
     */
    private void initGifTabView(){
        final int iconSize = Tools.dpToPx(24);
        LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(iconSize, iconSize);

        for (int i=0;i<9;i++) {
            ImageView icon = new ImageView(getContext());
            icon.setLayoutParams(iparams);
            switch (i){
                case 0:
                    icon.setImageResource(R.drawable.ic_icon_chat_history);
                    break;
                case 1:
                    icon.setImageResource(R.drawable.emoji_lol);
                    break;
                case 2:
                    icon.setImageResource(R.drawable.emoji_rolleyes);
                    break;
                case 3:
                    icon.setImageResource(R.drawable.emoji_happy);
                    break;
                case 4:
                    icon.setImageResource(R.drawable.emoji_meme);
                    break;
                case 5:
                    icon.setImageResource(R.drawable.emoji_love);
                    break;
                case 6:
                    icon.setImageResource(R.drawable.emoji_smile);
                    break;
                case 7:
                    icon.setImageResource(R.drawable.emoji_cheer);
                    break;
                case 8:
                    icon.setImageResource(R.drawable.emoji_cry);
                    break;
            }
            // getTabAt returns null when fewer tabs exist than the index, so that icon is simply
            // skipped.
            TabLayout.Tab tab = gifTabsContainer.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(icon);
            }
        }

        gifTabsContainer.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                isGifSearchMode = false;
                hideKeyboard();
                refreshStickerModeView();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        if(gifSearchImg != null){
            // Asks the host for the large panel and records the matching height before
            // goGifSearchMode runs through AndroidUtilities.runOnUIThread.
            gifSearchImg.setOnClickListener(v -> {
                isGifSearchMode = true;

                onStickerFragmentListener.onShowLargeMode();
                stickerFrameHeight = Tools.dpToPx(STICKER_FRAGMENT_LARGE_HEIGHT);

                AndroidUtilities.runOnUIThread(()->{
                    goGifSearchMode();
                });
            });
        }
    }

    /**
     * Opens the sticker store; the sticker pages are rebuilt in onResume when the user comes back.
     */
    private void goStickersActivity(){
        Intent intent = new Intent(getContext(), StickersActivity.class);
        startActivity(intent);
    }

    /**
     * Appends one view per sticker page to stickerListView: page 0 is the history (or a
     * placeholder when it is empty) and then one grid per purchased product. Each grid is four
     * columns wide, sends or previews a sticker on tap, and closes an open preview while it
     * scrolls.
     */
    private void loadStickerData(List<View> stickerListView) {
        final StickerInfoBean stickerInfoBean = GlobalData.getStickerInfoBean(getContext());
        // Refreshes historyStickers from preferences before it is read for page 0.
        loadHistoryStickers();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        List<StickerProductBean> myOrders = stickerInfoBean.getMyOrderProducts(
                GlobalData.getInstance(mAccount).getMyOrderList(),
                GlobalData.getInstance(mAccount).getStickerMine());

        for (int i = 0; i < myOrders.size()+1; i++) {
            StickerProductBean pData =  null;
            if(i == 0) {
                pData = historyStickers;

                // With no history, an inflated placeholder takes page 0 and continue skips the
                // grid and its listeners; refreshHistoryStickersView later swaps the placeholder
                // for a grid.
                if(pData.getStickers().size() == 0) {
                    LayoutInflater inflater = (LayoutInflater) SecureCommApplication.getInstance()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View emptyHistoryView = inflater.inflate(R.layout.empty_history_layout, null);
                    stickerListView.add(emptyHistoryView);
                    continue;
                }
            }else
                pData = myOrders.get(i - 1);

            final RecyclerView recyclerView = new RecyclerView(getContext());
            recyclerView.setLayoutParams(params);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
            recyclerView.setHasFixedSize(true);
            final StickerListAdapter adapter = new StickerListAdapter(getContext(),
                    mAccount, pData.getStickerList());
            recyclerView.setAdapter(adapter);
            stickerListView.add(recyclerView);

            adapter.setOnItemClickListener((view, sticker) -> {
                // With the preview setting on, a tap only opens the enlarged preview and sending
                // happens when the preview is tapped; with it off, the sticker is sent and added
                // to history right away.
                if(PreferenceUtil.getInstance().getStickerPreview())
                    showPreview(view, sticker);
                else{
                    onStickerFragmentListener.onSendStickerMessage(sticker);
                    addToHistoryStickers(sticker);
                }
            });

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
                @Override
                public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Scrolling means the preview no longer sits over the tapped item, so the
                    // preview and mask are hidden once the mask is visible.
                    if(stickerMask.getVisibility() == View.VISIBLE) {
                        previewFrame.setVisibility(View.GONE);
                        stickerMask.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Moves the sticker to the front of the history saved in preferences: a stored entry with the
     * same sticker id and product id is removed first, then, if 32 or more entries remain, the
     * last one is dropped. A full list of 32 with a new sticker drops one entry and stays at 32;
     * resending a sticker already stored shrinks the list to 31 first, so nothing else is dropped.
     * The visible history page is not updated here; it catches up when loadHistoryStickers next
     * runs.
     */
    private void addToHistoryStickers(StickerBean sticker){
        String stickers = PreferenceUtil.getInstance().getHistoryStickers();
        StickerProductBean historyStickers = new StickerProductBean(stickers);

        for(int i=0;i<historyStickers.getStickers().size();i++) {
            if (historyStickers.getStickers().get(i).getStickerId().equals(sticker.getStickerId())
                    && historyStickers.getStickers().get(i).getProductId() == (sticker.getProductId())) {
                historyStickers.getStickers().remove(i);
                break;
            }
        }

        if(historyStickers.getStickers().size()  >= 32)
            historyStickers.getStickers().remove(historyStickers.getStickers().size() - 1); // remove bottom
        historyStickers.getStickers().add(0, sticker);

        // The history is stored as a JSON string, the same form that new
        // StickerProductBean(String) parses in loadHistoryStickers.
        PreferenceUtil.getInstance().setHistoryStickers(historyStickers.getJSON(true).toString());
    }

    /**
     * Updates page 0 of the sticker pager with the given stickers. It does nothing before the
     * pager adapter exists, which is the case during initStickerToggle, or when the fragment has
     * no context.
     */
    public void refreshHistoryStickersView(StickerProductBean stickerProductBean){
        if(stickerPagerAdapter == null)
            return;

        if(getContext() == null)
            return;

        View view = stickerPagerAdapter.getView(0);
        // A RelativeLayout at page 0 means the empty-history placeholder, since the grid is a
        // RecyclerView; the placeholder is replaced by a new four-column grid at the same index.
        if(view instanceof RelativeLayout){
            stickerPagerAdapter.getViews().remove(0);

            final RecyclerView recyclerView = new RecyclerView(getContext());
            recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
            recyclerView.addItemDecoration(new SpacingItemDecoration(2, Tools.dpToPx(getContext(), 3), true));
            recyclerView.setHasFixedSize(true);

            final StickerListAdapter adapter = new StickerListAdapter(getContext(), mAccount, stickerProductBean.getStickers());
            recyclerView.setAdapter(adapter);
            // The grid created here sends on tap without the preview step and without adding to
            // history.
            adapter.setOnItemClickListener((view1, sticker) -> {
                onStickerFragmentListener.onSendStickerMessage(sticker);
            });

            stickerPagerAdapter.getViews().add(0, recyclerView);
        }else{
            // Page 0 is already a grid, so only its adapter data is replaced.
            StickerListAdapter adapter = (StickerListAdapter) ((RecyclerView)view).getAdapter();
            adapter.setData(stickerProductBean.getStickers());
        }
    }

    /**
     * Shows an enlarged sticker centred over the tapped item and clamped inside the panel, in
     * coordinates relative to the sticker pager. The mask shows with it, and tapping the preview
     * sends the sticker.
     */
    private void showPreview(View view, StickerBean sticker) {
        Rect stickerItemRect = new Rect();
        view.getGlobalVisibleRect(stickerItemRect);
        Rect viewPageRect = new Rect();
        stickerViewPager.getGlobalVisibleRect(viewPageRect);

        final float density = getResources().getDisplayMetrics().density;
        // Converts dp to pixels and rounds to nearest; at density 2 the preview is 300 px and the
        // margin space is 10 px.
        int size = (int)(STICKER_PREVIEW_SIZE * density + 0.5f);
        int space = (int)(5 * density + 0.5f);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int maxX = displayMetrics.widthPixels - space;
        int maxY = stickerFrameHeight - space;

        // Centres the preview on the item: with the item 180 px wide at 700 px from the pager's
        // left, x is 700 - (300 - 180) / 2 = 640; an item at 20 px gives -40, which is raised to
        // the 10 px margin.
        int x = stickerItemRect.left - viewPageRect.left - (size - stickerItemRect.width()) / 2;
        if (x < space) {
            x = space;
        } else if (x + size > maxX) {
            x = maxX - size;
        }

        // The same centring applies vertically, but the lower limit is stickerFrameHeight minus
        // the margin, so a panel in large mode gives the preview more room than one in default
        // mode.
        int y = stickerItemRect.top - viewPageRect.top - (size - stickerItemRect.height()) / 2;
        if (y < space) {
            y = space;
        } else if (y + size > maxY) {
            y = maxY - size;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.leftMargin = x;
        params.topMargin = y;
        imgPreview.setLayoutParams(params);

        loadStickerImg(imgPreview, sticker);

        // Sending from the preview also records history, then clears this click action and hides
        // the preview so a second tap cannot send again.
        imgPreview.setOnClickListener(v -> {
            onStickerFragmentListener.onSendStickerMessage(sticker);
            addToHistoryStickers(sticker);

            imgPreview.setOnClickListener(null);
            previewFrame.setVisibility(View.GONE);
            stickerMask.setVisibility(View.GONE);
        });

        previewFrame.setVisibility(View.VISIBLE);
        stickerMask.setVisibility(View.VISIBLE);
    }

    /**
     * Parses the saved history JSON into historyStickers and pushes it to page 0 of the pager when
     * the pager exists.
     */
    public void loadHistoryStickers(){
        String stickers = PreferenceUtil.getInstance().getHistoryStickers();
        historyStickers = new StickerProductBean(stickers);
        refreshHistoryStickersView(historyStickers);
    }

    /**
     * Shows a sticker in a Lottie view from the file at getStickerPathByType, downloading it first
     * when the file is missing. If the animation fails to load, the failure listener casts the
     * view to ImageView so the static overload runs instead, which reads a different file from
     * getStickerPath.
     */
    private void loadStickerImg(LottieAnimationView imgSticker, StickerBean sticker) {
        // Falls back to static image display when the animation cannot be loaded
        imgSticker.setFailureListener(new LottieListener<Throwable>() {
            @Override
            public void onResult(Throwable result) {
                loadStickerImg((ImageView)imgSticker, (StickerBean) sticker);
            }
        });

        final File imgFile = new File(GlobalData.getStickerPathByType(sticker.getProductId(),
                sticker.getStickerId()));

        if (imgFile.exists()) {
            Tools.displaySticker(getContext(), imgSticker, imgFile.getAbsolutePath());
        } else{
            // On download success the file just fetched is displayed; a failure is only logged, so
            // the view keeps whatever it showed before.
            FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object data) {
                    Tools.displaySticker(getContext(), imgSticker, imgFile.getAbsolutePath());
                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.i(TAG, "onRequestFail: " + e.toString());
                }
            }, sticker.getProductId(), sticker.getStickerId(), null, mAccount);
        }
    }

    /**
     * Static image version: reads the file at getStickerPath, or downloads it and then displays
     * it; a failed download is logged and nothing is shown.
     */
    private void loadStickerImg(ImageView imgSticker, StickerBean sticker) {
        final File imgFile = new File(GlobalData.getStickerPath(sticker.getProductId(),
                sticker.getStickerId()));

        if (imgFile.exists()) {
            Tools.displayImageFromFilePathWithNoGlide(getContext(), imgSticker, imgFile.getAbsolutePath());
        } else
            FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object data) {
                    Tools.displayImageFromFilePathWithNoGlide(getContext(), imgSticker, imgFile.getAbsolutePath());
                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.i(TAG, "onRequestFail: " + e.toString());
                }
            }, sticker.getProductId(), sticker.getStickerId(), null, mAccount);
    }

    /**
     * Focuses the search field before forcing the keyboard so the typed text goes into it, then
     * shows the saved query list until a search is made.
     */
    private void goGifSearchMode(){
        searchEdTxt.requestFocus();
        searchEdTxt.setFocusable(true);
        searchEdTxt.requestFocusFromTouch();

        showKeyboard();

        isGifSearchMode = true;
        isGifSearchModeHistory = true;
        refreshStickerModeView();
    }

    /**
     * Adds the nine GIF pages in a fixed order that initGifTabView relies on when it sets tab
     * icons by index. Each page gets the listener value held at this moment; a page that got null
     * takes the parent's listener when its view is created.
     */
    private void setupViewPager(ViewPager viewPager) {
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getChildFragmentManager());
        adapter.addFragment(PlaceholderFragment.newInstance(GIF_RECENT, onStickerFragmentListener), GIF_RECENT);
        adapter.addFragment(PlaceholderFragment.newInstance(EMOJI_LOL, onStickerFragmentListener), EMOJI_LOL);
        adapter.addFragment(PlaceholderFragment.newInstance(EMOJI_ROLLEYES, onStickerFragmentListener), EMOJI_ROLLEYES);
        adapter.addFragment(PlaceholderFragment.newInstance(EMOJI_HAPPY, onStickerFragmentListener), EMOJI_HAPPY);
        adapter.addFragment(PlaceholderFragment.newInstance(EMOJI_MEME, onStickerFragmentListener), EMOJI_MEME);
        adapter.addFragment(PlaceholderFragment.newInstance(EMOJI_LOVE, onStickerFragmentListener), EMOJI_LOVE);
        adapter.addFragment(PlaceholderFragment.newInstance(EMOJI_SMILE, onStickerFragmentListener), EMOJI_SMILE);
        adapter.addFragment(PlaceholderFragment.newInstance(EMOJI_CHEER, onStickerFragmentListener), EMOJI_CHEER);
        adapter.addFragment(PlaceholderFragment.newInstance(EMOJI_CRY, onStickerFragmentListener), EMOJI_CRY);

        viewPager.setAdapter(adapter);
    }

    /**
     * Pager over a fixed list of child fragments; addFragment keeps the fragment and title lists
     * the same length, so getItem and getPageTitle use the same index.
     */
    private static class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * The constructor that takes a listener sets onStickerFragmentListener. With the no-arg
     * constructor it is taken from the parent StickerFragment when the view is created.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * Bundle key for the page type, which is one of the GIF_RECENT or EMOJI_ tags.
         */
        private static final String ARG_SECTION_TYPE = "section_type";
        OnStickerFragmentListener onStickerFragmentListener;

        /**
         * Fragments recreated by the framework use the no-argument constructor, so in that case
         * the listener starts out null.
         */
        public PlaceholderFragment() {
        }
        public PlaceholderFragment(OnStickerFragmentListener onStickerFragmentListener1) {
            this.onStickerFragmentListener = onStickerFragmentListener1;
        }

        /**
         * Stores the type in the arguments bundle so it survives recreation; the listener is held
         * only in the field.
         */
        public static PlaceholderFragment newInstance(String type, OnStickerFragmentListener onStickerFragmentListener) {
            PlaceholderFragment fragment = new PlaceholderFragment(onStickerFragmentListener);
            Bundle args = new Bundle();
            args.putString(ARG_SECTION_TYPE, type);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.gif_display_layout, container, false);
            // Falls back to the parent's listener when none was given, such as after recreation
            // through the no-argument constructor.
            if (onStickerFragmentListener == null && getParentFragment() instanceof StickerFragment) {
                onStickerFragmentListener = ((StickerFragment) getParentFragment()).onStickerFragmentListener;
            }
            // Each page builds its own GIPHY client; only the recent page sends requests with it.
            GPHApi client = new GPHApiClient("YOUR_GIPHY_API_KEY");

            RelativeLayout searchLayout = rootView.findViewById(R.id.searchGifLayout);
            // This layout has its own search bar, which stays hidden because search is handled by
            // the parent panel.
            searchLayout.setVisibility(View.GONE);
            RecyclerView gifRecycleView = rootView.findViewById(R.id.recyclerView);
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            gifRecycleView.setLayoutManager(layoutManager);
            gifRecycleView.addItemDecoration(new SpacingItemDecoration(2, Tools.dpToPx(getContext(), 2), true));
            gifRecycleView.setHasFixedSize(true);

            // Chooses what the grid shows by the page type stored in the arguments; every page
            // shows only what DataManager's map already holds under its tag.
            switch (getArguments().getString(ARG_SECTION_TYPE)) {
                case GIF_RECENT:
                    String ids = PreferenceUtil.getInstance().getGifIdList();
                    List<Media> mediaList = DataManager.getInstance().getGifMediaListHashMap().get(GIF_RECENT);
                    // With nothing cached under GIF_RECENT the page stays empty and no request is
                    // made.
                    if (mediaList == null)
                        break;

                    GifAdapter gifAdapterGifRecent = new GifAdapter(getContext(), mediaList);
                    gifRecycleView.setAdapter(gifAdapterGifRecent);
                    gifAdapterGifRecent.setGifClickListener(gif -> onStickerFragmentListener.onSendGifMessage(gif));

                    // The saved ids are a comma-separated string: when there are any, those GIFs
                    // are fetched by id, otherwise up to 100 trending GIFs are fetched; either
                    // reply replaces the cache entry and the grid's data.
                    if (!ids.isEmpty()) {
                        String[] idArray = ids.split(",");
                        List<String> gifsToRetrieve = Arrays.asList(idArray);
                        client.gifsByIds(gifsToRetrieve, (result, e) -> {
                            if (result != null) {
                                DataManager.getInstance().getGifMediaListHashMap().put(GIF_RECENT, result.getData());
                                gifAdapterGifRecent.setData(result.getData());
                            }
                        });
                    } else {
                        client.trending(MediaType.gif, 100, null, null, (result, e) -> {
                            if (result != null) {
                                DataManager.getInstance().getGifMediaListHashMap().put(GIF_RECENT, result.getData());
                                gifAdapterGifRecent.setData(result.getData());
                            }
                        });
                    }
                    break;

                case EMOJI_LOL: {
                    // Each emoji page shows only the list cached under its tag; when none is
                    // cached the grid gets no adapter and stays empty.
                    List<Media> mediaList1 = DataManager.getInstance().getGifMediaListHashMap().get(EMOJI_LOL);
                    if (mediaList1 == null)
                        break;

                    GifAdapter gifAdapter = new GifAdapter(getContext(), mediaList1);
                    gifRecycleView.setAdapter(gifAdapter);
                    gifAdapter.setGifClickListener(gif -> onStickerFragmentListener.onSendGifMessage(gif));

                    gifAdapter.setData(mediaList1);
                }
                break;

                case EMOJI_ROLLEYES: {
                    List<Media> mediaList2 = DataManager.getInstance().getGifMediaListHashMap().get(EMOJI_ROLLEYES);
                    if (mediaList2 == null)
                        break;

                    GifAdapter gifAdapter2 = new GifAdapter(getContext(), mediaList2);
                    gifRecycleView.setAdapter(gifAdapter2);
                    gifAdapter2.setGifClickListener(gif -> onStickerFragmentListener.onSendGifMessage(gif));

                    gifAdapter2.setData(mediaList2);
                }
                break;

                case EMOJI_HAPPY: {
                    List<Media> mediaList3 = DataManager.getInstance().getGifMediaListHashMap().get(EMOJI_HAPPY);
                    if (mediaList3 == null)
                        break;

                    GifAdapter gifAdapter3 = new GifAdapter(getContext(), mediaList3);
                    gifRecycleView.setAdapter(gifAdapter3);
                    gifAdapter3.setGifClickListener(gif -> onStickerFragmentListener.onSendGifMessage(gif));

                    gifAdapter3.setData(mediaList3);
                }
                break;

                case EMOJI_MEME: {
                    List<Media> mediaList4 = DataManager.getInstance().getGifMediaListHashMap().get(EMOJI_MEME);
                    if (mediaList4 == null)
                        break;

                    GifAdapter gifAdapter4 = new GifAdapter(getContext(), mediaList4);
                    gifRecycleView.setAdapter(gifAdapter4);
                    gifAdapter4.setGifClickListener(gif -> onStickerFragmentListener.onSendGifMessage(gif));
                }
                break;

                case EMOJI_LOVE: {
                    List<Media> mediaList5 = DataManager.getInstance().getGifMediaListHashMap().get(EMOJI_LOVE);
                    if (mediaList5 == null)
                        break;

                    GifAdapter gifAdapter5 = new GifAdapter(getContext(), mediaList5);
                    gifRecycleView.setAdapter(gifAdapter5);
                    gifAdapter5.setGifClickListener(gif -> onStickerFragmentListener.onSendGifMessage(gif));
                }
                break;

                case EMOJI_SMILE: {
                    List<Media> mediaList6 = DataManager.getInstance().getGifMediaListHashMap().get(EMOJI_SMILE);
                    if (mediaList6 == null)
                        break;

                    GifAdapter gifAdapter6 = new GifAdapter(getContext(), mediaList6);
                    gifRecycleView.setAdapter(gifAdapter6);
                    gifAdapter6.setGifClickListener(gif -> onStickerFragmentListener.onSendGifMessage(gif));
                }
                break;

                case EMOJI_CHEER: {
                    List<Media> mediaList7 = DataManager.getInstance().getGifMediaListHashMap().get(EMOJI_CHEER);
                    if (mediaList7 == null)
                        break;

                    GifAdapter gifAdapter7 = new GifAdapter(getContext(), mediaList7);
                    gifRecycleView.setAdapter(gifAdapter7);
                    gifAdapter7.setGifClickListener(gif -> onStickerFragmentListener.onSendGifMessage(gif));
                }
                break;

                case EMOJI_CRY: {
                    List<Media> mediaList8 = DataManager.getInstance().getGifMediaListHashMap().get(EMOJI_CRY);
                    if (mediaList8 == null)
                        break;

                    GifAdapter gifAdapter8 = new GifAdapter(getContext(), mediaList8);
                    gifRecycleView.setAdapter(gifAdapter8);
                    gifAdapter8.setGifClickListener(gif -> onStickerFragmentListener.onSendGifMessage(gif));
                }
                break;
            }
            return rootView;
        }
    }

    private static List<Media> onComplete(ListMediaResponse result, Throwable e) {
        if (result != null) {
            return result.getData();
        }
        return null;
    }

    /**
     * Resizes the panel by the direction of a drag on the top areas: a release at or above the
     * press point asks for large mode, at or below it asks for default mode. A press at 80 and a
     * release at 20 gives -60 and large mode; a release at the same height passes both tests, so
     * the default call runs last and wins. Returning true consumes the press, so the release event
     * reaches this listener.
     */
    View.OnTouchListener onStickerTopTouchListener = (v, event) -> {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                stickerTopActionDownY = (int) event.getY();
            }
            break;

            case MotionEvent.ACTION_UP: {
                stickerTopActionUpY = (int) event.getY();

                if (stickerTopActionUpY - stickerTopActionDownY <= 0) {// To Large Mode
                    onStickerFragmentListener.onShowLargeMode();
                    stickerFrameHeight = Tools.dpToPx(STICKER_FRAGMENT_LARGE_HEIGHT);
                }

                if (stickerTopActionUpY - stickerTopActionDownY >= 0) {// To Default Mode
                    onStickerFragmentListener.onShowDefaultMode();
                    stickerFrameHeight = Tools.dpToPx(STICKER_FRAGMENT_DEFAULT_HEIGHT);
                }
                // Resets the press point so a later release without a recorded press is measured
                // from zero.
                stickerTopActionDownY = 0;
            }
            break;

            default:
                break;
        }
        return true;
    };

}
