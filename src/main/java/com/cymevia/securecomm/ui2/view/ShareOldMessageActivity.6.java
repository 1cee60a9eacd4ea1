package com.cymevia.securecomm.ui2.view;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.SearchMessage;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.SearchMessageAdapter;
import com.cymevia.securecomm.ui2.view.adapter.ShareOldMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * Chat room screen that also handles calendar, scroll, media, pin and WebSocket callbacks.
 * initView wires the room's views, restores any saved draft and sets up post cards, message search
 * and the contact's website panel.
 */
public class ShareOldMessageActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener {

    private LottieAnimationView lottieAnimationView;
    private Contact contact;
    private View parentView;
    private View bottomSheet;
    private ChatRoom chatRoom;
    private ShareOldMessageAdapter adapter;

    private ImageButton favoriteImgBtn;
    private LinearLayout favoriteLayout;
    private ImageButton muteImgBtn;
    private LinearLayout muteLayout;

    private ImageButton blockImgBtn;
    private LinearLayout blockLayout;

    private ImageButton slideImgBtn;
    private FrameLayout frameTopFunction;
    private FrameLayout chatRoomListMessageFrame;

    private ConstraintLayout chatWebViewLayout;
    private FrameLayout chatWebViewFrame;
    private WebView webViewLayout;
    private String websiteUrl = "";

    private ImageButton chatGalleryBtn;
    private LinearLayout chatGalleryLayout;

    private ImageButton addMemberImgBtn;
    private LinearLayout addMemberLayout;

    private ImageButton settingImgBtn;
    private LinearLayout settingLayout;

    private ImageButton deleteImgBtn;
    private LinearLayout deleteLayout;

    private ImageButton searchImgBtn;
    private LinearLayout searchLayout;

    private ImageButton audioCallImgBtn;
    private ImageButton videoCallImgBtn;

    private TextView textUnreadCount;
    private TextView textAddFav;
    private TextView textBlock;
    private TextView textMute;
    private TextView textInvite;
    private TextView textChatroomSetting;
    private TextView txtBurnAfterRead;
    private TextView txtClearAll;

    private LinearLayout panelAdd;
    private Button btnAdd;
    private Button btnBlock;
    private View blankSpaceAdd;
    private RelativeLayout inputTextFrame;
    private Handler mHandler;

    // Search features
    private ArrayList<SearchMessage> searchMessages = new ArrayList<>();
    private RecyclerView searchResult;
    private TextView searchNumber;
    private TextView searchTotal;
    private TextView searchYear;
    private TextView searchMonth;
    private ImageButton btnSearchUp;    // Search up button
    private ImageButton btnSearchDown;  // Search down button
    private ImageButton btnSearchByDate; // Button to show calendar
    private SearchView searchView;
    private SearchMessageAdapter searchAdapter;
    CalendarView mCalendarView;

    @Override
    protected void initView() {

        super.initView();

        setSupportActionBar(toolbar);
        backBtn.setVisibility(View.VISIBLE);
        setHeader();

        lottieAnimationView = findViewById(R.id.lottieAnimationView);

        favoriteLayout = findViewById(R.id.favoriteLayout);
        muteLayout = findViewById(R.id.muteLayout);
        blockLayout = findViewById(R.id.blockLayout);
        chatGalleryLayout = findViewById(R.id.chatGalleryLayout);
        addMemberLayout = findViewById(R.id.addMemberLayout);
        settingLayout = findViewById(R.id.settingLayout);
        deleteLayout = findViewById(R.id.deleteLayout);
        searchLayout = findViewById(R.id.searchLayout);

        favoriteImgBtn = findViewById(R.id.favoriteImgBtn);
        muteImgBtn = findViewById(R.id.muteImgBtn);
        blockImgBtn = findViewById(R.id.blockImgBtn);
        chatGalleryBtn = findViewById(R.id.chatGalleryBtn);
        addMemberImgBtn = findViewById(R.id.addMemberImgBtn);
        settingImgBtn = findViewById(R.id.settingImgBtn);
        deleteImgBtn = findViewById(R.id.deleteImgBtn);
        searchImgBtn = findViewById(R.id.searchImgBtn);

        audioCallImgBtn = findViewById(R.id.audioCallImgBtn);
        videoCallImgBtn = findViewById(R.id.videoCallImgBtn);

        frameTopFunction = findViewById(R.id.frameTopFunction);
        chatRoomListMessageFrame = findViewById(R.id.chatRoomListMessageFrame);

        setDefaultFireImgBtn();
        setDefaultAddMemberImgBtn();
        setDefaultSettingImgBtn();
        setDefaultClearImgBtn();
        setDefaultSearchImgBtn();

        // These icons and their labels are set non-clickable, so they do not consume touches and
        // taps reach the enclosing layouts.
        if (favoriteImgBtn != null) {
            favoriteImgBtn.setClickable(false);
        }
        if (muteImgBtn != null) {
            muteImgBtn.setClickable(false);
        }
        if (blockImgBtn != null) {
            blockImgBtn.setClickable(false);
        }
        if (chatGalleryBtn != null) {
            chatGalleryBtn.setClickable(false);
        }
        if (addMemberImgBtn != null) {
            addMemberImgBtn.setClickable(false);
        }
        if (settingImgBtn != null) {
            settingImgBtn.setClickable(false);
        }
        if (deleteImgBtn != null) {
            deleteImgBtn.setClickable(false);
        }
        if (searchImgBtn != null) {
            searchImgBtn.setClickable(false);
        }

        bottomSheet = findViewById(R.id.bottomSheet);

        parentView = findViewById(android.R.id.content);

        // chatRoom and contact must be set before initView runs, because chatRoom.getId() and
        // contact are used here and in the steps below.
        adapter = new ShareOldMessageAdapter(this, contact, client, chatRoom.getId(), account);
        adapter.setListener(eventListener);
        messageList.setAdapter(adapter);

        textUnreadCount = findViewById(R.id.unreadInfo);

        textAddFav = findViewById(R.id.txtAddFav);
        if (textAddFav != null) {
            textAddFav.setClickable(false);
        }
        // The favorite state picks both the label and the icon, so the two stay in step.
        if (contact.getFavorite()) {
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        } else {
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }

        textMute = findViewById(R.id.txtMute);
        if (textMute != null) {
            textMute.setClickable(false);
            if (Tools.isMute(contact)) {
                textMute.setText(R.string.btn_unmute);
                showEnableMuteImgBtn();
            } else {
                textMute.setText(R.string.btn_mute);
                showDisableMuteImgBtn();
            }
        }

        // The do-not-disturb icon is shown only for contacts that are not blocked.
        if (!contact.getBlock()) {
            showNoDisturbIcon(getNoDisturbIconType(contact));
        }

        textChatroomSetting = findViewById(R.id.textChatroomSetting);

        textBlock = findViewById(R.id.txtBlock);
        if (textBlock != null) {
            textBlock.setClickable(false);
        }

        txtBurnAfterRead = findViewById(R.id.txtChatGallery);

        // The saved draft is a JSON object, and an empty string means there is no draft. A "type"
        // of 1 reopens the record menu; any other value restores the "text" field into the input
        // box.
        if (chatRoom != null && !chatRoom.getInputText().isEmpty()) {
            JsonParser parser = new JsonParser();
            JsonObject o = parser.parse(chatRoom.getInputText()).getAsJsonObject();
            if (o.get("type").getAsInt() == 1) {
                currentState = MenuState.RecordMenu;
                textRecord.setVisibility(View.VISIBLE);
                btnRecord.setVisibility(View.GONE);
                btnSend.setVisibility(View.GONE);
                if (btnSendBurn != null) {
                    btnSendBurn.setVisibility(View.GONE);
                }
                imgClose.setVisibility(View.VISIBLE);
                if (reminderDownContainer != null) {
                    reminderDownContainer.setVisibility(View.GONE);
                }
                // Runs 200 ms later on mHandler, which must exist before initView. The keyboard is
                // hidden through imgClose's window token.
                mHandler.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
                }, 200);
            } else {
                String text = o.get("text").getAsString();
                // A draft of only whitespace is ignored and leaves the input controls as they are.
                if (text.trim().length() > 0) {
                    editMessage.setText(o.get("text").getAsString());
                    // Puts the cursor after the restored text.
                    editMessage.setSelection(editMessage.getText().length());
                    btnRecord.setVisibility(View.GONE);
                    handleBurnRelatedUI();
                    imgClose.setVisibility(View.GONE);
                    // The reminder shows only when both showTextSizeReminder and the global
                    // feature-prompt flag are on.
                    if (showTextSizeReminder && reminderDownContainer != null && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                        reminderDownContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        textInvite = findViewById(R.id.txtInvite);
        if (textInvite != null) {
            textInvite.setClickable(false);
        }
        txtClearAll = findViewById(R.id.txtClearAll);
        if (txtClearAll != null) {
            txtClearAll.setClickable(false);
        }

        btnAdd = findViewById(R.id.btnAdd);
        btnBlock = findViewById(R.id.btnBlock);
        panelAdd = findViewById(R.id.panelAdd);
        blankSpaceAdd = findViewById(R.id.blankSpaceAdd);

        // Non-friends get the add panel. If the contact is already blocked, the block button and
        // its spacer are hidden, which leaves only the add action.
        if (!contact.isFriend()) {
            panelAdd.setVisibility(View.VISIBLE);
            if (contact.getBlock()) {
                btnBlock.setVisibility(View.GONE);
                blankSpaceAdd.setVisibility(View.GONE);
            }
        }

        createPinMessage(chatRoom.getId(), this, false);

        inputTextFrame = findViewById(R.id.inputTextFrame);

        botMenuBtn = findViewById(R.id.botMenuBtn);
        botMenuFrame = findViewById(R.id.botMenuFrame);

        btnChat = findViewById(R.id.btnChat);
        btnMenuFrame1 = findViewById(R.id.btnMenuFrame1);
        btnMenu1 = findViewById(R.id.btnMenu1);
        btnMenuFrame2 = findViewById(R.id.btnMenuFrame2);
        btnMenu2 = findViewById(R.id.btnMenu2);
        btnMenuFrame3 = findViewById(R.id.btnMenuFrame3);
        btnMenu3 = findViewById(R.id.btnMenu3);

        mPostCardRecyclerView = findViewById(R.id.postCardView);

        setBlockView();
        // Blocked and bot contacts get no post cards. Everyone else gets a horizontal, fixed-size
        // list filled by getPostCardData.
        if (contact.getBlock() || contact.isBotAccount()) {
            if (mPostCardFrame != null) {
                mPostCardFrame.setVisibility(View.GONE);
            }
        } else {
            mPostCardRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            mPostCardRecyclerView.setLayoutManager(linearLayoutManager);

            mPostCardRecyclerView.setItemAnimator(mItemAnimator);

            // The post hint is shown once, because the preference flag is set right after it is
            // shown.
            if (!PreferenceUtil.getInstance().getHasHintPost() && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                FunctionViewUtil.getInstance().showPostHint(this);
                PreferenceUtil.getInstance().setHasHintPost(true);
            }

            getPostCardData();
        }

        initSearchFunction();
        // The contact's read-to-delete duration is passed in milliseconds.
        super.onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());
        updateChatWallpaper(true);

        initChatWebSite();
    }

    /**
     * Loads the contact's website into the WebView with JavaScript on. A plain WebViewClient keeps
     * navigation inside the WebView instead of handing it to a browser. Visibility and height are
     * left to refreshChatWebsite.
     */
    private void initChatWebSite() {
        websiteUrl = contact.getWebsite();

        slideImgBtn = findViewById(R.id.slideImgBtn);
        if (slideImgBtn != null) {
            slideImgBtn.setOnTouchListener(onTouchListener);
        }

        chatWebViewLayout = findViewById(R.id.chatWebViewLayout);
        if (chatWebViewLayout != null) {
            // Raises the web panel above its siblings so it draws over the chat content.
            chatWebViewLayout.bringToFront();
            chatWebViewFrame = findViewById(R.id.chatWebViewFrame);
            // When chatWebViewLayout exists, the WebView is assumed to exist too.
            webViewLayout = findViewById(R.id.webViewLayout);
            webViewLayout.getSettings().setJavaScriptEnabled(true);
            webViewLayout.setWebViewClient(new WebViewClient());
            webViewLayout.loadUrl(websiteUrl);
        }
    }

    /**
     * Shows the web panel only when the contact enables it and has a non-empty URL; otherwise it
     * is hidden. Returns quietly when the slide button or panel is absent. The website value must
     * not be null, because isEmpty is called on it.
     */
    private void refreshChatWebsite() {
        if (slideImgBtn == null) {
            return;
        }

        if (chatWebViewLayout == null) {
            return;
        }

        websiteUrl = contact.getWebsite();
        boolean showWebsite = contact.isShowWebsite();
        int webHeight = contact.getWebsiteDefaultHeight();

        if (showWebsite && !websiteUrl.isEmpty()) {
            mHandler.postDelayed(() -> {
                chatWebViewLayout.setVisibility(View.VISIBLE);
                // The stored height is applied as pixels, for example 600 gives 600 px. A stored 0
                // becomes 1 px rather than 0.
                chatWebViewFrame.getLayoutParams().height = webHeight == 0 ? 1 : webHeight;
                chatWebViewFrame.requestLayout();
            }, 100);
        } else {
            chatWebViewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Bot and broadcast rooms return early, so every search field below stays null there. Code
     * that touches them must allow for that.
     */
    private void initSearchFunction() {
        // Bot and broadcast rooms have no message search
        if (isBotChatRoom || isBroadcastRoom) {
            return;
        }
        searchResult = findViewById(R.id.search_result);
        searchView = findViewById(R.id.action_search);
        searchView.setQueryHint(getString(R.string.btn_search));
        searchNumber = findViewById(R.id.search_number);
        searchTotal = findViewById(R.id.search_total);
        searchYear = findViewById(R.id.search_year);
        searchMonth = findViewById(R.id.search_month);

        btnSearchUp = findViewById(R.id.btnSearchUp);
        btnSearchDown = findViewById(R.id.btnSearchDown);
        btnSearchByDate = findViewById(R.id.btnSearchByDate);

        mCalendarView = findViewById(R.id.calendarView);

        // Set up calendar event handlers
        mCalendarView.setOnCalendarSelectListener(this);
        mCalendarView.setOnMonthChangeListener(this);

        // Set up button click listeners
        btnSearchUp.setOnClickListener(this);
        btnSearchDown.setOnClickListener(this);
        btnSearchByDate.setOnClickListener(this);

        // Restyles the SearchView's inner text field, found by its appcompat id, at 16 sp.
        EditText etFilter = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        etFilter.setTextColor(Tools.getAttrColor(this, R.attr.color_text_edit));
        etFilter.setHintTextColor(Tools.getAttrColor(this, R.attr.color_text_hint));
        etFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // Losing focus hides the results. Gaining focus shows them, hides the match counter and
        // up/down buttons until results exist, and leaves date mode: the calendar and year/month
        // are hidden and the date button goes back to the calendar icon.
        etFilter.setOnFocusChangeListener((view, isFocused) -> {
            if (!isFocused) {
                searchResultFrame.setVisibility(View.GONE);
            } else {
                searchResultFrame.setVisibility(View.VISIBLE);
                searchView.setIconified(false);
                searchNumber.setVisibility(View.GONE);
                searchTotal.setVisibility(View.GONE);
                btnSearchUp.setVisibility(View.GONE);
                btnSearchDown.setVisibility(View.GONE);

                // Switch to search mode
                mCalendarView.setVisibility(View.GONE);
                btnSearchByDate.setImageResource(R.drawable.ic_base_calander);
                searchYear.setVisibility(View.GONE);
                searchMonth.setVisibility(View.GONE);
            }
        });

        ImageView searchIcon = searchView.findViewById(androidx.appcompat.R.id.search_button);
        searchIcon.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));

        ImageView searchCloseIcon = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        searchCloseIcon.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        searchResult.setLayoutManager(linearLayoutManager);
        // The adapter shares the searchMessages list, so changes to that list are what it
        // displays. It starts with an empty query.
        searchAdapter = new SearchMessageAdapter(this, "", searchMessages, account, this);
        searchResult.setAdapter(searchAdapter);

        // Submit and every text change run the same search, so results follow each keystroke.
        // Returning false keeps SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryStr) {
                doQueryTextChange(queryStr);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String queryStr) {
                doQueryTextChange(queryStr);
                return false;
            }
        });

        // Closing resets the query and hint, restores the normal menu and chat frame, and hides
        // the search bar. Returning false lets SearchView still do its own close handling.
        searchView.setOnCloseListener(() -> {
            searchView.setQueryHint(getString(R.string.btn_search));
            searchView.setQuery("", false);
            searchView.clearFocus();
            showMenu(MenuState.Normal);

            chatFrame.setVisibility(View.VISIBLE);
            frameSearchFunction.setVisibility(View.GONE);
            return false;
        });

        // Cancel performs the same reset as the close listener above, so keep the two in step.
        findViewById(R.id.search_cancel).setOnClickListener((view) -> {
            searchView.setQueryHint(getString(R.string.btn_search));
            searchView.setQuery("", false);
            searchView.clearFocus();
            showMenu(MenuState.Normal);

            chatFrame.setVisibility(View.VISIBLE);
            frameSearchFunction.setVisibility(View.GONE);
        });
    }

}
