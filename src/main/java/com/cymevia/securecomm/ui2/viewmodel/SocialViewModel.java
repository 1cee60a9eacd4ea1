/*
 * Loads social posts for a feed or for one user's feed, one page per call, and adds each page to a
 * single accumulated list. After each page, the whole list is stored in GlobalData and published
 * to postBeans, and isNeedLoadMore is set when the page held at least loadMorePreTimeCounts posts.
 * Both feed methods add to the same list, so a caller starting a new feed replaces it through
 * setCurrentPostBeans. Liking a post switches it to the opposite of its current liked state
 * through the data model.
 */
package com.cymevia.securecomm.ui2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.model.SocialDataModel;

import java.util.ArrayList;

public class SocialViewModel extends AndroidViewModel {
    private static final String TAG = SocialViewModel.class.getSimpleName();
    public final MutableLiveData<ArrayList<PostBean>> postBeans = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isNeedLoadMore = new MutableLiveData<>();
    /**
     * Threshold for isNeedLoadMore: a page of 20 posts means more may follow, while a page of 12
     * marks the end.
     */
    private static int loadMorePreTimeCounts = 20;

    public final MutableLiveData<Boolean> isLike = new MutableLiveData<>();

    private SocialDataModel socialViewModel;

    public ArrayList<PostBean> currentPostBeans;


    public SocialViewModel(@NonNull Application application) {
        super(application);
        socialViewModel = new SocialDataModel();
        currentPostBeans = new ArrayList<>();

        isLoading.setValue(false);
    }
    public ArrayList<PostBean> getCurrentPostBeans() {
        return currentPostBeans;
    }
    public void setCurrentPostBeans(ArrayList<PostBean> currentPostBeans) {
        this.currentPostBeans = currentPostBeans;
    }
    /**
     * Adds to currentPostBeans without clearing it, so each call extends what earlier calls
     * loaded.
     */
    public void getSocialPost(String account, long lastTime) {
        Log.d(TAG, "getSocialPost");
        isLoading.setValue(true);

        socialViewModel.getSocialPostAction(account, lastTime, (postDatas, position) -> {
            // On a null page the load-more flag is left unchanged, but the list is still
            // republished and loading is cleared.
            if (postDatas != null) {
                //数量等于loadMorePreTimeCounts时，表示还有数据，可以加载更多
                isNeedLoadMore.setValue(postDatas.size() >= loadMorePreTimeCounts);
                Log.d(TAG, "getSocialPost, postDatas: " + postDatas.toString());

                currentPostBeans.addAll(postDatas);

            }
            // GlobalData receives the same list object that is published below, not a copy.
            GlobalData.getInstance(account).setSocialPostBeanList(currentPostBeans);
            // setValue is called directly inside the callback, so this callback must run on the
            // main thread.
            postBeans.setValue(currentPostBeans);
            isLoading.setValue(false);
        });
    }

    /**
     * Adds to the same list as getSocialPost; it stores the list under GlobalData's user-post
     * entry instead.
     */
    public void getSocialUserPost(String account, long userId, long lastTime) {
        Log.d(TAG, "getSocialPost");
        isLoading.setValue(true);

        socialViewModel.getSocialUserPostAction(account, userId, lastTime, (postDatas, position) -> {
            if (postDatas != null) {
                //数量等于loadMorePreTimeCounts时，表示还有数据，可以加载更多
                isNeedLoadMore.setValue(postDatas.size() >= loadMorePreTimeCounts);
                Log.d(TAG, "getSocialUserPost, postDatas: " + postDatas.toString());

                currentPostBeans.addAll(postDatas);

            }
            GlobalData.getInstance(account).setSocialUserPostBeanList(currentPostBeans);
            postBeans.setValue(currentPostBeans);
            isLoading.setValue(false);
        });
    }

    /**
     * The post's current liked flag decides which call is made; this method does not update the
     * flag itself.
     */
    public void handleIsLike(PostBean postBean, String account){
        if(postBean.getIsLiked()){
            socialViewModel.markUnLike(postBean, account);
        }else {
            socialViewModel.markIsLike(postBean, account);
        }
    }


}
