/*
 * Displays a grid of stickers, one LottieAnimationView cell per StickerBean, and reports taps to
 * an optional listener with the sticker at the tapped position. Binding first looks for the file
 * at the typed sticker path. If that file is absent, binding shows the static image when it exists
 * and asks FileManager to download the sticker. A finished download's result string is looked up
 * in lottiePathList, or in pathList for the static-only fallback; a match refreshes that one row,
 * and no match refreshes every row. Both path lists are rebuilt by initPathList from the current
 * stickerList, so the constructor and setData must assign the list first.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieListener;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = StickerListAdapter.class.getSimpleName();
    private Context mContext;
    private List<StickerBean> stickerList = new ArrayList<>();
    /**
     * Static-image path per row, at the same index as stickerList; used to find which row a
     * finished static-image download belongs to.
     */
    ArrayList<String> pathList = new ArrayList<>();
    /**
     * Path from getStickerPathByType per row, at the same index as stickerList; used to find the
     * row of a finished download started by the Lottie loader.
     */
    ArrayList<String> lottiePathList = new ArrayList<>();
    private String account;

    public StickerListAdapter(Context context, String account, List<StickerBean> stickerList) {
        this.stickerList = stickerList;
        this.account = account;
        this.mContext = context;
        initPathList();
    }

    public interface OnStickerClickListener {
        void onItemClick(View view, StickerBean sticker);
    }

    private OnStickerClickListener mOnStickerClickListener;
    public void setOnItemClickListener(OnStickerClickListener listener) {
        this.mOnStickerClickListener = listener;
    }

    private void initPathList() {
        pathList.clear();
        lottiePathList.clear();
        // Clearing first and adding at index i keeps entry i of both lists in step with
        // stickerList entry i. Two beans with the same product and sticker ids give equal paths,
        // and indexOf later returns only the first of them.
        for (int i = 0; i < stickerList.size(); i++) {
            StickerBean stickerBean = stickerList.get(i);
            pathList.add(i, GlobalData.getStickerPath(stickerBean.getProductId(), stickerBean.getStickerId()));
            lottiePathList.add(i, GlobalData.getStickerPathByType(stickerBean.getProductId(), stickerBean.getStickerId()));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_sticker, parent, false);
        return new OriginalViewHolder(rootView);
    }

    public @Override
    void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindHolder(holder, position);
    }

    /**
     * Payloads are ignored and the row is fully rebound, which is how notifyItemChanged with a
     * payload from a finished download makes the cell load its new file. With RecyclerView's
     * default item animator, the non-empty payload also lets the same holder be rebound in place.
     */
    public @Override
    void onBindViewHolder(RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        onBindHolder(holder, position);
    }

    private void onBindHolder(RecyclerView.ViewHolder holder, final int position) {
        StickerBean stickerBean = stickerList.get(position);

        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder viewHolder = (OriginalViewHolder) holder;
            loadStickerImg(viewHolder.stickerImg, stickerBean);
            // The handler reads stickerList when tapped, using the position captured at bind time,
            // so it reports whatever bean sits at that index then.
            viewHolder.stickerImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnStickerClickListener != null) {
                        mOnStickerClickListener.onItemClick(v, stickerList.get(position));
                    }
                }
            });
        }
    }

    /**
     * Tries the typed sticker file, then the static image. When the typed file is missing, it also
     * requests a download, whether or not the static image was found, and each bind that finds the
     * file missing requests it again.
     */
    private void loadStickerImg(LottieAnimationView stickerImg, StickerBean stickerBean) {
        // Fall back to the static sticker image when the animation cannot be loaded
        stickerImg.setFailureListener(new LottieListener<Throwable>() {
            @Override
            public void onResult(Throwable result) {
                // The cast selects the ImageView overload, which handles only the static image;
                // without it, this call would resolve to this same method again.
                loadStickerImg((ImageView) stickerImg, stickerBean);
            }
        });

        File file = new File(GlobalData.getStickerPathByType(
                stickerBean.getProductId(), stickerBean.getStickerId()));
        if (file.exists()) {
            Tools.displaySticker(mContext, stickerImg, file.getAbsolutePath());
        } else {
            File staticFile = new File(GlobalData.getStickerPath(
                    stickerBean.getProductId(), stickerBean.getStickerId()));
            if (staticFile.exists()) {
                Tools.displayImageFromFilePathWithNoGlide(mContext, stickerImg, staticFile.getAbsolutePath());
            } else {
                // Blanks a recycled cell. The tag is cleared too, so a later bind of the sticker
                // that cell played starts its animation again.
                stickerImg.setImageDrawable(null);
                stickerImg.setTag(null);
            }
            AccountManager.OnResponseListener l = new AccountManager.OnResponseListener() {

                @Override
                public void onRequestSuccess(Object resObject) {
                    String accountName = resObject.toString();
                    // The download's result string is matched against lottiePathList. For example,
                    // if it equals entry 3, only row 3 is refreshed with payload "payload 3", and
                    // its rebind now finds the file; no match gives -1 and every row is refreshed.
                    int position = lottiePathList.indexOf(accountName);
                    Log.i(TAG, "item position: " + position);
                    if (position >= 0) {
                        notifyItemChanged(position, "payload " + position);
                    } else {
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    // Failure is only logged; the cell keeps what it shows until its next bind,
                    // which requests the download again.
                    Log.i(TAG,"onRequestFail: " + e.toString());
                }
            };
            FileManager.getInstance().downloadSticker(
                    l, stickerBean.getProductId(), stickerBean.getStickerId(), null, account);
        }
    }

    /**
     * Shows only the static sticker image. If that file is missing, it requests a download and, on
     * success, refreshes the row whose pathList entry equals the result string, or all rows when
     * none does.
     */
    private void loadStickerImg(ImageView stickerImg, StickerBean stickerBean) {

        File file = new File(GlobalData.getStickerPath(
                stickerBean.getProductId(), stickerBean.getStickerId()));
        if (file.exists()) {
            Tools.displayImageFromFilePathWithNoGlide(mContext, stickerImg, file.getAbsolutePath());
        } else {
            AccountManager.OnResponseListener l = new AccountManager.OnResponseListener() {

                @Override
                public void onRequestSuccess(Object resObject) {
                    String accountName = resObject.toString();
                    int position = pathList.indexOf(accountName);
                    Log.i(TAG, "item position: " + position);
                    if (position >= 0) {
                        notifyItemChanged(position, "payload " + position);
                    } else {
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.i(TAG,"onRequestFail: " + e.toString());
                }
            };
            FileManager.getInstance().downloadSticker(
                    l, stickerBean.getProductId(), stickerBean.getStickerId(), null, account);
        }
    }


    @Override
    public int getItemCount() {
        return this.stickerList.size();
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder{
        public LottieAnimationView stickerImg;

        public OriginalViewHolder(View itemView) {
            super(itemView);

            stickerImg = itemView.findViewById(R.id.stickerImg);
        }
    }

    /**
     * Keeps the given list reference and rebuilds both path lists before notifying, so download
     * callbacks arriving afterwards map onto rows of the new list.
     */
    public void setData(List<StickerBean> list){
        stickerList = list;
        initPathList();
        notifyDataSetChanged();
    }

}
