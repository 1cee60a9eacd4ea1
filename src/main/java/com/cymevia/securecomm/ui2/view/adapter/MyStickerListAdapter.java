/*
 * Lists sticker products, each row showing a localized title and one animated sticker, with delete
 * and open taps passed to one listener. For a product with more than one sticker, the
 * second-to-last sticker plays from a local file, or is downloaded first when that file is
 * missing. A tag under R.id.stickerImg holds the productId/stickerId key a row should show, and
 * download callbacks draw only while that tag still matches, so a recycled row skips results for a
 * sticker it no longer shows. If the Lottie view reports a failure, the sticker is loaded again
 * through the still-image path.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieListener;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.db.data.StickerProductBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyStickerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class OriginalViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout stickerFrame;
        public ImageView moveImg;
        public LottieAnimationView stickerImg;
        public ImageView deleteImg;
        public TextView textTitle;
        public TextView textPrice;

        public OriginalViewHolder(View v) {
            super(v);
            stickerFrame = v.findViewById(R.id.stickerFrame);
            moveImg = v.findViewById(R.id.moveImg);
            stickerImg = v.findViewById(R.id.stickerImg);
            deleteImg = v.findViewById(R.id.deleteImg);
            textTitle = v.findViewById(R.id.textTitle);
            textPrice = v.findViewById(R.id.textPrice);

        }
    }
    private static final String TAG = MyStickerListAdapter.class.getSimpleName();

    private Context mContext;
    private List<StickerProductBean> stickerProductList = new ArrayList<>();
    private OnDeleteStickerListener mOnDeleteStickerListener;
    /**
     * Passed with the product and sticker ids to every download request.
     */
    private String account;

    public MyStickerListAdapter(Context context, String account, List<StickerProductBean> list) {
        stickerProductList = list;
        this.account = account;
        mContext = context;
    }

    public void setOnDeleteStickerListener(OnDeleteStickerListener mOnDeleteStickerListener) {
        this.mOnDeleteStickerListener = mOnDeleteStickerListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_sticker, parent, false);
        return new OriginalViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StickerProductBean data = stickerProductList.get(position);
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder view = (OriginalViewHolder) holder;

            // load sticker image, downloading it if missing
            view.stickerImg.setTag(R.id.stickerImg, null);
            // Products with zero or one sticker load nothing; the tag was cleared above, so
            // pending downloads for this row stop drawing, though its previous image stays.
            if (data.getStickers().size() > 1) {
                // Second-to-last entry: with 5 stickers this is index 3.
                StickerBean stickerBean = data.getStickers().get(data.getStickers().size() - 2);
                loadStickerImg(view.stickerImg, stickerBean);
            }

            setTitle(view.textTitle, data.getLocal());

            //delete sticker
            view.deleteImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnDeleteStickerListener != null) {
                        // Reads the list at click time with the position captured at bind time.
                        mOnDeleteStickerListener.onItemClick(v, stickerProductList.get(position));
                    }
                }
            });

            // go to sticker info
            view.stickerFrame.setOnClickListener(view1 -> {
                if (mOnDeleteStickerListener != null) {
                    // A tap anywhere in the row frame opens the product through the same listener.
                    mOnDeleteStickerListener.onGoStickerInfo(view1, stickerProductList.get(position));
                }
            });
        }
    }

    /**
     * Starts from the "eng" object and swaps in the locale's object only when present, so unlisted
     * locales and missing languages show the eng title. Any exception, such as a missing eng or
     * title key or a null object, is swallowed and the TextView keeps its old text, which on a
     * recycled row is another product's title.
     */
    private void setTitle(TextView textTitle, JSONObject jsonObject) {
        try {
            JSONObject jsonObjectTextTitle = jsonObject.getJSONObject("eng");
            // A null locale makes the switch throw, which the catch below absorbs.
            switch (PreferenceUtil.getInstance().getLocale()) {
                case "en":
                    break;
                case "zh_TW":
                    if (jsonObject.has("cht")) {
                        jsonObjectTextTitle = jsonObject.getJSONObject("cht");
                    }
                    break;
                case "zh_CN":
                    if (jsonObject.has("chs")) {
                        jsonObjectTextTitle = jsonObject.getJSONObject("chs");
                    }
                    break;
                case "vi_VN":
                    if (jsonObject.has("vi")) {
                        jsonObjectTextTitle = jsonObject.getJSONObject("vi");
                    }
                    break;
                case "tai_TH":
                    if (jsonObject.has("th")) {
                        jsonObjectTextTitle = jsonObject.getJSONObject("th");
                    }
                    break;
                case "ja_JP":
                    if (jsonObject.has("ja")) {
                        jsonObjectTextTitle = jsonObject.getJSONObject("ja");
                    }
                    break;
            }
            textTitle.setText(jsonObjectTextTitle.getString("title"));
        } catch (Exception e) {
        }
    }

    /**
     * The key is stored before any file or network work so every later callback can compare
     * against it.
     */
    private void loadStickerImg(LottieAnimationView stickerImg, StickerBean stickerBean) {
        String stickerKey = stickerBean.getProductId() + "/" + stickerBean.getStickerId();
        stickerImg.setTag(R.id.stickerImg, stickerKey);
        // On a playback failure the casts select the ImageView overload, which compares against
        // the same stored key but reads getStickerPath and draws a still image.
        stickerImg.setFailureListener(new LottieListener<Throwable>() {
            @Override
            public void onResult(Throwable result) {
                loadStickerImg((ImageView)stickerImg, (StickerBean) stickerBean);
            }
        });

        // getStickerPathByType gives the animated file; the fallback overload reads getStickerPath
        // instead.
        File imgFile = new File(GlobalData.getStickerPathByType(stickerBean.getProductId(), stickerBean.getStickerId()));
        if(imgFile.exists()){
            Tools.displaySticker(mContext, stickerImg, imgFile.getAbsolutePath());
        }
        else {
            // Blanks a recycled row until the download arrives. The plain tag is cleared too, so a
            // later bind of the sticker that row played starts its animation again.
            stickerImg.setImageDrawable(null);
            stickerImg.setTag(null);
            // The file is read from imgFile only once the request reports success.
            FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object data) {
                    // The row was rebound to another sticker or cleared in the meantime, so this
                    // result is dropped.
                    if (!stickerKey.equals(stickerImg.getTag(R.id.stickerImg))) {
                        return;
                    }
                    Tools.displaySticker(mContext, stickerImg, imgFile.getAbsolutePath());
                }

                @Override
                public void onRequestFail(Exception ex) {
                    // Failures are only logged; the row stays blank and nothing retries.
                    Log.i(TAG, "onRequestFail: " + ex.toString());
                }
            }, stickerBean.getProductId(), stickerBean.getStickerId(), null, account);
        }
    }

    /**
     * Sets no tag of its own and relies on the key left by the Lottie overload; a view whose keyed
     * tag was cleared ignores its own download.
     */
    private void loadStickerImg(ImageView stickerImg, StickerBean stickerBean) {
        String stickerKey = stickerBean.getProductId() + "/" + stickerBean.getStickerId();
        File imgFile = new File(GlobalData.getStickerPath(stickerBean.getProductId(), stickerBean.getStickerId()));
        if(imgFile.exists()){
            Tools.displayImageFromFilePathWithNoGlide(mContext, stickerImg, imgFile.getAbsolutePath());
        }
        else {
            // Same download request as the Lottie path, but success draws through
            // displayImageFromFilePathWithNoGlide.
            FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object data) {
                    if (!stickerKey.equals(stickerImg.getTag(R.id.stickerImg))) {
                        return;
                    }
                    Tools.displayImageFromFilePathWithNoGlide(mContext, stickerImg, imgFile.getAbsolutePath());
                }

                @Override
                public void onRequestFail(Exception ex) {
                    Log.i(TAG, "onRequestFail: " + ex.toString());
                }
            }, stickerBean.getProductId(), stickerBean.getStickerId(), null, account);
        }
    }
    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts every product, including those with too few stickers to show an image.
        return stickerProductList.size();
    }

    /**
     * Both callbacks receive the tapped view and the product read from the list at click time.
     */
    public interface OnDeleteStickerListener {
        void onItemClick(View view, StickerProductBean product);

        void onGoStickerInfo(View view, StickerProductBean product);
    }

    /**
     * Replaces the list reference and redraws all rows.
     */
    public void setData(List<StickerProductBean> productList) {
        this.stickerProductList = productList;
        notifyDataSetChanged();
    }

}
