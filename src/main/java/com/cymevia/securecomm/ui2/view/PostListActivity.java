/*
 * Shows one room's posts as a card list that pages forward as the user scrolls. onCreate reads the
 * room id and post target from the extras, then fills the list from the room's cached JSON in the
 * local database, with a tutorial card first until a preference flag is set. Scrolling near the
 * end calls loadMoreData on a new thread. It adds a null footer, asks AccountManager for the posts
 * after the last note id, and addData removes the footer and appends the results. When the detail
 * screen returns RESULT_OK, getPostCardData fetches the list again, caches it and replaces it.
 * postBeanList, isLoading and needLoadMore are shared by the UI thread, the loader thread and the
 * response callbacks.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.PostDataModel;
import com.cymevia.securecomm.ui2.view.adapter.PostCardListAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class PostListActivity extends BaseActivity {
    private static final String TAG = PostListActivity.class.getSimpleName();
    private RecyclerView postCardRecyclerView;
    private PostCardListAdapter postCardAdapter;
    private String roomId, postTarget;
    private Context mContext;
    private PostDataModel mPostDataModel;
    /**
     * Backing list handed to the adapter. A trailing null entry marks the loading footer, and
     * index 0 may hold the tutorial card.
     */
    private ArrayList<PostBean> postBeanList = new ArrayList<>();
    /**
     * Blocks overlapping page loads. The scroll listener sets it before starting a thread, and
     * every exit of loadMoreData and its listener clears it.
     */
    private boolean isLoading = false;
    /**
     * Turns false once a page comes back with fewer than 20 posts, which stops further
     * scroll-triggered loads.
     */
    private boolean needLoadMore = true;
    /**
     * Loading starts when the last visible position is within this many items of the end. For
     * example, with 20 items and position 15 visible, 20 <= 15 + 5 holds.
     */
    private int visibleThreshold = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_list);
        mContext = this;

        if (getIntent() != null && getIntent().getExtras() != null) {
            roomId = getIntent().getExtras().getString("EXTRA_ROOM_ID");
            postTarget = getIntent().getExtras().getString("EXTRA_POST_TARGET");
        }

        initToolbar();
        initComponent();

        // Reads the cached server response for this room. Without a cache entry, neither the list
        // nor the adapter is set here.
        String json = SecureCommDBManager.getInstance(account).getPostCacheData(roomId);
        JSONObject jsonObject = null;
        if (json != null) {
            // If parsing fails, jsonObject stays null and is passed to transferPostData in that
            // state.
            try {
                jsonObject = new JSONObject(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPostDataModel = new PostDataModel(this, account);
            postBeanList = mPostDataModel.transferPostData(jsonObject);
            // A first page of 20 or more posts implies more may exist, and fewer turns paging off.
            needLoadMore = postBeanList.size() >= 20? true: false;
            // The tutorial card is added after the size check, so it does not count toward the 20.
            if (!PreferenceUtil.getInstance().getHasCreatePostOrSeenNewFeaturePrompt()) {
                PostBean postBeanTutorial = createTutorialBean();
                postBeanList.add(0, postBeanTutorial);
            }
            setData(postBeanList);
        }
    }

    /**
     * Tutorial entry built from the room id, with the other fields set to zero, empty, null or
     * fixed flags.
     */
    private PostBean createTutorialBean() {
        return new PostBean(0, roomId, 0, "", "", 0, 0, 0, new ArrayList<PostFileBean>(), null, 0, true, 0, false, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The first call builds the adapter with its click listener and attaches it. Later calls hand
     * the list to the existing adapter.
     */
    private void setData(ArrayList<PostBean> postBeanList) {
        if (postCardAdapter == null) {
            postCardAdapter = new PostCardListAdapter(this, postBeanList, postCardRecyclerView, account);
            postCardAdapter.setOnItemClickListener(new PostCardListAdapter.OnItemClickListener() {
                @Override
                public void onPostCardListItemClicked(View view, PostBean postBean) {
                    // The chosen post and the whole list are stored in per-account GlobalData for
                    // the detail screen. Request code 41 is checked again in onActivityResult.
                    GlobalData.getInstance(account).putPostBean(postBean);
                    GlobalData.getInstance(account).setPostBeanList(PostListActivity.this.postBeanList);
                    Intent intent = new Intent(mContext, PostDetailActivity.class);
                    intent.putExtra("PARAM_POST_NOTE_ID", postBean.getNoteId());
                    intent.putExtra("EXTRA_ROOM_ID", roomId);
                    intent.putExtra("PARAM_POST_NOTE_FROM_LIST", true);
                    intent.putExtra("EXTRA_POST_TARGET", postTarget);
                    goActivityForResult(intent, 41);
                }

                @Override
                public void onShowErrorToast() {
                    showErrorToast();
                }
            });

            postCardRecyclerView.setAdapter(postCardAdapter);
        }else{
            postCardAdapter.setData(postBeanList);
        }
    }

    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.post_list);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        postCardRecyclerView = findViewById(R.id.postRecyclerView);

        // A one-column GridLayoutManager is a LinearLayoutManager subclass, so the cast below
        // succeeds and gives access to findLastVisibleItemPosition.
        final RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 1);

        postCardRecyclerView.setLayoutManager(layoutManager);
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) postCardRecyclerView.getLayoutManager();

        postCardRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (!needLoadMore) {
                    return;
                }

                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();

                if (!isLoading && totalItemCount <= (lastVisibleItemPosition + visibleThreshold)) {
                    // Set on the UI thread before the thread starts, so later scroll callbacks
                    // that arrive while the load runs do not start a second one.
                    isLoading = true;
                    new Thread(() -> loadMoreData()).start();
                }
            }
        });
    }

    private void loadMoreData() {
        // A null last item means a footer is already in place, so no second request is made.
        if (postBeanList.get(postBeanList.size() - 1) == null) {
            isLoading = false;
            return;
        }
        // The note id of the last real post is the cursor for the next page.
        long noteId = postBeanList.get(postBeanList.size() - 1).getNoteId();

        // A null item shows the loading footer
        runOnUiThread(() -> {
            postBeanList.add(null);
            setData(postBeanList);
        });

        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                JSONObject jsonObject = (JSONObject) response;
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        ArrayList<PostBean> postBeans = mPostDataModel.transferPostData(jsonObject);
                        // A short page ends paging. needLoadMore is written here on the callback
                        // thread.
                        if (postBeans.size() < 20) {
                            needLoadMore = false;
                        }
                        // addData runs on the UI thread, where it removes the footer before
                        // appending.
                        runOnUiThread(() -> {
                            addData(postBeans);
                        });
                        isLoading = false;
                    } else {
                        // The error paths still call addData with an empty list, so the footer is
                        // removed.
                        runOnUiThread(() -> {
                            ArrayList<PostBean> emptyList = new ArrayList<>();
                            addData(emptyList);
                        });
                        showErrorToast(status);
                        isLoading = false;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Get room note list fail json error :" + jsonObject.toString());
                    runOnUiThread(() -> {
                        ArrayList<PostBean> emptyList = new ArrayList<>();
                        addData(emptyList);
                    });
                    showErrorToast(-2);
                    isLoading = false;
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                runOnUiThread(() -> {
                    ArrayList<PostBean> emptyList = new ArrayList<>();
                    addData(emptyList);
                });
                Log.d(TAG, "Get room note list error, read data from cache :" + e.getMessage());
                showErrorToast(-1);
                isLoading = false;
            }
        };

        // getPostCardData calls the same request with -1 instead of a note id and replaces the
        // whole list with the answer.
        AccountManager.getInstance().getRoomNoteList(onResponseListener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), roomId, false, noteId);
    }

    /**
     * startIndex is the size after the footer is removed, which is the position of the first new
     * post. For example, 20 posts plus a footer lose the footer, and five new posts go to
     * positions 20 to 24.
     */
    private void addData(ArrayList<PostBean> postBeanList) {
        // Drop the loading footer
        if (!this.postBeanList.isEmpty() && this.postBeanList.get(this.postBeanList.size() - 1) == null) {
            this.postBeanList.remove(this.postBeanList.size() - 1);
        }
        final int startIndex = this.postBeanList.size();
        this.postBeanList.addAll(postBeanList);
        // If no adapter exists yet, one is built here with its own click listener. Otherwise the
        // adapter gets the full list plus the start index.
        if (postCardAdapter == null) {
            postCardAdapter = new PostCardListAdapter(this, this.postBeanList, postCardRecyclerView, account);
            postCardAdapter.setOnItemClickListener(new PostCardListAdapter.OnItemClickListener() {
                @Override
                public void onPostCardListItemClicked(View view, PostBean postBean) {
                    GlobalData.getInstance(account).putPostBean(postBean);
                    GlobalData.getInstance(account).setPostBeanList(PostListActivity.this.postBeanList);
                    Intent intent = new Intent(mContext, PostDetailActivity.class);
                    intent.putExtra("PARAM_POST_NOTE_ID", postBean.getNoteId());
                    intent.putExtra("PARAM_POST_NOTE_FROM_LIST", true);
                    goActivityForResult(intent, 41);
                }

                @Override
                public void onShowErrorToast() {
                    showErrorToast();
                }
            });
            postCardRecyclerView.setAdapter(postCardAdapter);
        }else {
            postCardAdapter.addData(this.postBeanList, startIndex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the card click's request 41 triggers a full reload.
        if (requestCode == 41 && resultCode == Activity.RESULT_OK) {
            getPostCardData();
        }
    }

    /**
     * The request is sent with -1. On status 1 it stores the raw response and server time in the
     * database cache, so the next onCreate starts from it, and then reparses it. Each failure
     * hides the dialog and shows an error toast: the server status, -2 for a parse error, or -1
     * for a failed request.
     */
    private void getPostCardData() {
        showProgressDialog();
        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                JSONObject jsonObject = (JSONObject) response;
                try {
                    int status = jsonObject.getInt("status");
                    // servertime is read before status is checked, so a response without it goes
                    // to the -2 branch even when status is 1.
                    long serverTime = jsonObject.getLong("servertime");

                    if (status == 1) {
                        String json = response.toString();
                        SecureCommDBManager.getInstance(account).insertOrReplacePostCache(roomId, json, serverTime);
                        JSONObject cachedObject = null;
                        try {
                            cachedObject = new JSONObject(json);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ArrayList<PostBean> postBeanList = mPostDataModel.transferPostData(cachedObject);
                        // The same 20-item rule as in onCreate applies. No tutorial card is added
                        // on this path.
                        needLoadMore = postBeanList.size() < 20? false: true;
                        hideProgressDialog();
                        runOnUiThread(() -> {
                            // The field is replaced on the UI thread, so click handlers that read
                            // PostListActivity.this.postBeanList see the new list.
                            PostListActivity.this.postBeanList = postBeanList;
                            setData(PostListActivity.this.postBeanList);
                        });
                    } else {
                        hideProgressDialog();
                        showErrorToast(status);
                    }
                } catch (Exception e) {
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                showErrorToast(-1);
            }
        };

        AccountManager.getInstance().getRoomNoteList(onResponseListener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), roomId, false, -1);
    }
}
