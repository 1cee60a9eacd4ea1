/*
 * Shows a scrollable feed of social posts, either everyone's feed (target user id -1) or one
 * user's posts, and carries out the actions each post card offers. SocialViewModel emits lists
 * through LiveData, but the adapter is always filled from the per-account GlobalData post cache;
 * the emitted list only sets the empty view and the paging cursor. Swipe, becoming visible and
 * first creation reset the view model's list and request from note id -1, while scrolling to the
 * end requests posts after the last loaded note id. Card actions open other activities, forward a
 * JSON summary, or call AccountManager to block a contact or delete a post and then redraw from
 * the cache.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.databinding.SocialFragmentBinding;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.adapter.SocialCardAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.viewmodel.SocialViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the swipe layout's refresh listener in onViewCreated, so a pull-down gesture
 * arrives in onRefresh and triggers a full reload.
 */
public class SocialFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = SocialFragment.class.getSimpleName();

    /**
     * Passed as a string ("24") to ImageCache.getBitmap as the size for the user's own header
     * thumbnail.
     */
    private static final int thumbSize = 24;
    private BottomSheetDialog mBottomSheetDialog;
    private SocialFragmentBinding binding;
    private SocialCardAdapter mAdapter;
    private BottomSheetBehavior mBehavior;
    private String account;

    /**
     * Holds the latest list emitted by the view model; the paging listener reads its last
     * element's note id as the cursor for the next request, so it must be non-empty before paging
     * can go on.
     */
    private ArrayList<PostBean> postBeans = new ArrayList<>();
    private OnSocialFragmentInteractionListener mListener;
    protected CustomTabsClient customTabsClient;
    private SocialViewModel socialViewModel;
    /**
     * Shared fragment handed out by the static factories; getNewInstance overwrites it and
     * clearInstance drops it.
     */
    public static SocialFragment instance;
    /**
     * Copy of the view model's isNeedLoadMore value; starts true and gates onLoadMoreListener so
     * no further page is asked for once it turns false.
     */
    private boolean isNeedLoadMore = true;
    /**
     * -1 selects everyone's feed and shows the self header; any other value is treated as a user
     * id. The no-argument constructor leaves it at 0, which takes the per-user branch.
     */
    private long targetUserId;

    /**
     * Keeps targetUserId at its default 0; the factories below always go through the one-argument
     * constructor instead.
     */
    public SocialFragment() {

    }

    /**
     * The id is kept only in this field, not in the fragment arguments.
     */
    public SocialFragment(long targetUserId) {
        this.targetUserId = targetUserId;
    }

    /**
     * Builds a fragment for everyone's feed by passing -1.
     */
    public static SocialFragment newInstance() {
        return new SocialFragment(-1);
    }

    public static SocialFragment newInstance(long targetUserId) {
        return new SocialFragment(targetUserId);
    }

    /**
     * Replaces the shared instance with a fresh all-posts fragment even when one already exists.
     */
    public static SocialFragment getNewInstance() {
        instance = newInstance();
        return instance;
    }

    public static SocialFragment getNewInstance(long targetUserId) {
        instance = newInstance(targetUserId);
        return instance;
    }

    /**
     * Creates an all-posts fragment on the first call or after clearInstance; otherwise returns
     * the stored one, whatever target id it was built with.
     */
    public static SocialFragment getInstance() {
        if(instance == null){
            instance = newInstance();
        }

        return instance;
    }

    public static void clearInstance(){
        instance = null;
    }

    public long getTargetUserId() {
        return targetUserId;
    }

    /**
     * A new value is used by the next refreshAllContent or page load; the self-header visibility
     * is set only once, in onViewCreated.
     */
    public void setTargetUserId(long targetUserId) {
        this.targetUserId = targetUserId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.social_fragment, container, false);
        socialViewModel = new ViewModelProvider(this).get(SocialViewModel.class);

        account = PreferenceUtil.getInstance().getMainAccount();

        // The return value only says whether binding started; the client itself arrives later in
        // the connection callback.
        boolean isWarmUp = connectAndInitialize("com.android.chrome");
        Log.d(TAG, "warm up chrome:" + isWarmUp);
        refreshAllContent();

        return binding.getRoot();
    }

    /**
     * Returns false for a null package or when binding throws SecurityException, else the result
     * of bindCustomTabsService. On connection the client is stored, warmed up and the service
     * unbound at once; the stored client stays in the field and makes customStartActivity use a
     * custom tab.
     */
    public boolean connectAndInitialize(String packageName) {
        if (packageName == null) {
            return false;
        }
        CustomTabsServiceConnection customTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public final void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                SocialFragment.this.customTabsClient = customTabsClient;
                customTabsClient.warmup(0L);
                // Unbinds through the same application context that was used to bind.
                SecureCommApplication.getInstance().getApplicationContext().unbindService(this);
            }

            // Disconnection is ignored, so customTabsClient keeps the last client it received.
            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
            }
        };
        try {
            return CustomTabsClient.bindCustomTabsService(SecureCommApplication.getInstance().getApplicationContext(), packageName, customTabsServiceConnection);
        } catch (SecurityException unused) {
            return false;
        }
    }

    /**
     * Implemented by the host activity; onAttach enforces it. showErrorToast receives -1 for a
     * failed request, -2 for an unreadable response, or the server's status value.
     */
    public interface OnSocialFragmentInteractionListener {
        void onShowSocialLikeComment(PostBean postBean);
        void doEditPost(PostBean postBean);
        void showErrorToast(int statusCode);
        void doGoPostDetail(PostBean postBean);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        account = PreferenceUtil.getInstance().getMainAccount();
        if (context instanceof OnSocialFragmentInteractionListener) {
            mListener = (OnSocialFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSafeBoxFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        // Redraws from the GlobalData cache without a network request, picking up edits made
        // elsewhere; mAdapter is already set because onViewCreated runs before onResume.
        super.onResume();
        refreshFromPostCache();
    }

    /**
     * Does nothing until onCreateView has created the view model. Both branches empty the view
     * model's list first and pass -1 as the cursor, so the reload starts from the newest post
     * instead of appending.
     */
    public void refreshAllContent() {
        if(socialViewModel == null)return;
        if(targetUserId == -1){
            socialViewModel.setCurrentPostBeans(new ArrayList<>());
            socialViewModel.getSocialPost(account, -1);
        }else{
            socialViewModel.setCurrentPostBeans(new ArrayList<>());
            socialViewModel.getSocialUserPost(account, targetUserId, -1);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            refreshAllContent();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The self header with the user's own picture appears only on the all-posts feed.
        binding.socialSelfView.setVisibility(targetUserId == -1 ? View.VISIBLE : View.GONE);
        handleImgThumb(binding.socialSelfImg);

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.recyclerView.setHasFixedSize(true);

        //set data and list adapter
        mAdapter = new SocialCardAdapter(getContext(), postBeans, socialViewModel, account);
        binding.recyclerView.setAdapter(mAdapter);

        // on item list clicked
        mAdapter.setOnItemClickListener(new SocialCardAdapter.OnItemClickListener() {
            @Override
            public void onItemTextContentClick(View view, PostBean item) {
            }

            @Override
            public void onItemLikeClick(View view, PostBean item) {
                socialViewModel.handleIsLike(item, account);
            }

            @Override
            public void onItemChatClick(View view, PostBean item) {
                mListener.doGoPostDetail(item);
            }

            @Override
            public void onItemShareClick(View view, PostBean item) {
                goSharePost(item);
            }

            @Override
            public void onItemMoreClick(View view, PostBean item, int index) {
                showMoreBottomSheet(item, index);
            }

            @Override
            public void onItemLikeCommentClick(View view, PostBean item) {
                mListener.doGoPostDetail(item);
            }

            // Opens the post creator's profile; for the user's own post the local nickname is the
            // display name, for others the contact's display name.
            @Override
            public void onItemCreatorImgClick(View view, PostBean item) {
                Intent intent = new Intent(getActivity(), SocialActivity.class);
                long creatorId = item.getCreatorId();
                String displayName = item.isOwnerAccount() ? PreferenceUtil.getInstance().getNickName(account) : item.getContact().getNameForDisplay();
                intent.putExtra("KEY_TARGET_USER_ID", creatorId);
                intent.putExtra("KEY_TARGET_USER_DISPLAY_NAME", displayName);
                getActivity().startActivity(intent);
            }

            @Override
            public void socialGalleryImgClick(PostFileBean item, ArrayList<PostFileBean> postFileBeans) {
                // Taps on gallery items whose file URL is empty are ignored.
                if (!item.getFileUrl().isEmpty()) {
                    goImageFullScreenActivity(item, postFileBeans);
                }
            }

            @Override
            public void socialGalleryVideoClick(PostFileBean item, ArrayList<PostFileBean> fileBeanImageUrlArray) {
                if (!item.getFileUrl().isEmpty()) {
                    goImageFullScreenAndPlayVideo(item, fileBeanImageUrlArray);
                }
            }

            @Override
            public void onOpenFile(File file) {
                openFile(file, file.getName());
            }

            @Override
            public void onOpenFile(File file, String fileName) {
                openFile(file, fileName);
            }

            @Override
            public void onPlayVideo(String fileName, PostFileBean videoBean) {
                playVideo(fileName, videoBean);
            }

            @Override
            public void onUrlPreviewClick(String url) {
                // Link previews go through customStartActivity so they can open in a custom tab.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                customStartActivity(intent);
            }

            @Override
            public void onShowRefreshProgress() {
                showRefreshProgress();
            }

            @Override
            public void onHideRefreshProgress() {
                hideRefreshProgress();
            }
        });

        // The view model's loading flag drives the swipe spinner.
        socialViewModel.isLoading.observe(getViewLifecycleOwner(), isLoading -> {
            if (isLoading) {
                showRefreshProgress();
            }else{
                hideRefreshProgress();
            }
        });

        // Null emissions are ignored. A non-empty emission hides the empty view and loads the
        // adapter from GlobalData, not from postBeanList; it also calls setLoaded and setLoadMore
        // and then attaches the load-more listener again. An empty emission shows the empty view
        // and leaves the adapter's rows unchanged.
        socialViewModel.postBeans.observe(getViewLifecycleOwner(), postBeanList -> {
            if (postBeanList != null) {
                // Kept before the UI post so the paging cursor already follows the newest
                // emission.
                postBeans = postBeanList;
                AndroidUtilities.runOnUIThread(() -> {
                    if (postBeanList.size() > 0) {
                        binding.socialEmptyLayout.setVisibility(View.GONE);

                        ArrayList<PostBean> postBeanList1 = GlobalData.getInstance(account).getSocialPostBeanList();

                        mAdapter.setData(postBeanList1);

                        mAdapter.setLoaded();
                        mAdapter.setLoadMore(binding.recyclerView);
                        //set load more event
                        mAdapter.setOnLoadMoreListener(onLoadMoreListener);
                    }else{
                        binding.socialEmptyLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // Stores the flag that onLoadMoreListener checks before asking for another page.
        socialViewModel.isNeedLoadMore.observe(getViewLifecycleOwner(), isNeedLoadMore -> {
            this.isNeedLoadMore = isNeedLoadMore;
        });

        // Pull-down calls this fragment's onRefresh.
        binding.swipeRefreshLayout.setOnRefreshListener(this);
        binding.swipeRefreshLayout.setColorSchemeResources(R.color.colorDarkGreenBlue,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Posts to the UI thread and replaces the adapter data with the cached list; no request is
     * made. mAdapter must already exist, so this is only valid after onViewCreated.
     */
    public void refreshFromPostCache() {
        AndroidUtilities.runOnUIThread(() -> {
            ArrayList<PostBean> postBeanList = GlobalData.getInstance(account).getSocialPostBeanList();
            mAdapter.setData(postBeanList);
        });
    }

    /**
     * Public entry point that runs the same full reload as a swipe.
     */
    public void refreshFromPost(){
        refreshAllContent();
    }

    /**
     * Uses the stored large ("l") thumbnail at size 24 only when a thumb key is saved and the file
     * exists. If the cache returns null, or either condition fails, it shows the photo ImageCache
     * builds from the account and nickname. Tapping opens the user's own profile.
     */
    private void handleImgThumb(ImageView imageView) {
        if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && new File(PictureUtil.getMyThumbPath("l", account)).exists()) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
            }
        } else {
            imageView.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
        }

        imageView.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SocialActivity.class);
            intent.putExtra("KEY_TARGET_USER_ID", PreferenceUtil.getInstance().getAccountId(account));
            intent.putExtra("KEY_TARGET_USER_DISPLAY_NAME", PreferenceUtil.getInstance().getNickName(account));
            getActivity().startActivity(intent);
        });
    }

    /**
     * Hands the file to FileDownloader, which opens it through a chooser.
     */
    public void openFile(File objectFile, String fileName) {
        FileDownloader.openFileWhitChooser(getActivity(), objectFile, fileName);
    }

    public void playVideo(String fileName, PostFileBean videoBean) {
        VideoDownloader.playVideoPath(fileName, getActivity(), videoBean);
    }

    /**
     * Stores the whole file list in GlobalData under the post's note id, then passes only the
     * tapped bean and media type 1 in the intent.
     */
    public void goImageFullScreenActivity(PostFileBean postFileBean, ArrayList<PostFileBean> postFileBeans) {
        GlobalData.getInstance(account).putSocialPostImageList(postFileBean.getNoteId(), postFileBeans);
        Intent intent = new Intent(getActivity(), ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", postFileBean);
        intent.putExtra("PARAM_MEDIA_TYPE", 1);
        startActivity(intent);
    }

    /**
     * Same as goImageFullScreenActivity, with an extra flag asking the screen to start playback
     * immediately.
     */
    public void goImageFullScreenAndPlayVideo(PostFileBean postFileBean, ArrayList<PostFileBean> fileBeanImageUrlArray) {
        GlobalData.getInstance(account).putSocialPostImageList(postFileBean.getNoteId(), fileBeanImageUrlArray);
        Intent intent = new Intent(getActivity(), ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", postFileBean);
        intent.putExtra("PARAM_MEDIA_TYPE", 1);
        intent.putExtra("PARAM_IS_NEED_PLAY_NOW", true);
        startActivity(intent);
    }

    /**
     * Runs when the adapter reaches the end of the list and isNeedLoadMore is true. After 500 ms
     * it takes the last loaded note id as the cursor; for example, if the last post has note id
     * 1234 it calls getSocialPost(account, 1234), or getSocialUserPost with the target id. An
     * empty postBeans list skips the request, and exceptions are only printed.
     */
    private SocialCardAdapter.OnLoadMoreListener onLoadMoreListener = new SocialCardAdapter.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (isNeedLoadMore) {
                new Handler().postDelayed(() -> {
                    try {
                        if (postBeans.size() == 0) {
                            return;
                        }

                        long noteId = postBeans.get(postBeans.size() - 1).getNoteId();
                        if(targetUserId == -1){
                            socialViewModel.getSocialPost(account, noteId);
                        }else{
                            socialViewModel.getSocialUserPost(account, targetUserId, noteId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 500);
            }
        }
    };

    //SwipeRefreshLayout
    @Override
    public void onRefresh() {
        refreshAllContent();
    }

    /**
     * Posts the change to the UI thread so any thread can call it, including network callbacks.
     */
    private void showRefreshProgress() {
        if (binding.swipeRefreshLayout != null) {
            AndroidUtilities.runOnUIThread(() -> {
                binding.swipeRefreshLayout.setRefreshing(true);
            });
        }
    }

    private void hideRefreshProgress() {
        if (binding.swipeRefreshLayout != null) {
            AndroidUtilities.runOnUIThread(() -> {
                binding.swipeRefreshLayout.setRefreshing(false);
            });
        }
    }

    /**
     * Ignores null posts; otherwise opens ForwardActivity with type SharePost and the post's JSON
     * summary as a string.
     */
    private void goSharePost(PostBean item) {
        if (item == null) {
            return;
        }

        String msg = createSharePostMessage(item);

        Intent forwardIntent = new Intent(getActivity(), ForwardActivity.class);
        Bundle data = new Bundle();
        data.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.SharePost);
        data.putString("PARAM_MESSAGE", msg);
        forwardIntent.putExtras(data);
        startActivity(forwardIntent);
    }

    /**
     * The creator name is the user's own account for own posts, else the contact's account name.
     * creator_display_name is the local nickname, the stored contact's display name, or left out
     * when no contact is found. Any exception is swallowed and the keys added so far are still
     * returned as JSON.
     */
    private String createSharePostMessage(PostBean item) {
        String creator_name = null;
        if (item.isOwnerAccount()) {
            creator_name = this.account;
        } else {
            creator_name = item.getContact().getAccountName();
        }
        JSONObject note_json = new JSONObject();

        try {
            note_json.put("note_id", item.getNoteId());
            note_json.put("creator_name", creator_name);
            // Compares with the account rather than using isOwnerAccount again; both give the same
            // result for own posts.
            if(creator_name.equals(this.account)){
                note_json.put("creator_display_name", PreferenceUtil.getInstance().getNickName(this.account));
            }else {
                Contact contact = SecureCommDBManager.getInstance(this.account).getContactByAccountName(creator_name);
                if(contact != null) {
                    note_json.put("creator_display_name", contact.getDisplayName());
                }
            }
            note_json.put("msg", item.getMsg());
            note_json.put("like_count", item.getLikeCount());
            note_json.put("reply_count", item.getReplyCount());
            // file_count is the full number of attachments, while at most one image and one other
            // file are embedded below.
            note_json.put("file_count", item.getFiles().size());

            if (item.getFiles().size() > 0) {
                addNoteFileAndImage(note_json, item.getFiles(), item.getZipPassword());
            }
        } catch (Exception e) {
        }

        return note_json.toString();
    }

    /**
     * Keeps the first file whose name is an image as public_img and the first other file as
     * public_file, stopping once both are found. For [a.txt, b.jpg, c.png] the loop stops at
     * b.jpg: public_file is a.txt and public_img is b.jpg. Both entries carry the post's zip
     * password.
     */
    private void addNoteFileAndImage(JSONObject note_json, List<PostFileBean> files, String zipPassword) {
        PostFileBean publicImg = null;
        PostFileBean publicFile = null;

        for (PostFileBean file : files) {
            if (Tools.isImageFileName(file.getFilename())) {
                if (publicImg == null) {
                    publicImg = file;
                }
            } else {
                if (publicFile == null) {
                    publicFile = file;
                }
            }

            if (publicImg != null && publicFile != null) {
                break;
            }
        }

        if (publicImg != null) {
            try {
                JSONObject img_json = new JSONObject();
                img_json.put("file_name", publicImg.getFilename());
                img_json.put("object_id", publicImg.getObjectId());
                img_json.put("creator_id", publicImg.getCreatorId());
                img_json.put("size", publicImg.getSize());
                img_json.put("zip_password", zipPassword);
                note_json.put("public_img", img_json);
            } catch (Exception e) {
            }
        }

        if (publicFile != null) {
            try {
                JSONObject file_json = new JSONObject();
                file_json.put("file_name", publicFile.getFilename());
                file_json.put("object_id", publicFile.getObjectId());
                file_json.put("creator_id", publicFile.getCreatorId());
                file_json.put("size", publicFile.getSize());
                file_json.put("zip_password", zipPassword);
                note_json.put("public_file", file_json);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Collapses the in-layout bottom sheet if it is expanded, then shows a new dialog with the
     * post's menu. Each option dismisses the dialog before acting.
     */
    private void showMoreBottomSheet(PostBean item, int index) {
        mBehavior = BottomSheetBehavior.from(binding.bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.social_post_more_sheet_list, null);

        LinearLayout lytEdit = view.findViewById(R.id.lyt_edit_post);
        lytEdit.setOnClickListener(view1 -> {
            mListener.doEditPost(item);
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        LinearLayout lytDelete = view.findViewById(R.id.lyt_delete_post);
        lytDelete.setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }

            // The menu is dismissed before the confirmation dialog opens.
            showConfirmDeletePostDialog(item, index);
        });

        LinearLayout lytBlockPost = view.findViewById(R.id.lyt_block_post);
        lytBlockPost.setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }

            doBlockContact(item);
        });

        LinearLayout lytCancel = view.findViewById(R.id.lyt_cancel);
        lytCancel.setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        // Posts with note id 0 and posts by other users offer only Block; the user's own posts
        // with a non-zero note id offer Edit and Delete.
        if (item.getNoteId() == 0 || item.isOwnerAccount() == false) {
            lytEdit.setVisibility(View.GONE);
            lytDelete.setVisibility(View.GONE);
            lytBlockPost.setVisibility(View.VISIBLE);
        } else {
            lytEdit.setVisibility(View.VISIBLE);
            lytDelete.setVisibility(View.VISIBLE);
            lytBlockPost.setVisibility(View.GONE);
        }

        // A new dialog is built each time and replaces the field.
        mBottomSheetDialog = new BottomSheetDialog(getActivity());
        mBottomSheetDialog.setContentView(view);
        // Makes the status bar translucent while the sheet is open, on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBottomSheetDialog.getWindow() != null) {
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        mBottomSheetDialog.show();
        // Clears the field on dismiss, so the option handlers check for null before dismissing.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * Does nothing when the creator is not a stored contact. It sends one entry with isBlock 1,
     * using the bot account id for bots and the user id for people. The request runs on the io
     * scheduler and its result is handled on the main thread.
     */
    private void doBlockContact(PostBean item) {
        Contact friend = SecureCommDBManager.getInstance(this.account).getContactByUserId(item.getCreatorId());
        if (friend == null) {
            return;
        }

        JSONArray itemArray = new JSONArray();
        JSONObject item_json = null;
        try {
            item_json = new JSONObject();
            item_json.put("contactType", (friend.isBotAccount()) ? "bot" : "person");
            item_json.put("targetId", (friend.isBotAccount()) ? friend.getBotAccountID() : friend.getUserId());
            item_json.put("isBlock", 1);
            itemArray.put(item_json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AccountManager.getInstance().setContactBlock(PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account), itemArray)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    try {
                        int statusCode = jsonObject.getInt("status");
                        // The block counts only when status is 1 and the successes array contains
                        // this target id. Then the database, the contact object and GlobalData are
                        // updated and the feed reloads; other statuses do nothing, and parse
                        // errors go to Crashlytics.
                        if (statusCode == 1) {
                            JSONObject messageObj = jsonObject.getJSONObject("message");
                            JSONArray successes = messageObj.getJSONArray("successes");
                            if (Tools.isContains(successes, friend.isBotAccount() ? friend.getBotAccountID() : friend.getUserId())) {
                                SecureCommDBManager.getInstance(account).updateContactStatusAndBlock(friend.getAccountName(), friend.getStaus(), true);
                                friend.setBlock(true);
                                GlobalData.getInstance(account).addContact(friend);
                                refreshAllContent();
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }, error -> {
                    // A failed request shows the -1 error toast.
                    mListener.showErrorToast(-1);
                });
    }

    /**
     * The title joins the delete and post strings with a space and a question mark; OK deletes
     * only when the post belongs to the user.
     */
    private void showConfirmDeletePostDialog(PostBean item, int index){
        String title = getResources().getString(R.string.btn_delete) + " " + getResources().getString(R.string.action_post) + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), Tools.getResourceId(getContext(), R.attr.customDialogStyleMoreWidth));
        builder.setMessage(title);
        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            if(item.isOwnerAccount()){
                deletePost(item, index);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);

        builder.show();
    }

    /**
     * Shows the spinner first. A post with note id 0 is never sent; it only sets the preference
     * flag and returns.
     */
    private void deletePost(PostBean item, int index){
        showRefreshProgress();
        if(item.getNoteId() == 0){
            PreferenceUtil.getInstance().setHasCreatePostOrSeenNewFeaturePrompt(true);
            return;
        }

        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object result) {
                hideRefreshProgress();
                JSONObject json = (JSONObject) result;

                try {
                    int status = json.getInt("status");
                    // Both 1 and 800 are treated as a successful delete; any other status goes to
                    // the error toast.
                    if (status == 1 || status == 800) {
                        // The cache is edited on the UI thread, then refreshFromPostCache
                        // replaces the adapter data there.
                        AndroidUtilities.runOnUIThread(() -> {
                            ArrayList<PostBean> postBeanList = GlobalData.getInstance(account).getSocialPostBeanList();

                            int rmvPos = -1;
                            // The loop does not stop at the first match, so if a note id appears
                            // twice the last occurrence is removed.
                            for (int i = 0; i < postBeanList.size(); i++) {
                                if (postBeanList.get(i).getNoteId() == item.getNoteId()) {
                                    rmvPos = i;
                                }
                            }

                            if (rmvPos > -1) {
                                postBeanList.remove(rmvPos);
                            }
                            // The edited list is written back to GlobalData before
                            // refreshFromPostCache reads it.
                            GlobalData.getInstance(account).setSocialPostBeanList(postBeanList);
                            refreshFromPostCache();
                        });
                    } else {
                        mListener.showErrorToast(status);
                    }
                } catch (Exception e) {
                    mListener.showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                hideRefreshProgress();
                mListener.showErrorToast(-1);
            }
        };

        AccountManager.getInstance().deletePost(listener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), item.getNoteId());
    }



    // open links in a Chrome custom tab when available
    protected void customStartActivity(Intent intent) {
        // Intents that are not ACTION_VIEW start normally. VIEW intents open in a custom tab when
        // a client was received in connectAndInitialize, and otherwise in whatever activity
        // handles them.
        CustomTabsIntent.Builder builder;
        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            Uri data2 = intent.getData();
            // One exact URI string is dropped without opening anything.
            if (data2.toString().equals("www.messenger-app.example/detect.html")) {
                return;
            }
            // With no client the intent starts directly; if no app can handle it, a mailto link
            // shows a toast and other links are only logged.
            if (this.customTabsClient == null) {
                try {
                    super.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (data2.toString().contains("mailto")) {
                        Toast.makeText(getActivity(), "There are no email applications installed.", Toast.LENGTH_SHORT).show();
                    }
                    e.printStackTrace();
                }
            } else {
                // Each override only calls super, so the session gets no custom handling of
                // events.
                CustomTabsCallback callback2 = new CustomTabsCallback() {
                    @Override
                    public void onNavigationEvent(int navigationEvent, Bundle bundle) {
                        super.onNavigationEvent(navigationEvent, bundle);
                    }

                    @Override
                    public void extraCallback(String extraCallbackName, Bundle bundle) {
                        super.extraCallback(extraCallbackName, bundle);
                    }

                    @Override
                    public void onMessageChannelReady(Bundle bundle) {
                        super.onMessageChannelReady(bundle);
                    }

                    @Override
                    public void onPostMessage(String message, Bundle bundle) {
                        super.onPostMessage(message, bundle);
                    }
                };
                // newSession may return null; then a plain builder is used without the
                // mayLaunchUrl hint that prepares the page for loading.
                CustomTabsSession newSession = this.customTabsClient.newSession(callback2);
                if (newSession != null) {
                    newSession.mayLaunchUrl(data2, null, null);
                    builder = new CustomTabsIntent.Builder(newSession);
                } else {
                    builder = new CustomTabsIntent.Builder();
                }
                CustomTabsIntent build = builder.build();
                try {
                    build.launchUrl(getActivity(), data2);
                } catch (ActivityNotFoundException e2) {
                    e2.printStackTrace();
                    super.startActivity(intent);
                }
            }
        } else {
            super.startActivity(intent);
        }
    }
}
