/*
 * Shows a grid of suggested stickers as plain images, plus a settings entry marked by product id
 * -1 that shows a separate settings view instead. Tapping either view calls the same optional
 * listener with the view and the bean at the bound position. When a sticker's static image file is
 * missing, the cell is blanked and the sticker is downloaded through FileManager. On success, the
 * result string is matched against pathList, which initPathList rebuilds from stickerList, to
 * refresh one row or, with no match, all rows.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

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

public class StickerSuggestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = StickerSuggestionAdapter.class.getSimpleName();
    private Context mContext;
    private List<StickerBean> stickerList = new ArrayList<>();
    /**
     * Static-image path per row, at the same index as stickerList; the -1 settings entry gets a
     * path too, though its row never loads one.
     */
    ArrayList<String> pathList = new ArrayList<>();
    private String account;

    public interface OnStickerClickListener {
        void onItemClick(View view, StickerBean sticker);
    }

    private OnStickerClickListener mOnStickerClickListener;
    public void setOnItemClickListener(OnStickerClickListener listener) {
        this.mOnStickerClickListener = listener;
    }

    public StickerSuggestionAdapter(Context context, String account, List<StickerBean> stickerList) {
        this.stickerList = stickerList;
        this.account = account;
        this.mContext = context;
        initPathList();
    }

    private void initPathList() {
        pathList.clear();
        for (int i = 0; i < stickerList.size(); i++) {
            StickerBean stickerBean = stickerList.get(i);
            pathList.add(i, GlobalData.getStickerPath(stickerBean.getProductId(), stickerBean.getStickerId()));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_suggestion_sticker, parent, false);
        return new OriginalViewHolder(rootView);
    }

    public @Override
    void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindHolder(holder, position);
    }

    /**
     * Payloads are ignored, so a payload refresh from a finished download reruns the full bind,
     * including the image load.
     */
    public @Override
    void onBindViewHolder(RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        onBindHolder(holder, position);
    }

    private void onBindHolder(RecyclerView.ViewHolder holder, final int position) {
        StickerBean stickerBean = stickerList.get(position);

        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder viewHolder = (OriginalViewHolder) holder;
            loadStickerImg(viewHolder, stickerBean);
            viewHolder.stickerImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnStickerClickListener != null) {
                        mOnStickerClickListener.onItemClick(v, stickerList.get(position));
                    }
                }
            });
            // Both views report to the same callback with the same bean; a listener can tell them
            // apart by the view passed or by the bean's product id.
            viewHolder.settingsImg.setOnClickListener(new View.OnClickListener() {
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
     * Visibility of both views is set on every bind, in both branches, because a recycled holder
     * may have shown the other kind of row before.
     */
    private void loadStickerImg(OriginalViewHolder viewHolder, StickerBean stickerBean) {
        // A product id of -1 marks the settings entry instead of a sticker
        if (stickerBean.getProductId() == -1) {
            viewHolder.settingsImg.setVisibility(View.VISIBLE);
            viewHolder.stickerImg.setVisibility(View.GONE);
        } else {
            viewHolder.settingsImg.setVisibility(View.GONE);
            viewHolder.stickerImg.setVisibility(View.VISIBLE);
            File file = new File(GlobalData.getStickerPath(
                    stickerBean.getProductId(), stickerBean.getStickerId()));
            if (file.exists()) {
                Tools.displayImageFromFilePathWithNoGlide(mContext, viewHolder.stickerImg, file.getAbsolutePath());
            } else {
                // Blanks the recycled cell so it does not keep showing the previous row's sticker
                // while this one downloads.
                viewHolder.stickerImg.setImageDrawable(null);
                AccountManager.OnResponseListener l = new AccountManager.OnResponseListener() {

                    @Override
                    public void onRequestSuccess(Object resObject) {
                        String accountName = resObject.toString();
                        // The result string is matched against pathList. A match at index 5
                        // refreshes only row 5 with payload "payload 5", and its rebind then finds
                        // the file; no match (-1) refreshes every row.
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
                        // Only logged; the next bind that finds the file missing asks for it
                        // again.
                        Log.i(TAG,"onRequestFail: " + e.toString());
                    }
                };
                FileManager.getInstance().downloadSticker(
                        l, stickerBean.getProductId(), stickerBean.getStickerId(), null, account);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.stickerList.size();
    }

    /**
     * Holds the sticker image and the settings image of one cell; loadStickerImg makes exactly one
     * of them visible.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder{
        public ImageView stickerImg;
        public ImageView settingsImg;

        public OriginalViewHolder(View itemView) {
            super(itemView);

            stickerImg = itemView.findViewById(R.id.stickerImg);
            settingsImg = itemView.findViewById(R.id.settingsImg);
        }
    }

    /**
     * Keeps the given list reference and rebuilds pathList before notifying, so later download
     * callbacks are matched against rows of the new list.
     */
    public void setData(List<StickerBean> list){
        stickerList = list;
        initPathList();
        notifyDataSetChanged();
    }

}
