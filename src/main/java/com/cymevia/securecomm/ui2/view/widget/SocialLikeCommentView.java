/*
 * A panel for one post that lists either its likes or its comments under two tabs, with a comment
 * input that offers an @-mention picker and a contact dialog for users tapped in the like list.
 * init must run first: it inflates the layout, wires the views and adapters, and starts loading
 * the mention contacts in the background. refreshSocialCommentUI and refreshSocialLikeUI store the
 * post being shown and fetch the first page on Tools.globalQueue. Each server response is appended
 * to a shared list, then a load-more listener is installed that asks for the next page from the
 * last item's reply id or server time. Sending a comment updates the screen and the cached reply
 * counts in GlobalData before the request goes out, and a failed request takes the count back.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.api.account.data.CreateReplyData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostReplyBean;
import com.cymevia.securecomm.db.data.SocialLikeDataBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.adapter.AtListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.LikeListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.PostCommentAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructors only call the FrameLayout constructors and build no child views, so the host
 * must call init once before any other public method; until then every view field is null.
 */
public class SocialLikeCommentView extends FrameLayout {

    /**
     * Used as the log tag when a reply request fails.
     */
    private static String TAG = SocialLikeCommentView.class.getSimpleName();

    /**
     * Set by casting the context given to init, so that context must be an AppCompatActivity; the
     * favorite and add-friend paths also cast it to BaseActivity for progress dialogs and error
     * handling.
     */
    private AppCompatActivity activity;
    private OnCallbackListener callbackListener;

    private ImageButton socialLikeCommentClose;
    private EditText socialLikeCommentEdt;
    private ImageButton socialLikeCommentSendBtn;

    /**
     * True while the text after the last "@" is being typed as a mention; while it is true, each
     * edit filters the mention list with that text.
     */
    private boolean isInAtSearchMode;
    private ViewGroup atFunctionFrame;
    private AtListAdapter atListAdapter;
    private RecyclerView atListRecycleView;

    /**
     * The post now shown, replaced by each refresh call; response listeners compare its note id
     * with the id they asked for and drop any page that belongs to an earlier post.
     */
    private PostBean postBean;

    private PostCommentAdapter postCommentAdapter;
    /**
     * Holds the server reply pages loaded so far; the last element's reply id is the cursor for
     * the next page.
     */
    private List<PostReplyBean> postCommentList = new ArrayList<>();
    private RecyclerView socialCommentRecyclerView;

    private RecyclerView socialLikeRecyclerView;
    private LikeListAdapter likeListAdapter;
    /**
     * Holds the like pages loaded so far; the last element's server time is the cursor for the
     * next page.
     */
    private ArrayList<SocialLikeDataBean> socialLikeDataBeans = new ArrayList<>();

    private FrameLayout socialLikeCommentLikeLayout;
    private FrameLayout socialLikeCommentCommentLayout;
    private LinearLayout socialLikeCommentInputLayout;
    private TextView socialLikeCommentLikeTxt;
    private TextView socialLikeCommentCommentTxt;

    private Context context;
    private String account;
    /**
     * Chooses which cached post list in GlobalData gets its reply count changed: the single-user
     * list when true, the general feed list when false.
     */
    private boolean isSpecificUser;
    /**
     * These flags gate the load-more listeners; the shown code sets them to true and never changes
     * them.
     */
    private boolean isNeedCommentLoadMore = true;
    private boolean isNeedLikeLoadMore = true;

    /**
     * Paging cursors taken from the last loaded item; the first page of either list is requested
     * with -1 instead.
     */
    private long queryReplyId = 0;
    private long queryServerTime = 0;

    /**
     * Contacts picked from the mention list for the current draft, with no duplicates added; it is
     * emptied when a comment is added to the screen.
     */
    private final ArrayList<Contact> mentionList = new ArrayList<>();

    public SocialLikeCommentView(Context context) {
        super(context);
    }

    public SocialLikeCommentView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SocialLikeCommentView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public void init(Context context, OnCallbackListener callbackListener, boolean isSpecificUser) {
        // Inflating with this view as the root attaches the layout's children, so every
        // findViewById below depends on this call coming first.
        inflate(context, R.layout.social_like_comment_layout, this);
        activity = (AppCompatActivity) context;
        this.context = context;
        this.callbackListener = callbackListener;
        this.isSpecificUser = isSpecificUser;

        atFunctionFrame = findViewById(R.id.atFunctionFrame);
        atListRecycleView = findViewById(R.id.atListRecyclerView);

        // prepareAtFunction runs on RxJava's single scheduler after a 5 ms timer, so the contact
        // database read stays off the main thread. Until it finishes, atListAdapter is null and
        // the text watcher cannot show the mention list.
        Observable.timer(5, TimeUnit.MILLISECONDS).observeOn(
                Schedulers.single()).subscribe(l -> {
            prepareAtFunction();
        });

        socialLikeCommentClose = findViewById(R.id.socialLikeCommentClose);
        // The keyboard is hidden before the host is told to close, because the input's window
        // token is still valid at that point.
        socialLikeCommentClose.setOnClickListener(view -> {
            hideKeyboard();
            callbackListener.OnCloseClick();
        });
        socialLikeCommentSendBtn = findViewById(R.id.socialLikeCommentSendBtn);
        socialLikeCommentSendBtn.setOnClickListener(view -> {
            // Sends whatever is in the input; createReply ignores blank text.
            sendSocialComment(socialLikeCommentEdt.getText().toString());
        });
        socialLikeCommentEdt = findViewById(R.id.socialLikeCommentEdt);
        socialLikeCommentEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Mention mode starts when the whole text is "@" or ends with " @". Example:
                // typing "hi @" turns it on; "hi @jo" matches no branch, so the mode stays on. "hi
                // @jo " turns it off because of the trailing space, and so do empty text and a
                // text ending in "@@".
                if (charSequence.toString().equals("@") || charSequence.toString().endsWith(" @")) {
                    isInAtSearchMode = true;
                } else if (charSequence.toString().equals("")) {
                    isInAtSearchMode = false;
                } else if (charSequence.toString().endsWith(" ")) {
                    isInAtSearchMode = false;
                } else if (charSequence.toString().endsWith("@@")) {
                    isInAtSearchMode = false;
                }

                if (isInAtSearchMode) {
                    // The search keyword is everything after the last "@"; for "hi @jo" the index
                    // is 3 and the keyword is "jo".
                    int indexOfAt = charSequence.toString().lastIndexOf("@");
                    String searchKeyword = charSequence.toString().substring(indexOfAt + 1);

                    // The frame is shown and filtered only once prepareAtFunction has built the
                    // adapter; the adapter's onDataSetChanged then sizes or hides the frame from
                    // the result count.
                    if (atListAdapter != null) {
                        atFunctionFrame.setVisibility(View.VISIBLE);
                        atListAdapter.getFilter().filter(searchKeyword);
                    }
                } else {
                    atFunctionFrame.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        account = PreferenceUtil.getInstance().getMainAccount();

        LinearLayoutManager socialCommentManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        socialCommentRecyclerView = findViewById(R.id.socialCommentRecyclerView);
        // Both lists start with empty adapters and are filled only by the detail requests that the
        // refresh methods start.
        postCommentAdapter = new PostCommentAdapter(new ArrayList<>(), socialCommentRecyclerView, true, account);
        socialCommentRecyclerView.setLayoutManager(socialCommentManager);
        socialCommentRecyclerView.setAdapter(postCommentAdapter);

        LinearLayoutManager socialLikeManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        socialLikeRecyclerView = findViewById(R.id.socialLikeRecyclerView);
        likeListAdapter = new LikeListAdapter(context, new ArrayList<>(), account);
        likeListAdapter.setOnItemClickListener(new LikeListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, SocialLikeDataBean socialLikeDataBean, int position) {
                handleUserClick(socialLikeDataBean);
            }
        });

        socialLikeRecyclerView.setLayoutManager(socialLikeManager);
        socialLikeRecyclerView.setAdapter(likeListAdapter);

        socialLikeCommentLikeLayout = findViewById(R.id.socialLikeCommentLikeLayout);
        socialLikeCommentCommentLayout = findViewById(R.id.socialLikeCommentCommentLayout);
        socialLikeCommentLikeTxt = findViewById(R.id.socialLikeCommentLikeTxt);
        socialLikeCommentCommentTxt = findViewById(R.id.socialLikeCommentCommentTxt);
        socialLikeCommentInputLayout = findViewById(R.id.socialLikeCommentInputLayout);

        if (socialLikeCommentLikeLayout != null) {
            // Tapping a tab restyles the tabs and reloads that tab's list from the first page for
            // the current post.
            socialLikeCommentLikeLayout.setOnClickListener(view -> {
                selectLike();
                refreshSocialLikeUI(postBean);
            });
        }

        if (socialLikeCommentCommentLayout != null) {
            socialLikeCommentCommentLayout.setOnClickListener(view -> {
                selectComment();
                refreshSocialCommentUI(postBean);
            });
        }
    }

    private void handleUserClick(SocialLikeDataBean socialLikeDataBean) {
        // A like entry carries only a name and a user id, so a local Contact is found or created
        // before the contact dialog can open.
        handleContactClick(getOrCreateContact(socialLikeDataBean.getUserName(), socialLikeDataBean.getUserId()));
    }

    private void sendSocialComment(String commentTxt) {
        createReply(commentTxt);
    }

    private void createReply(String content) {
        // Null, empty or whitespace-only input sends nothing and leaves the screen unchanged.
        if (content == null || content.trim().isEmpty()) {
            return;
        }

        // The same empty list is passed for both attachment arguments of the request.
        ArrayList<File> attachments = new ArrayList<>();
        // The note id is captured now, so the failure handler lowers the count on the post the
        // reply was sent to, even if postBean changes before the server answers.
        final long replyNoteId = postBean.getNoteId();

        // The text is wrapped as {"msg": content} and then Base64-encoded into the request
        // payload.
        String replyInfo = createReplyInfo(content);
        String replyPayload = createPublicPostPayload(replyInfo);

        FileManager.OnResponseListener responseListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                CreateReplyData createReplyData = (CreateReplyData) data;
                Log.i("createReply: ", createReplyData.toString());
                // A status of 1 counts as success: it logs marketing mission 5 for the account and
                // reloads the comments from the first page, so the server's list replaces the
                // locally inserted reply.
                if (createReplyData.getStatus() == 1) {
                    Tools.setMarketingMissionLog(5, account);
                    refreshSocialCommentUI(postBean);
                }
            }

            @Override
            public void onRequestFail(String errorMessage) {
                Log.i(TAG, "createReply onRequestFail: " + errorMessage);
                // The decrement runs on the same background queue as the increment in createReply,
                // so the two changes reach the cached list in the order they were queued.
                Tools.globalQueue.postRunnable(() -> {
                    ArrayList<PostBean> cachedList = isSpecificUser ? GlobalData.getInstance(account).getSocialUserPostBeanList() : GlobalData.getInstance(account).getSocialPostBeanList();
                    for (PostBean postBean1 : cachedList) {
                        if (postBean1.getNoteId() == replyNoteId) {
                            postBean1.setReplyCount(postBean1.getReplyCount() - 1);
                        }
                    }
                    if (isSpecificUser) {
                        GlobalData.getInstance(account).setSocialUserPostBeanList(cachedList);
                    } else {
                        GlobalData.getInstance(account).setSocialPostBeanList(cachedList);
                    }
                });
                // The reload runs on the UI thread with whatever post is current at that moment,
                // not necessarily the one the reply was for.
                AndroidUtilities.runOnUIThread(() -> refreshSocialCommentUI(postBean));
            }
        };

        // The order is: notify the host, update the screen, bump the cached counts, then send the
        // request. The new reply is shown before the server answers. A failed request reverts the
        // cached counts and reloads the comment list, which removes the local reply.
        callbackListener.OnCreateReply(postBean.getNoteId());
        // The local row is built from the same payload string that is sent to the server.
        addCommentRelatedUI(replyPayload);

        // Each cached post whose note id matches gets its reply count raised by one, and the list
        // is written back to GlobalData. Both branches do the same thing and differ only in which
        // list they use.
        Tools.globalQueue.postRunnable(() -> {
            if (isSpecificUser) {
                ArrayList<PostBean> socialUserPostBeanListBackup = GlobalData.getInstance(account).getSocialUserPostBeanList();
                for (PostBean postBean1 : socialUserPostBeanListBackup) {
                    if (postBean1.getNoteId() == postBean.getNoteId()) {
                        postBean1.setReplyCount(postBean1.getReplyCount() + 1);
                    }
                }
                GlobalData.getInstance(account).setSocialUserPostBeanList(socialUserPostBeanListBackup);
            } else {
                ArrayList<PostBean> socialPostBeanListBackup = GlobalData.getInstance(account).getSocialPostBeanList();
                for (PostBean postBean1 : socialPostBeanListBackup) {
                    if (postBean1.getNoteId() == postBean.getNoteId()) {
                        postBean1.setReplyCount(postBean1.getReplyCount() + 1);
                    }
                }
                GlobalData.getInstance(account).setSocialPostBeanList(socialPostBeanListBackup);
            }
        });

        if (mentionList.size() > 0) {
            mentionList.get(0).getAccountName();
        }

        // The request carries the account, the note id, the account's token and the encoded
        // payload.
        FileManager.getInstance().createReply(responseListener, account, postBean.getNoteId(), PreferenceUtil.getInstance().getToken(account), replyPayload, attachments, attachments);
    }

    /**
     * The reply JSON is turned into bytes with the platform default charset and Base64-encoded
     * with NO_WRAP, so the result has no line breaks. It goes into a two-key JSON object. If an
     * exception occurs, the object returned holds only the keys put before it.
     */
    private String createPublicPostPayload(String replyInfoStr) {
        JSONObject postBodyInfo = new JSONObject();
        try {
            String postContent = replyInfoStr;
            postContent = Base64.encodeToString(postContent.getBytes(), Base64.NO_WRAP);

            postBodyInfo.put("hash_content", postContent);
            postBodyInfo.put("hash_content_key", "");
        } catch (Exception e) {
            /*Empty Logic*/
        }

        return postBodyInfo.toString();
    }

    /**
     * Example: content hi gives {"msg":"hi"}; JSONObject escapes any quotes or backslashes in the
     * text.
     */
    private String createReplyInfo(String content) {
        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("msg", content);
        } catch (Exception e) {
            /*Empty Logic*/
        }

        return jsonResult.toString();
    }

    /**
     * Shows the comment list and hides the like list, stores the post, updates both tab counters,
     * and then clears the collected replies and fetches the first page on the background queue.
     */
    public void refreshSocialCommentUI(PostBean postBean) {
        socialLikeRecyclerView.setVisibility(View.GONE);
        socialCommentRecyclerView.setVisibility(View.VISIBLE);

        this.postBean = postBean;
        handleLikeCommentLayout(postBean);

        Tools.globalQueue.postRunnable(() -> {
            postCommentList.clear();
            getReplyDetail(postBean.getNoteId(), -1);
        });
    }

    /**
     * Unlike the comment path, the like list is cleared and the empty data is pushed to the
     * adapter on the caller's thread before the first page is fetched.
     */
    public void refreshSocialLikeUI(PostBean postBean) {
        socialLikeRecyclerView.setVisibility(View.VISIBLE);
        socialCommentRecyclerView.setVisibility(View.GONE);

        socialLikeDataBeans.clear();
        likeListAdapter.setData(socialLikeDataBeans);

        this.postBean = postBean;
        handleLikeCommentLayout(postBean);

        Tools.globalQueue.postRunnable(() -> {
            getLikeDetail(postBean.getNoteId(), -1);
        });
    }

    private void handleLikeCommentLayout(PostBean postBean) {
        // The singular label is used for counts of 0 and 1 and the plural above 1; a like count of
        // 2 shows the plural label followed by " 2", and 0 shows the singular label followed by "
        // 0".
        String likeStr = context.getString(postBean.getLikeCount() > 1 ? R.string.item_likes : R.string.item_like) + " " + postBean.getLikeCount();
        socialLikeCommentLikeTxt.setText(likeStr);
        String commentStr = context.getString(postBean.getReplyCount() > 1 ? R.string.item_comments : R.string.item_comment) + " " + postBean.getReplyCount();
        socialLikeCommentCommentTxt.setText(commentStr);
    }

    /**
     * Clears the input and the mention list, then shows the reply count one higher than postBean's
     * own count, which is not changed. The local reply, with reply id 0 and the current synced
     * time, is put in front of a copy of postCommentList, so the shared list keeps only server
     * replies and the next page cursor is not affected.
     */
    private void addCommentRelatedUI(String replyInfo) {
        socialLikeCommentEdt.setText("");
        mentionList.clear();

        // Example: a post with 1 reply shows the plural label with 2.
        int replyCount = postBean.getReplyCount() + 1;
        String commentStr = context.getString(replyCount > 1 ? R.string.item_comments : R.string.item_comment) + " " + replyCount;
        socialLikeCommentCommentTxt.setText(commentStr);

        List<PostReplyBean> postCommentListBackup = new ArrayList<>();
        postCommentListBackup.add(new PostReplyBean(account, 0, 0, account, replyInfo, "", SyncTimeUtil.getTime(), 0, 0, 0, postBean.getRoomId()));
        postCommentListBackup.addAll(postCommentList);
        AndroidUtilities.runOnUIThread(() -> postCommentAdapter.setData(postCommentListBackup));
    }

    /**
     * Selects the comment tab, shows the input row, asks for the soft keyboard and puts focus on
     * the input.
     */
    public void selectComment() {
        socialLikeCommentCommentTxt.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        socialLikeCommentCommentLayout.setBackgroundResource(R.drawable.chat_tab_selected_bg);
        socialLikeCommentLikeTxt.setTextColor(ContextCompat.getColor(context, R.color.color_8D92A6));
        socialLikeCommentLikeLayout.setBackgroundResource(R.color.transparent);

        socialLikeCommentInputLayout.setVisibility(View.VISIBLE);

        showKeyboard();
        socialLikeCommentEdt.requestFocus();
    }

    private void showKeyboard(){
        if (activity != null) {
            InputMethodManager inputMethodManger = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput with SHOW_FORCED switches the keyboard's state rather than only
            // opening it.
            inputMethodManger.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm!=null ){
            imm.hideSoftInputFromWindow(socialLikeCommentEdt.getWindowToken(), 0);
        }
    }

    /**
     * Selects the like tab and hides the input row; the keyboard is left as it is.
     */
    public void selectLike() {
        socialLikeCommentLikeTxt.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        socialLikeCommentLikeLayout.setBackgroundResource(R.drawable.chat_tab_selected_bg);
        socialLikeCommentCommentLayout.setBackgroundResource(R.color.transparent);
        socialLikeCommentCommentTxt.setTextColor(ContextCompat.getColor(context, R.color.color_8D92A6));

        socialLikeCommentInputLayout.setVisibility(View.GONE);
    }

    /**
     * When the comment adapter asks for more, this waits 500 ms on a Handler bound to the calling
     * thread's Looper, then requests the page after the last loaded reply id. It does nothing
     * while the list is empty, and any exception is only printed.
     */
    private PostCommentAdapter.OnLoadMoreListener onCommentLoadMoreListener = () -> {
        if (isNeedCommentLoadMore) {
            new Handler().postDelayed(() -> {
                try {
                    if (postCommentList.size() == 0) {
                        return;
                    }

                    queryReplyId = postCommentList.get(postCommentList.size() - 1).getReplyId();
                    getReplyDetail(postBean.getNoteId(), queryReplyId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 500);
        }
    };

    /**
     * Rebuilds postCommentList from a "replies" array in a result object. A parse error stops the
     * loop and keeps the replies added before it.
     */
    private void loadReplyList(JSONObject replyResultJson, PostBean postBean) {
        postCommentList.clear();
        long noteId = postBean.getNoteId();
        if (replyResultJson.has("replies")) {
            try {
                JSONArray replyList = replyResultJson.getJSONArray("replies");
                for (int index = 0; index < replyList.length(); index++) {
                    JSONObject reply = replyList.getJSONObject(index);
                    PostReplyBean postReplyBean = new PostReplyBean(account, reply, noteId, postBean.getRoomId());
                    postCommentList.add(postReplyBean);
                }
            } catch (Exception e) {
                /*Empty Logic*/
            }
        }

    }

    /**
     * Same paging pattern as the comment list, with the last like's server time as the cursor.
     */
    private LikeListAdapter.OnLoadMoreListener onLikeLoadMoreListener = () -> {
        if (isNeedLikeLoadMore) {
            new Handler().postDelayed(() -> {
                try {
                    if (socialLikeDataBeans.size() == 0) {
                        return;
                    }

                    queryServerTime = socialLikeDataBeans.get(socialLikeDataBeans.size() - 1).getServerTime();
                    getLikeDetail(postBean.getNoteId(), queryServerTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 500);
        }
    };

    /**
     * Looks the user up by account name in the account's database. If the user is not found, it
     * adds a contact that uses the name as both account and display name, and asks the MQTT client
     * manager to fetch the full profile from the API.
     */
    private Contact getOrCreateContact(String userName, long userId) {
        Contact contactData = SecureCommDBManager.getInstance(account).getContactByAccountName(userName);
        if (contactData == null) {
            contactData = SecureCommDBManager.getInstance(account).addContact(userName, userName, "", userId, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(userName);
        }
        return contactData;
    }

    /**
     * A note id of 0 stops here with no request. A replyId of -1 asks for the first page; any
     * other value is the last loaded reply id. Failures are ignored, so no page is added and the
     * adapter is not marked loaded.
     */
    private void getReplyDetail(long noteId, long replyId) {
        if (noteId == 0) {
            return;
        }

        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                // Drops the page if another post was shown while the request was in flight.
                if (postBean.getNoteId() != noteId) {
                    return;
                }

                try {
                    JSONObject result = (JSONObject) data;
                    if (result.has("replies")) {
                        try {
                            JSONArray replyList = result.getJSONArray("replies");
                            for (int index = 0; index < replyList.length(); index++) {
                                JSONObject reply = replyList.getJSONObject(index);
                                PostReplyBean postReplyBean = new PostReplyBean(account, reply, noteId, postBean.getRoomId());
                                postCommentList.add(postReplyBean);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The adapter gets the shared list again after every page, and paging is
                    // re-armed each time so it can call onCommentLoadMoreListener for the next
                    // page.
                    postCommentAdapter.setData(postCommentList);
                    postCommentAdapter.setLoaded();
                    postCommentAdapter.setLoadMore(socialCommentRecyclerView);
                    postCommentAdapter.setOnLoadMoreListener(onCommentLoadMoreListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(Exception responseException) {
            }
        };

        AccountManager.getInstance().getReplyDetail(responseListener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), noteId, replyId);
    }

    /**
     * Same flow as getReplyDetail for likes. The response is turned back into a string, parsed
     * with Gson, and each element of "likes" is mapped by ConstantUtil.handleSocialLikeData.
     */
    private void getLikeDetail(long noteId, long serverTime) {
        if (noteId == 0) {
            return;
        }

        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                if (postBean.getNoteId() != noteId) {
                    return;
                }

                JsonElement jsonElement = new JsonParser().parse(data.toString());
                JsonObject result = jsonElement.getAsJsonObject();

                if (result.has("likes")) {
                    try {
                        JsonArray likeList = result.getAsJsonArray("likes");
                        for (int index = 0; index < likeList.size(); index++) {
                            SocialLikeDataBean socialLikeDataBean = ConstantUtil.handleSocialLikeData(likeList.get(index).getAsJsonObject());
                            socialLikeDataBeans.add(socialLikeDataBean);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                likeListAdapter.setData(socialLikeDataBeans);
                likeListAdapter.setLoaded();
                likeListAdapter.setLoadMore(socialLikeRecyclerView);
                likeListAdapter.setOnLoadMoreListener(onLikeLoadMoreListener);
            }

            @Override
            public void onRequestFail(Exception responseException) {
            }
        };

        AccountManager.getInstance().getLikeDetail(responseListener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), noteId, serverTime);
    }

    /**
     * The user's own account opens nothing. A friend gets the full contact dialog, and anyone else
     * gets the add-friend dialog. Every navigation action is handed to callbackListener.
     */
    private void handleContactClick(Contact clickContactData) {
        //no dialog for the user's own account
        if (clickContactData.getAccountName().equals(account)) {
            return;
        }

        //for friend data show friend information
        if (clickContactData != null && clickContactData.isFriend()) {
            // The contact's tags are loaded so the friend dialog can show them.
            ArrayList allTagData = SecureCommDBManager.getInstance(account).getTagList(clickContactData);
            FunctionViewUtil.getInstance().showContactFunctionDialog(context, clickContactData, allTagData,
                    v -> callbackListener.OnGoContactThumbDetailView(clickContactData),
                    v -> callbackListener.OnGotoTagActivity(clickContactData),
                    v -> callbackListener.OnShareContact(clickContactData),
                    v -> AccountManager.getInstance().setContactFavorite(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), clickContactData, account).
                            subscribeOn(Schedulers.io()).
                            observeOn(AndroidSchedulers.mainThread()).
                            doFinally(() -> {
                                ((BaseActivity) activity).hideProgressDialog();
                            }).
                            doOnSubscribe(disposable -> {
                                ((BaseActivity) activity).showProgressDialog();
                            }).subscribe(jsonObject -> {
                        // A status of 1 flips the favorite flag, saves it to the database and
                        // GlobalData, and swaps the icon when the tapped view is an ImageView. Any
                        // other status goes to handleErrorLog. The progress dialog opens on
                        // subscribe and closes in doFinally on both outcomes.
                        int status = jsonObject.optInt("status", 0);
                        if (status == 1) {
                            clickContactData.setFavorite(!clickContactData.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(clickContactData);
                            GlobalData.getInstance(account).addContact(clickContactData);
                            if (v instanceof ImageView) {
                                ((ImageView) v).setImageResource(clickContactData.getFavorite() ?
                                        R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        } else {
                            ((BaseActivity) activity).handleErrorLog(status);
                        }
                    }, throwable -> {
                        ((BaseActivity) activity).handleErrorLog(throwable);
                    }),
                    v -> callbackListener.OnGoSettingActivity(clickContactData),
                    v -> {
                        // Opening a chat needs the contact's key, except for bot accounts; the
                        // room is then found or created.
                        if (!clickContactData.haveKey() && !clickContactData.isBotAccount()) {
                            callbackListener.OnShowNoKeyDialog();
                            return;
                        }

                        callbackListener.OnGoChatRoom(clickContactData, getOrCreateChatroom(clickContactData));
                    }, v -> {
                        // The voice call (isVideo false) and the video call below both need the
                        // contact's key, with no exception for bots.
                        if (clickContactData.haveKey()) {
                            callbackListener.OnGoFreeCallActivity(clickContactData, false);
                        } else {
                            callbackListener.OnShowNoKeyDialog();
                        }
                    }, v -> {
                        if (clickContactData.haveKey()) {
                            callbackListener.OnGoFreeCallActivity(clickContactData, true);
                        } else {
                            callbackListener.OnShowNoKeyDialog();
                        }
                    },
                    v -> {
                        callbackListener.onGoSocialUserMoments(clickContactData);
                    }, clickContactData.getAccountName().equals(account), account);
        }
        //for user not friend show add friend dialog
        else {
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(context, clickContactData,
                    v -> {
                        // The last argument is 0 when the account name starts with "@" and 1
                        // otherwise. The JSON reply is mapped to ContactData with Gson on the main
                        // thread.
                        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), clickContactData.getAccountName(), clickContactData.getAccountName().startsWith("@") ? 0 : 1).
                                subscribeOn(Schedulers.io()).
                                observeOn(AndroidSchedulers.mainThread()).
                                map(jsonObject -> (ContactData) DataManager.fromJson(new GsonBuilder().create(), jsonObject.toString(), ContactData.class)).
                                subscribe(
                                        contactData -> {
                                            if (contactData.getStatus() == 1) {
                                                // A contact id of -1 adds a new friend row. Any
                                                // other id updates the friend and new-friend flags
                                                // in memory and in the database, saves a
                                                // notification message and refreshes GlobalData.
                                                if (clickContactData.getId() == -1) {
                                                    SecureCommDBManager.getInstance(account).addContact(clickContactData.getAccountName(), clickContactData.getDisplayName(), "", clickContactData.getUserId(), false, true);
                                                } else {
                                                    clickContactData.setFriend(true);
                                                    clickContactData.setNewFriend(true);
                                                    SecureCommDBManager.getInstance(account).updateFriend(clickContactData.getAccountName(), true);
                                                    SecureCommDBManager.getInstance(account).updateNewFriend(clickContactData.getAccountName(), true);
                                                    SecureCommDBManager.getInstance(account).saveNotificationMessage(clickContactData.getAccountName(), 0, -1, 0, 4, SyncTimeUtil.getTime(), "");
                                                    GlobalData.getInstance(account).addContact(clickContactData);
                                                }
                                                MqttClientManager.getInstance(account).getUserProfileFromAPI(clickContactData.getAccountName());
                                                FunctionViewUtil.getInstance().hideDialog();

                                                // After a successful add, a non-bot contact goes
                                                // straight to the tag screen.
                                                if (!clickContactData.isBotAccount()) {
                                                    callbackListener.OnGotoTagActivity(clickContactData);
                                                }
                                            } else if (contactData.getStatus() == 802) {
                                                FunctionViewUtil.getInstance().hideDialog();
                                                DialogUtil.getInstance().showFriendTooMuchWarringDialog(activity);
                                            } else {
                                                Toast.makeText(activity, R.string.info_service_error, Toast.LENGTH_LONG).show();
                                            }
                                        }, throwable -> {
                                            Toast.makeText(activity, R.string.info_service_error, Toast.LENGTH_LONG).show();
                                            throwable.printStackTrace();
                                        }
                                );
                    }, v -> callbackListener.OnGoContactThumbDetailView(clickContactData), account);
        }
    }

    /**
     * Runs on the single scheduler started by init. It reads all contacts with both flags true,
     * builds the filterable mention adapter, and posts the RecyclerView setup to the UI thread.
     */
    private void prepareAtFunction() {
        ArrayList<Contact> allContactsData = SecureCommDBManager.getInstance(account).getAllContacts(true, true);

        //prepare at function
        atListAdapter = new AtListAdapter(context, allContactsData, account);
        atListAdapter.setOnItemClickListener(new AtListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Contact contactData, int position) {
                // Picking a contact replaces everything from the last "@" with "@DisplayName ".
                // Example: "hi @jo" with display name Joan becomes "hi @Joan ". The trailing space
                // also makes the text watcher leave mention mode and hide the frame.
                isInAtSearchMode = false;

                if (socialLikeCommentEdt.getText() != null) {
                    String originalText = socialLikeCommentEdt.getText().toString();
                    originalText = originalText.substring(0, originalText.lastIndexOf("@"));
                    originalText += "@" + contactData.getDisplayName() + " ";
                    socialLikeCommentEdt.setText(originalText);
                } else {
                    socialLikeCommentEdt.setText("@" + contactData.getDisplayName() + " ");
                }

                // Uses Contact.equals, so a contact picked twice is recorded once.
                if (!mentionList.contains(contactData)) {
                    mentionList.add(contactData);
                }

                // Moves the cursor to the end so typing continues after the inserted mention.
                socialLikeCommentEdt.setSelection(socialLikeCommentEdt.getText().length());
            }

            @Override
            public void onDataSetChanged(int count) {
                // The list is sized from the filtered count: 4 or more results are capped at 200
                // dp, 1 to 3 results get 60 dp per row (for example 2 results give 120 dp), and 0
                // results hide the frame.
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(atListRecycleView.getLayoutParams());

                if (count >= 4) {
                    layoutParams.height = Tools.dip2px(200);
                    atListRecycleView.setLayoutParams(layoutParams);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                } else if (count >= 1) {
                    layoutParams.height = Tools.dip2px(count * 60);
                    atListRecycleView.setLayoutParams(layoutParams);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                } else {
                    atFunctionFrame.setVisibility(View.GONE);
                }
            }
        });

        AndroidUtilities.runOnUIThread(() -> {
            atListRecycleView.setAdapter(atListAdapter);
            atListRecycleView.hasFixedSize();
            atListRecycleView.setLayoutManager(new GridLayoutManager(context, 1));
        });
    }

    /**
     * Looks up the room by the contact's account name. If there is none, it creates a room for the
     * contact's database id and reads it back by the returned room id, repeating until that read
     * returns a room.
     */
    private ChatRoom getOrCreateChatroom(Contact clickContactData) {
        ChatRoom chatRoomData = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(clickContactData.getAccountName());
        if (chatRoomData == null) {
            do {
                long roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(clickContactData.getId());
                chatRoomData = SecureCommDBManager.getInstance(account).getChatRoomByID(roomId);
            } while (chatRoomData == null);
        }

        return chatRoomData;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Path path = new Path();
        // The radius array gives x and y pairs for the top-left, top-right, bottom-right and
        // bottom-left corners in that order, so the four zeros keep the bottom edge square; the 32
        // dp radius is converted to pixels first.
        int radius = Tools.dpToPx(32);
        int width = getWidth();
        int height = getHeight();

        // only the top corners are rounded
        path.addRoundRect(new RectF(0f,0f,width,height),
                new float[]{radius, radius, radius, radius, 0, 0, 0, 0},
                Path.Direction.CW);
        canvas.clipPath(path);

        super.onDraw(canvas);
    }

    /**
     * The host implements all navigation and dialogs; this view only calls these methods with the
     * tapped contact or the post's note id.
     */
    public interface OnCallbackListener {
        void OnCloseClick();
        /**
         * Called with the post's note id before the reply request is sent, whether or not it later
         * succeeds.
         */
        void OnCreateReply(long noteId);

        void OnShareContact(Contact clickContactData);
        void OnGotoTagActivity(Contact clickContactData);
        void OnShowNoKeyDialog();
        void OnGoChatRoom(Contact clickContactData, ChatRoom chatRoomData);
        void OnGoFreeCallActivity(Contact clickContactData, boolean isVideo);
        void OnGoSettingActivity(Contact clickContactData);
        void OnGoContactThumbDetailView(Contact clickContactData);
        void onGoSocialUserMoments(Contact clickContactData);
    }
}
