package com.cymevia.securecomm.ui2.view;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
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
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.SearchMessage;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.adapter.SearchMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {

    private ChatMessageAdapter adapter;
    private ChatRoom chatRoom;
    private Contact contact;
    private SecureCommDBManager dbManager;
    private TextView textAddFav;
    private TextView textMute;
    private Handler mHandler;
    /**
     * -1 means there is no message to scroll to.
     */
    private long scrollToMsgId = -1;
    private LinearLayout panelAdd;
    private Button btnBlock;
    private View blankSpaceAdd;
    private ArrayList<SearchMessage> searchMessages = new ArrayList<>();
    private SearchMessageAdapter searchAdapter;
    private RecyclerView searchResult;
    private TextView searchNumber, searchTotal, searchYear, searchMonth;
    private ImageButton btnSearchUp, btnSearchDown, btnSearchByDate;
    private SearchView searchView;
    private CalendarView mCalendarView;
    private String queryStr = "";
    /**
     * -1 means no search result is selected.
     */
    private int mCurrentSearchPosition = -1;

    private ConstraintLayout chatWebViewLayout;
    private FrameLayout chatWebViewFrame;
    private WebView webViewLayout;
    private String websiteUrl = "";
    private ImageButton slideImgBtn;

    private ArrayList<ChatMessage> searchMessagesForCalendar;

    /*********************************************************
     * *
     * *
     * Chat room interaction + UI
     * *
     * *
     *********************************************************/

    /**
     * set contact data
     */
    private void setChatRoomData() {
        setHeader();

        adapter = new ChatMessageAdapter(this, contact, client, chatRoom.getId(), account);
        adapter.setListener(eventListener);
        adapter.setOnMediaClick(this);
        messageList.setAdapter(adapter);

        if (contact.getFavorite()) {
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        } else {
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }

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

        int type;
        // The no-disturb icon is shown only for contacts that are not blocked.
        if(!contact.getBlock()) {
            type = getNoDisturbIconType(contact);
            showNoDisturbIcon(type);
        }

        // restore edit text
        if(chatRoom!=null&&!chatRoom.getInputText().isEmpty()) {
            JsonObject Obj = new JsonParser().parse(chatRoom.getInputText()).getAsJsonObject();
            if(Obj.get("type").getAsInt()==1) {
                currentState = MenuState.RecordMenu;
                btnRecord.setVisibility(View.GONE);
                btnSend.setVisibility(View.GONE);
                if (btnSendBurn != null) btnSendBurn.setVisibility(View.GONE);
                imgClose.setVisibility(View.VISIBLE);
                if (reminderDownContainer != null) reminderDownContainer.setVisibility(View.GONE);
                // The keyboard is hidden after 200 ms, once the record menu has replaced the text
                // input.
                mHandler.postDelayed(() -> ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(imgClose.getWindowToken(), 0), 200);

            }else{
                // Whitespace-only drafts are not restored. A restored draft puts the caret at the
                // end.
                if(Obj.get("text").getAsString().trim().length()>0){
                    editMessage.setText(Obj.get("text").getAsString());
                    editMessage.setSelection(editMessage.getText().length());
                    btnRecord.setVisibility(View.GONE);
                    String zfT = "feature" + burnFeatureIndex + "Img";
                    // The feature button is looked up by the resource name
                    // "feature<burnFeatureIndex>Img". Its selected state decides whether the burn
                    // send button replaces the normal one.
                    ImageButton imgBtn = findViewById(getResources().getIdentifier(zfT, "id", getPackageName()));
                    if (!imgBtn.isSelected()) {
                        btnSend.setVisibility(View.VISIBLE);
                        if (btnSendBurn != null) btnSendBurn.setVisibility(View.GONE);
                    } else {
                        btnSend.setVisibility(View.GONE);
                        if (btnSendBurn != null) btnSendBurn.setVisibility(View.VISIBLE);
                    }
                    imgClose.setVisibility(View.GONE);
                    if (showTextSizeReminder && reminderDownContainer != null && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT)
                        reminderDownContainer.setVisibility(View.VISIBLE);

                }
            }
        }

        if (!contact.isFriend()) {
            if(isSecretBase){
                panelAdd.setVisibility(View.GONE);
            }else {
                panelAdd.setVisibility(View.VISIBLE);
            }
        }
        if (!contact.isFriend() && contact.getBlock()) {
            btnBlock.setVisibility(View.GONE);
            blankSpaceAdd.setVisibility(View.GONE);
        }
        createPinMessage(chatRoom.getId(), this, false);
        setBlockView();
        // Post cards are set up only for contacts that are neither blocked nor bot accounts. The
        // post hint is shown once and then recorded in preferences so it does not appear again.
        if(!contact.getBlock() && !contact.isBotAccount()) {
            mPostCardRecyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            mPostCardRecyclerView.setLayoutManager(layoutManager);
            mPostCardRecyclerView.setItemAnimator(mItemAnimator);
            if (!PreferenceUtil.getInstance().getHasHintPost() && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                FunctionViewUtil.getInstance().showPostHint(this);
                PreferenceUtil.getInstance().setHasHintPost(true);
            }
            getPostCardData();
        }
        else{
            if(mPostCardFrame != null)
                mPostCardFrame.setVisibility(View.GONE);
        }

        super.onSetReadToDeleteSelectButton(contact.getRead_to_delete_millisecond());

        updateChatWallpaper(true);
    }

    private void imageMapClick(int x, int y, JSONObject imageMapData) {
        if (imageMapData == null)
            return;

        String actionType = "";
        try {

            JSONObject baseSize = imageMapData.getJSONObject("baseSize");
            int width = baseSize.getInt("width");

            //trace the real x and y on screen
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            //Calculate the scaling from screen size and width.
            float scaling = (float) dm.widthPixels / (float) width;

            final int baseX = Math.round(x / scaling);
            final int baseY = Math.round(y / scaling);

            JSONArray actions = imageMapData.getJSONArray("actions");
            for (int i = 0; i < actions.length(); i++) {

                JSONObject action = actions.getJSONObject(i);
                JSONObject area = action.getJSONObject("area");
                int areaX = area.getInt("x");
                int areaY = area.getInt("y");
                int areaWidth = area.getInt("width");
                int areaHeight = area.getInt("height");
                // Only the first action whose area contains the tap runs, because the method
                // returns right after handling it. Overlapping areas are therefore resolved by
                // their order in the array.
                if (isInArea(baseX, baseY, areaX, areaY, areaWidth, areaHeight)) {

                    // Action types other than uri, postback and open_text_input are passed on with
                    // an empty value.
                    String value = "";
                    actionType = action.getString("type");
                    String label = action.getString("label");

                    if (actionType.equals("uri")) {
                        value = action.getString("uri");
                    } else if (actionType.equals("postback") || actionType.equals("open_text_input")) {
                        value = action.getString("data");
                    }

                    onReplyClick(actionType, value, label);

                    //從每個細部的項目可以抓出應該執行的動作，以及給的值
                    return;
                }
            }
        } catch (Exception e) {
            return;
        }

    }


    private void handleMemberBubbleColor() {
        // A negative bubble color counts as unset and is not stored in the shared map.
        if (contact != null && contact.getTextBubbleColor() >= 0) {
            GlobalData.getInstance(account).getMemberBubbleColorHashMap().put(contact.getAccountName(), contact.getTextBubbleColor());
        }
    }

    private void initChatWebSite() {
        websiteUrl = contact.getWebsite();
        slideImgBtn = findViewById(R.id.slideImgBtn);
        if (slideImgBtn != null) slideImgBtn.setOnTouchListener(onTouchListener);
        chatWebViewLayout = findViewById(R.id.chatWebViewLayout);
        if (chatWebViewLayout != null) {
            // The web view layout is raised above the chat views that share its parent.
            chatWebViewLayout.bringToFront();
            chatWebViewFrame = findViewById(R.id.chatWebViewFrame);
            webViewLayout = findViewById(R.id.webViewLayout);
            WebSettings webSettings = webViewLayout.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webViewLayout.setWebChromeClient(new WebChromeClient());
            // With a WebViewClient set, links open inside this WebView rather than in an external
            // browser.
            webViewLayout.setWebViewClient(new WebViewClient());
            webViewLayout.loadUrl(websiteUrl);
        }
    }

    private void refreshChatWebsite() {
        // chatWebViewFrame is assigned only when chatWebViewLayout was found, so this check also
        // guards the frame.
        if (slideImgBtn == null || chatWebViewLayout == null)
            return;
        websiteUrl = contact.getWebsite();
        boolean isShowWebsite = contact.isShowWebsite();
        int defaultHeight = contact.getWebsiteDefaultHeight();
        if (isShowWebsite && !websiteUrl.isEmpty()) {
            mHandler.postDelayed(() -> {
                chatWebViewLayout.setVisibility(View.VISIBLE);
                // A stored default height of 0 produces a 1 px frame instead of a zero-height one.
                // The change is posted after 100 ms, so mHandler must already exist.
                chatWebViewFrame.getLayoutParams().height = defaultHeight == 0 ? 1 : defaultHeight;
                chatWebViewFrame.requestLayout();
            }, 100);
        } else {
            chatWebViewLayout.setVisibility(View.GONE);
        }
    }

    private void initSearchFunction() {
        // Search views are looked up only for rooms that are neither bot nor broadcast. In those
        // other rooms every search field stays null.
        if (!isBotChatRoom && !isBroadcastRoom) {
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
            if (mCalendarView != null) {
                mCalendarView.setOnCalendarSelectListener(this);
                mCalendarView.setOnMonthChangeListener(this);
            }


            if (btnSearchUp != null) btnSearchUp.setOnClickListener(this);
            if (btnSearchDown != null) btnSearchDown.setOnClickListener(this);
            if (btnSearchByDate != null) btnSearchByDate.setOnClickListener(this);


            EditText editText = searchView.findViewById(R.id.search_src_text);
            editText.setTextColor(Tools.getAttrColor(this, R.attr.color_text_edit));
            editText.setHintTextColor(Tools.getAttrColor(this, R.attr.color_text_hint));
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Gaining focus resets the result navigation and hides the calendar, so a new text
            // search always starts from the result list.
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {

                    searchResultFrame.setVisibility(View.VISIBLE);
                    searchView.setIconified(false);
                    searchNumber.setVisibility(View.GONE);
                    searchTotal.setVisibility(View.GONE);
                    btnSearchUp.setVisibility(View.GONE);
                    btnSearchDown.setVisibility(View.GONE);
                    mCalendarView.setVisibility(View.GONE);
                    btnSearchByDate.setImageResource(R.drawable.ic_base_calander);

                    searchYear.setVisibility(View.GONE);
                    searchMonth.setVisibility(View.GONE);
                } else {
                    searchResultFrame.setVisibility(View.GONE);
                }
            });


            ImageView searchButton = searchView.findViewById(R.id.search_button);
            searchButton.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));
            ImageView cancelButton = searchView.findViewById(R.id.search_close_btn);
            cancelButton.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));


            if (searchResult != null) {
                searchResult.setLayoutManager(new LinearLayoutManager(this));
                searchAdapter = new SearchMessageAdapter(this, "", searchMessages, account, this);
                searchResult.setAdapter(searchAdapter);
            }

            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        doQueryTextChange(query);
                        // Returning false leaves the SearchView's default submit handling in
                        // place. Submit and text change both go through the same query path.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        doQueryTextChange(newText);
                        return false;
                    }
                });

                // Returning false lets the SearchView still clear its text and iconify itself
                // after this reset. The cancel button below repeats the same reset.
                searchView.setOnCloseListener(() -> {

                    searchView.setQueryHint(getString(R.string.btn_search));
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    showMenu(MenuState.Normal);
                    chatFrame.setVisibility(View.VISIBLE);
                    frameSearchFunction.setVisibility(View.GONE);
                    setQuickChatUI(false);
                    return false;
                });
            }
            TextView searchCancel = (TextView) findViewById(R.id.search_cancel);
            if (searchCancel != null) {
                searchCancel.setOnClickListener(v -> {
                    searchView.setQueryHint(getString(R.string.btn_search));
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    showMenu(MenuState.Normal);
                    chatFrame.setVisibility(View.VISIBLE);
                    frameSearchFunction.setVisibility(View.GONE);
                    setQuickChatUI(false);
                });
            }
        }
    }

    private void refreshSearchCalendar() {
        searchMessagesForCalendar = dbManager.getMessageByChatRoomIdForCalendar(chatRoom.getId());
        if (searchMessagesForCalendar.size() == 0) {
            // With no messages, the selectable range shrinks to today alone. Today also has no
            // scheme, so the interceptor blocks every day.
            mCalendarView.setRange(mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay(), mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay());
            mCalendarView.setOnCalendarInterceptListener(this);
            searchYear.setText(String.valueOf(mCalendarView.getCurYear()));
            searchMonth.setText(Tools.getMonthForInt(mCalendarView.getCurMonth() - 1, Locale.ENGLISH));
        } else {
            Map<String, Calendar> map = new HashMap<>();

            // Several messages can fall on the same day and share a key here, so the later message
            // in list order overwrites the earlier one. The dot for that day then opens that later
            // message.
            for (ChatMessage message : searchMessagesForCalendar) {
                String[] date = message.getDate().split("-");
                Calendar calendar = getSchemeCalendar(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]), 0xFF40DB25, String.valueOf(message.getId()));
                map.put(calendar.toString(), calendar);
            }
            // The range runs from the first element's date to the last element's date, so the
            // query must return messages in ascending date order. Each date must split into
            // numeric year-month-day parts, or parseInt throws.
            String[] firstDate = searchMessagesForCalendar.get(0).getDate().split("-");
            String[] secondDate = searchMessagesForCalendar.get(searchMessagesForCalendar.size() - 1).getDate().split("-");

            mCalendarView.setRange(Integer.parseInt(firstDate[0]), Integer.parseInt(firstDate[1]), Integer.parseInt(firstDate[2]), Integer.parseInt(secondDate[0]), Integer.parseInt(secondDate[1]), Integer.parseInt(secondDate[2]));
            mCalendarView.setSchemeDate(map);
            // The intercept listener is detached while the view scrolls and clears its selection,
            // and attached again afterwards. This way those calls run without the per-day scheme
            // check.
            mCalendarView.setOnCalendarInterceptListener(null);
            mCalendarView.scrollToCalendar(Integer.parseInt(secondDate[0]), Integer.parseInt(secondDate[1]), Integer.parseInt(secondDate[2]));
            mCalendarView.clearSingleSelect();
            searchYear.setText(secondDate[0]);
            // The month from the date is one-based, but getMonthForInt takes a zero-based index. A
            // month field of 7 therefore becomes index 6.
            searchMonth.setText(Tools.getMonthForInt(Integer.parseInt(secondDate[1]) - 1, Locale.ENGLISH));
            mCalendarView.setOnCalendarInterceptListener(this);
        }

    }

    private Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        // The scheme text carries the message id, which onCalendarSelect parses back into a long.
        calendar.setScheme(text);
        return calendar;
    }

    private void doQueryTextChange(String query) {
        // An empty query only hides the list and resets queryStr. The previous searchMessages and
        // adapter data are kept.
        if (TextUtils.isEmpty(query)) {
            searchResult.setVisibility(View.GONE);
            queryStr = "";
        } else {
            searchResult.setVisibility(View.VISIBLE);
            queryStr = query;
            searchMessages = dbManager.getSearchMessageByChatRoomId(query, chatRoom.getId());
            searchAdapter.setDataAndRefresh(query, searchMessages);
        }
    }

    private void highlightSearchResultMessage(int currentPosition) {
        mCurrentSearchPosition = currentPosition;
        searchNumber.setText(String.valueOf(currentPosition + 1));
        // The total is the number of child views currently in the result list, and the displayed
        // number is one-based, so position 0 shows as 1.
        searchTotal.setText("/" + searchResult.getChildCount());
        scrollToMsgId = searchAdapter.getItemId(currentPosition);

        // Up is dimmed at the last position and down at position 0, marking the ends of the result
        // list.
        if (mCurrentSearchPosition == searchResult.getChildCount() - 1) {
            btnSearchUp.setAlpha(0.3f);
        } else {
            btnSearchUp.setAlpha(1f);
        }
        if (mCurrentSearchPosition == 0) {
            btnSearchDown.setAlpha(0.3f);
        } else {
            btnSearchDown.setAlpha(1f);
        }

        scrollToSearchMessage(scrollToMsgId);
    }

    private void showSearchLayout() {
        // Clearing the target id means a stale hit from an earlier search is not scrolled to.
        scrollToMsgId = -1;
        showMenu(MenuState.SearchMenu);
        chatFrame.setVisibility(View.GONE);
        frameSearchFunction.setVisibility(View.VISIBLE);
        searchView.setIconified(false);
    }

    @Override
    public boolean onCalendarIntercept(Calendar calendar) {
        // Days without a scheme have no message, so they cannot be selected.
        if (!calendar.hasScheme()) return true;
        return false;
    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        if (isClick && !StringUtil.isBlank(calendar.getScheme())) {
            // The scheme text is the message id in decimal form, as set in refreshSearchCalendar.
            scrollToSearchMessage(Long.parseLong(calendar.getScheme()));
        }
    }

    @Override
    public void onMonthChange(int year, int month) {
        searchYear.setText(String.valueOf(year));
        searchMonth.setText(Tools.getMonthForInt(month - 1, Locale.ENGLISH));
    }
}
