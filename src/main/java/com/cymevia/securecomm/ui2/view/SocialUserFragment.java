/*
 * Shows a list of social posts in a swipe-refreshable RecyclerView backed by SocialViewModel. A
 * target id of -1 selects the general feed; any other value selects that user's posts. The view
 * model's LiveData push post lists, a loading flag and a more-pages flag into the fragment. The
 * fragment hands each list to SocialCardAdapter and, when the adapter asks for more, requests the
 * next page keyed by the last post's note id. Item callbacks lead to the host activity's listener,
 * the full-screen media screen, a share screen fed a JSON summary of the post, or a bottom sheet
 * for edit, delete or block. Deleting and blocking call AccountManager and then update the
 * per-account GlobalData cache, from which refreshFromPostCache reloads the adapter.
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
 * Implements OnRefreshListener so that a swipe-down calls onRefresh, which reloads the feed from
 * its first page.
 */
public class SocialUserFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = SocialUserFragment.class.getSimpleName();
    /**
     * Passed as a string size key to ImageCache.getBitmap when loading the user's own avatar
     * thumbnail.
     */
    private static final int thumbSize = 24;
    /**
     * Shared reference set by getNewInstance and by getInstance; clearInstance sets it back to
     * null so that the next getInstance builds a fresh general-feed fragment.
     */
    public static SocialUserFragment instance = null;
    private OnSocialFragmentInteractionListener mListener;
    /**
     * -1 means no target user, so the fragment shows the general feed rather than one user's
     * posts.
     */
    public static SocialUserFragment newInstance() {
        return new SocialUserFragment(-1L);
    }

    public static SocialUserFragment newInstance(long targetUserId) {
        return new SocialUserFragment(targetUserId);
    }


    /**
     * Always replaces the shared instance, even when one already exists.
     */
    public static SocialUserFragment getNewInstance() {
        instance = newInstance();
        return instance;
    }

    public static SocialUserFragment getNewInstance(long targetUserId) {
        instance = newInstance(targetUserId);
        return instance;
    }

    /**
     * Builds the general-feed fragment lazily; a targeted fragment stored earlier by
     * getNewInstance(long) is returned as it is.
     */
    public static SocialUserFragment getInstance() {
        if (instance == null) {
            instance = newInstance();
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    protected CustomTabsClient customTabsClient;

    private SocialFragmentBinding binding;

    private SocialViewModel socialViewModel;
    private SocialCardAdapter mAdapter;
    /**
     * Replaced by reference each time the view model emits, so the load-more callback always reads
     * the last element of the latest list.
     */
    private ArrayList<PostBean> postBeans = new ArrayList<>();
    /**
     * Mirrors the view model's flag; while it is false, the adapter's load-more requests are
     * ignored.
     */
    private boolean isNeedLoadMore = true;
    /**
     * Waits 500 ms, then passes the note id of the last loaded post as the time tag. For example,
     * if the last post has note id 9120, the request carries 9120, whereas refreshAllContent
     * passes -1 for the first page. An empty list skips the request because there is no last id to
     * page from.
     */
    private SocialCardAdapter.OnLoadMoreListener onLoadMoreListener = () -> {
        if (isNeedLoadMore) {
            new Handler().postDelayed(() -> {
                try {
                    if (postBeans.size() == 0) {
                        return;
                    }
                    long timeTag = postBeans.get(postBeans.size() - 1).getNoteId();
                    // The same -1 check as in refreshAllContent picks the general feed request or
                    // the single-user request.
                    if (this.targetUserId == -1L) {
                        socialViewModel.getSocialPost(this.account, timeTag);
                    } else {
                        socialViewModel.getSocialUserPost(this.account, this.targetUserId, timeTag);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 500);
        }
    };
    private BottomSheetDialog mBottomSheetDialog;
    private BottomSheetBehavior mBehavior;
    private String account;

    /**
     * -1 for the general feed, otherwise the user whose posts are listed; saved in
     * onSaveInstanceState so it survives re-creation.
     */
    private long targetUserId;

    /**
     * The framework re-creates fragments through this no-argument constructor, which starts at -1;
     * onCreate then restores the real target from the saved state.
     */
    public SocialUserFragment() {
        this(-1L);
    }

    public SocialUserFragment(long targetUserId) {
        this.targetUserId = targetUserId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The field's current value is the default, so a bundle without the key leaves the
            // target unchanged.
            targetUserId = savedInstanceState.getLong("targetUserId", targetUserId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("targetUserId", targetUserId);
    }

    public long getTargetUserId() {
        return targetUserId;
    }

    /**
     * Only stores the id; the list is not reloaded until refreshAllContent runs.
     */
    public void setTargetUserId(long targetUserId) {
        this.targetUserId = targetUserId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.social_fragment, container, false);
        // The view model is scoped to this fragment, and refreshAllContent below depends on it
        // being set, since it returns early while it is null.
        socialViewModel = new ViewModelProvider(this).get(SocialViewModel.class);
        account = PreferenceUtil.getInstance().getMainAccount();
        // Binds to the browser's Custom Tabs service ahead of time; the result is only logged, and
        // links still open through a plain intent until the client arrives.
        boolean warmupPackage = connectAndInitialize("com.android.chrome");
        Log.d(TAG, "warm up chrome:" + warmupPackage);

        refreshAllContent();
        return binding.getRoot();
    }

    /**
     * Returns whether the bind request was accepted, not whether the service is connected. The
     * client arrives later in onCustomTabsServiceConnected, so customTabsClient stays null until
     * then. A SecurityException from the bind counts as not connected.
     */
    public boolean connectAndInitialize(String packageName) {
        if (packageName == null) return false;
        // Initiates service binding.
        CustomTabsServiceConnection mConnection = new CustomTabsServiceConnection() {
            @Override
            public final void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                customTabsClient = client;
                // Asks the service to warm up the browser with flags 0.
                client.warmup(0L);
                // The client is kept after warm-up, so the service binding can be released.
                SecureCommApplication.getInstance().getApplicationContext().unbindService(this);
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {

            }
        };

        boolean connected;
        try {
            connected = CustomTabsClient.bindCustomTabsService(SecureCommApplication.getInstance().getApplicationContext(), packageName, mConnection);
        } catch (SecurityException e) {
            connected = false;
        }
        return connected;
    }

    /**
     * The host activity must implement this interface; onAttach enforces it, and the click
     * handlers call mListener directly.
     */
    public interface OnSocialFragmentInteractionListener {
        void doEditPost(PostBean post);

        void doGoPostDetail(PostBean post);

        void onShowSocialLikeComment(PostBean post);

        void showErrorToast(int errorCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The account is read here as well as in onCreateView, since onAttach runs first and later
        // calls use it.
        account = PreferenceUtil.getInstance().getMainAccount();
        if (context instanceof OnSocialFragmentInteractionListener) {
            mListener = (OnSocialFragmentInteractionListener) context;
        } else {
            // Throwing here stops a host that lacks the listener right at attach time, instead of
            // failing later on a click.
            throw new RuntimeException(context.toString() + " must implement OnSafeBoxFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the adapter from the GlobalData cache each time the fragment resumes. This
        // relies on mAdapter having been created in onViewCreated, which runs before onResume.
        refreshFromPostCache();
    }

    /**
     * Clears the view model's current list, then requests the first page with -1 as the time tag.
     * The null check covers calls made before onCreateView has created the view model, such as
     * from onHiddenChanged.
     */
    public void refreshAllContent() {
        if (socialViewModel == null) {
            return;
        }
        if (this.targetUserId == -1L) {
            socialViewModel.setCurrentPostBeans(new ArrayList<>());
            socialViewModel.getSocialPost(account, -1);
        } else {
            socialViewModel.setCurrentPostBeans(new ArrayList<>());
            socialViewModel.getSocialUserPost(account, this.targetUserId, -1);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When a hide/show transaction makes the fragment visible again, the whole feed is fetched
        // again from the first page.
        if (!hidden) {
            refreshAllContent();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The header with the user's own avatar is shown only on the general feed.
        if (this.targetUserId == -1L) {
            binding.socialSelfView.setVisibility(View.VISIBLE);
        } else {
            binding.socialSelfView.setVisibility(View.GONE);
        }
        handleImgThumb(binding.socialSelfImg);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.recyclerView.setHasFixedSize(true);
        // The adapter starts with the current, usually empty, list; later lists arrive through
        // setData in the postBeans observer.
        mAdapter = new SocialCardAdapter(getContext(), postBeans, socialViewModel, account);
        binding.recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new SocialCardAdapter.OnItemClickListener() {

            @Override
            public void onItemCreatorImgClick(View v, PostBean postBean) {
            }

            @Override
            public void onItemTextContentClick(View v, PostBean postBean) {

            }

            @Override
            public void onItemLikeClick(View v, PostBean postBean) {
                socialViewModel.handleIsLike(postBean, account);

            }

            @Override
            public void onItemChatClick(View v, PostBean postBean) {
                mListener.doGoPostDetail(postBean);
            }

            @Override
            public void onItemShareClick(View v, PostBean postBean) {
                goSharePost(postBean);
            }

            @Override
            public void onItemMoreClick(View v, PostBean postBean, int position) {
                showMoreBottomSheet(postBean, position);
            }

            @Override
            public void onItemLikeCommentClick(View v, PostBean postBean) {
                mListener.doGoPostDetail(postBean);
            }

            @Override
            public void socialGalleryImgClick(PostFileBean postFileBean, ArrayList<PostFileBean> postFileBeanList) {
                // A file with an empty URL opens nothing.
                if (!postFileBean.getFileUrl().isEmpty()) {
                    goImageFullScreenActivity(postFileBean, postFileBeanList);
                }
            }

            @Override
            public void socialGalleryVideoClick(PostFileBean postFileBean, ArrayList<PostFileBean> postFileBeanList) {
                if (!postFileBean.getFileUrl().isEmpty()) {
                    goImageFullScreenAndPlayVideo(postFileBean, postFileBeanList);
                }
            }

            @Override
            public void onOpenFile(File targetFile) {
                openFile(targetFile, targetFile.getName());
            }


            @Override
            public void onOpenFile(File targetFile, String name) {
                openFile(targetFile, name);
            }

            @Override
            public void onPlayVideo(String videoFile, PostFileBean postFileBean) {
                playVideo(videoFile, postFileBean);
            }

            @Override
            public void onUrlPreviewClick(String url) {
                // Sent through customStartActivity, so the link opens in a Custom Tab when the
                // client is ready and through a plain intent otherwise.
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

        socialViewModel.isLoading.observe(getViewLifecycleOwner(), isLoading -> {
            if (isLoading) {
                showRefreshProgress();
            } else {
                hideRefreshProgress();
            }
        });

        // Null emissions are ignored. A non-empty list hides the empty page, replaces the adapter
        // data, resets the adapter's loaded flag and attaches the load-more scroll handling and
        // listener again on each emission. An empty list shows the empty page but leaves the
        // adapter's data as it was.
        socialViewModel.postBeans.observe(getViewLifecycleOwner(), newPostBeans -> {
            if (newPostBeans != null) {
                this.postBeans = newPostBeans;
                AndroidUtilities.runOnUIThread(() -> {
                    if (newPostBeans.size() > 0) {
                        binding.socialEmptyLayout.setVisibility(View.GONE);
                        mAdapter.setData(newPostBeans);

                        mAdapter.setLoaded();
                        mAdapter.setLoadMore(binding.recyclerView);
                        mAdapter.setOnLoadMoreListener(onLoadMoreListener);
                    } else {
                        ///Show Empty page
                        binding.socialEmptyLayout.setVisibility(View.VISIBLE);
                    }

                });
            }
        });
        // Keeps the field used by onLoadMoreListener in step with the view model.
        socialViewModel.isNeedLoadMore.observe(getViewLifecycleOwner(), isNeedLoadMore -> this.isNeedLoadMore = isNeedLoadMore);

        binding.swipeRefreshLayout.setOnRefreshListener(this);
        binding.swipeRefreshLayout.setColorSchemeResources(R.color.colorDarkGreenBlue, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Reads the per-account post list from GlobalData and gives it to the adapter. mAdapter must
     * already exist, so this is only valid after onViewCreated.
     */
    public void refreshFromPostCache() {
        ArrayList<PostBean> newPostBeans = GlobalData.getInstance(account).getSocialUserPostBeanList();
        mAdapter.setData(newPostBeans);
    }

    /**
     * Uses the saved large ("l") thumbnail when a thumb key is stored and the file exists. It
     * falls back to ImageCache.getPhoto built from the account and nickname when either check
     * fails or the cache returns no bitmap. A tap opens SocialActivity for the user's own account
     * id and nickname.
     */
    private void handleImgThumb(ImageView profileView) {
        if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && new File(PictureUtil.getMyThumbPath("l", account)).exists()) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                profileView.setImageBitmap(bitmap);
            } else {
                profileView.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
            }
        } else {
            profileView.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
        }
        profileView.setOnClickListener(view -> {

            Intent intent = new Intent(getActivity(), SocialActivity.class);
            intent.putExtra("KEY_TARGET_USER_ID", PreferenceUtil.getInstance().getAccountId(account));
            intent.putExtra("KEY_TARGET_USER_DISPLAY_NAME", PreferenceUtil.getInstance().getNickName(account));
            getActivity().startActivity(intent);
        });
    }

    public void openFile(File downloadFile, String fileName) {
        FileDownloader.openFileWhitChooser(getActivity(), downloadFile, fileName);
    }

    public void playVideo(String videoFile, PostFileBean postFileBean) {
        VideoDownloader.playVideoPath(videoFile, getActivity(), postFileBean);
    }

    /**
     * Stores the post's whole gallery in GlobalData under its note id; the intent carries only the
     * tapped file and media type 1.
     */
    public void goImageFullScreenActivity(PostFileBean postFileBean, ArrayList<PostFileBean> postFileBeanList) {
        GlobalData.getInstance(account).putSocialPostImageList(postFileBean.getNoteId(), postFileBeanList);

        Intent intent = new Intent(getActivity(), ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", postFileBean);
        intent.putExtra("PARAM_MEDIA_TYPE", 1);
        startActivity(intent);
    }

    /**
     * Same as goImageFullScreenActivity, and also sets PARAM_IS_NEED_PLAY_NOW to true; the media
     * type is also 1.
     */
    public void goImageFullScreenAndPlayVideo(PostFileBean postFileBean, ArrayList<PostFileBean> postFileBeanList) {
        GlobalData.getInstance(account).putSocialPostImageList(postFileBean.getNoteId(), postFileBeanList);

        Intent intent = new Intent(getActivity(), ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", postFileBean);
        intent.putExtra("PARAM_MEDIA_TYPE", 1);
        intent.putExtra("PARAM_IS_NEED_PLAY_NOW", true);
        startActivity(intent);
    }


    @Override
    public void onRefresh() {
        refreshAllContent();
    }

    /**
     * Posted through runOnUIThread, so the view model observers and network callbacks can call it
     * as well as UI handlers.
     */
    private void showRefreshProgress() {
        AndroidUtilities.runOnUIThread(() -> {
            if (binding.swipeRefreshLayout != null) {
                binding.swipeRefreshLayout.setRefreshing(true);
            }
        });

    }

    private void hideRefreshProgress() {
        AndroidUtilities.runOnUIThread(() -> {
            if (binding.swipeRefreshLayout != null) {
                binding.swipeRefreshLayout.setRefreshing(false);
            }
        });

    }
    /**
     * A null post is ignored. Otherwise the post is serialised to a JSON string and passed to
     * ForwardActivity with the SharePost message type.
     */
    private void goSharePost(PostBean postBean) {
        if (postBean == null) {
            return;
        }

        String msg = createSharePostMessage(postBean);

        Intent intent = new Intent(getActivity(), ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.SharePost);
        bundle.putString("PARAM_MESSAGE", msg);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The creator is the signed-in account for the user's own posts and otherwise the contact's
     * account name. The display name comes from preferences for the own account and from the
     * database contact for others; it is left out when no contact is found. file_count counts
     * every file, while only the first image and the first other file are described. Any JSON
     * exception is swallowed, so the returned string holds whatever fields were added before it.
     */
    private String createSharePostMessage(PostBean postBean) {

        String creatorName = account;
        String creatorDisplayName = "";
        if (!postBean.isOwnerAccount()) {
            creatorName = postBean.getContact().getAccountName();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("note_id", postBean.getNoteId());
            jsonObject.put("creator_name", creatorName);
            if (creatorName.equals(account)) {
                creatorDisplayName = PreferenceUtil.getInstance().getNickName(account);
                jsonObject.put("creator_display_name", creatorDisplayName);
            } else {
                Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(creatorName);
                if (contact != null) {
                    creatorDisplayName = contact.getDisplayName();
                    jsonObject.put("creator_display_name", creatorDisplayName);
                }
            }
            jsonObject.put("msg", postBean.getMsg());
            jsonObject.put("like_count", postBean.getLikeCount());
            jsonObject.put("file_count", postBean.getFiles().size());
            if (postBean.getFiles().size() > 0) {
                addNoteFileAndImage(jsonObject, postBean.getFiles(), postBean.getZipPassword());
            }
        }catch (Exception e){

        }

        return jsonObject.toString();
    }

    /**
     * Picks the first file for which Tools.isImageFileName is true and the first file for which it
     * is false, and stops scanning once both are found. For example, with files [image, document,
     * image], the loop stops at the second entry. Both entries carry the post's zip password.
     */
    private void addNoteFileAndImage(JSONObject jsonObject, List<PostFileBean> postFileBeans, String zipPassword){
        PostFileBean img = null;
        PostFileBean file = null;
        for (PostFileBean p : postFileBeans) {
            if (Tools.isImageFileName(p.getFilename())) {
                if(img == null ){
                    img = p;
                }
            } else {
                if(file == null) {
                    file = p;
                }
            }
            if(img != null && file != null){
                break;
            }
        }

        if (img != null){
            try {
                JSONObject imgObject = new JSONObject();
                imgObject.put("file_name", img.getFilename());
                imgObject.put("object_id", img.getObjectId());
                imgObject.put("creator_id", img.getCreatorId());
                imgObject.put("size", img.getSize());
                imgObject.put("zip_password", zipPassword);
                jsonObject.put("img", imgObject);
            }catch (Exception e){

            }
        }

        if (file != null){
            try {
                JSONObject fileObject = new JSONObject();
                fileObject.put("file_name", file.getFilename());
                fileObject.put("object_id", file.getObjectId());
                fileObject.put("creator_id", file.getCreatorId());
                fileObject.put("size", file.getSize());
                fileObject.put("zip_password", zipPassword);
                jsonObject.put("file", fileObject);
            }catch (Exception e){

            }
        }

    }

    /**
     * Builds a new dialog on every call.
     */
    private void showMoreBottomSheet(PostBean postBean, int position) {
        //avoid bottom sheet dialog which shows resumed
        mBehavior = BottomSheetBehavior.from(binding.bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View dialogView = getLayoutInflater().inflate(R.layout.social_post_more_sheet_list, null);
        LinearLayout lytEditPost = dialogView.findViewById(R.id.lyt_edit_post);
        lytEditPost.setOnClickListener(view -> {
            mListener.doEditPost(postBean);
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        LinearLayout lytDeletePost = dialogView.findViewById(R.id.lyt_delete_post);
        lytDeletePost.setOnClickListener(view -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            showConfirmDeletePostDialog(postBean, position);
        });
        LinearLayout lytBlockPost = dialogView.findViewById(R.id.lyt_block_post);
        lytBlockPost.setOnClickListener(view -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            doBlockContact(postBean);
        });

        LinearLayout lytCancel = dialogView.findViewById(R.id.lyt_cancel);
        lytCancel.setOnClickListener(view -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        /* Only the owner of a posted note can edit and delete it */
        if (postBean.getNoteId() != 0 && postBean.isOwnerAccount()) {
            lytEditPost.setVisibility(View.VISIBLE);
            lytDeletePost.setVisibility(View.VISIBLE);
            lytBlockPost.setVisibility(View.GONE);
        } else {
            lytEditPost.setVisibility(View.GONE);
            lytDeletePost.setVisibility(View.GONE);
            lytBlockPost.setVisibility(View.VISIBLE);
        }


        // The dialog is built from getActivity(), so this must run while the fragment is attached.
        mBottomSheetDialog = new BottomSheetDialog(getActivity());
        mBottomSheetDialog.setContentView(dialogView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        // The dismiss listener clears the field, so the null checks in the entry handlers skip
        // dismiss once the sheet is already gone.
        mBottomSheetDialog.setOnDismissListener(dialog ->
                mBottomSheetDialog = null);
    }
    /**
     * Does nothing when the post's creator is not a stored contact. Sends a one-entry block
     * request that uses the bot account id for bots and the user id for people, with isBlock set
     * to 1. Only a status of 1 with that id listed in message.successes updates the database,
     * flags the contact, stores it in GlobalData and finishes the host activity. Other statuses
     * are ignored, parse errors are reported to Crashlytics, and a request error shows toast code
     * -1.
     */
    private void doBlockContact(PostBean postBean) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByUserId(postBean.getCreatorId());
        if (contact == null) {
            return;
        }
        JSONArray blockContactListJson = new JSONArray();
        JSONObject paramJson;
        try {
            paramJson = new JSONObject();
            paramJson.put("contactType", (contact.isBotAccount() ? "bot" : "person"));
            paramJson.put("targetId", (contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId()));
            paramJson.put("isBlock", 1);
            blockContactListJson.put(paramJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AccountManager.getInstance().setContactBlock(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), blockContactListJson)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    try {
                        int statusCode = jsonObject.getInt("status");
                        if (statusCode == 1) {
                            JSONArray resultArray = jsonObject.getJSONObject("message").getJSONArray("successes");
                            if (Tools.isContains(resultArray, contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId())) {
                                SecureCommDBManager.getInstance(account).updateContactStatusAndBlock(contact.getAccountName(), contact.getStaus(), true);
                                contact.setBlock(true);
                                /* update contact data in GlobalData contacts */
                                GlobalData.getInstance(account).addContact(contact);
                                getActivity().finish();
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }, throwable -> {
                    mListener.showErrorToast(-1);
                });

    }

    private void showConfirmDeletePostDialog(PostBean postBean, int position) {
        // The question is built from two string resources, for example "Delete Post?".
        String message = getResources().getString(R.string.btn_delete) + " " + getResources().getString(R.string.action_post) + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),  Tools.getResourceId(getContext(), R.attr.customDialogStyleMoreWidth));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            // Ownership is checked again when the user confirms, so only the user's own posts
            // reach deletePost.
            if (postBean.isOwnerAccount()) {
                deletePost(postBean, position);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    /**
     * A note id of 0 never reaches the server; it only sets the create-post or new-feature
     * preference flag. A status of 1 or 800 counts as success. Any other status is shown through
     * showErrorToast, a response parse error as -2, and a failed request as -1.
     */
    private void deletePost(PostBean postBean, int position) {
        showRefreshProgress();

        if (postBean.getNoteId() == 0) {
            PreferenceUtil.getInstance().setHasCreatePostOrSeenNewFeaturePrompt(true);
            return;
        }
        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                hideRefreshProgress();
                JSONObject jsonObject = (JSONObject) response;
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 1 || status == 800) {
                        // The cache is updated on the UI thread, then refreshFromPostCache
                        // replaces the adapter data there.
                        AndroidUtilities.runOnUIThread(() -> {
                            ArrayList<PostBean> postList = GlobalData.getInstance(account).getSocialUserPostBeanList();
                            int index = -1;
                            // The scan does not stop early, so if note ids repeat, the last
                            // matching post is removed; no match leaves the list unchanged.
                            for (int i = 0; i < postList.size(); i++) {
                                if (postList.get(i).getNoteId() == postBean.getNoteId()) {
                                    index = i;
                                }
                            }
                            if (index > -1) {
                                postList.remove(index);
                            }

                            // Writing the list back and then calling refreshFromPostCache makes
                            // the adapter show the cache without the deleted post.
                            GlobalData.getInstance(account).setSocialUserPostBeanList(postList);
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
        AccountManager.getInstance().deletePost(onResponseListener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), postBean.getNoteId());
    }

    /**
     * Intents that are not ACTION_VIEW go straight to startActivity. View intents open in a Custom
     * Tab once customTabsClient is set, and otherwise through a plain startActivity.
     */
    protected void customStartActivity(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            // Requests for this one fixed address are dropped without opening anything.
            if (uri.toString().equals("www.messenger.example/detect.html")) {
                return;
            }

            if ((customTabsClient == null)) {
                try {
                    super.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no handler installed, a mailto link shows a toast; other links only
                    // print the exception.
                    if (uri.toString().contains("mailto")) {
                        Toast.makeText(getActivity(), "There are no email applications installed.", Toast.LENGTH_SHORT).show();
                    }
                    e.printStackTrace();
                }
                return;
            }
            // Each callback override only passes the event to the superclass.
            CustomTabsSession session = customTabsClient.newSession(new CustomTabsCallback() {
                @Override
                public void onNavigationEvent(int navigationEvent, Bundle extras) {
                    super.onNavigationEvent(navigationEvent, extras);
                }

                @Override
                public void extraCallback(String callbackName, Bundle args) {
                    super.extraCallback(callbackName, args);
                }

                @Override
                public void onMessageChannelReady(Bundle extras) {
                    super.onMessageChannelReady(extras);
                }

                @Override
                public void onPostMessage(String message, Bundle extras) {
                    super.onPostMessage(message, extras);
                }
            });
            CustomTabsIntent.Builder builder;
            if (session != null) {
                // Tells the browser that this URI is likely to open next, before the tab is
                // launched.
                session.mayLaunchUrl(uri, null, null);
                builder = new CustomTabsIntent.Builder(session);
            } else {
                builder = new CustomTabsIntent.Builder();
            }
            CustomTabsIntent customTabsIntent = builder.build();
            try {
                // If no activity can show the Custom Tab, the original view intent is started
                // instead.
                customTabsIntent.launchUrl(getActivity(), uri);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                super.startActivity(intent);
            }
            return;

        }
        super.startActivity(intent);
    }
}
