/*
 * Lists sticker products with an animated preview, a localized title, an owned-or-download icon
 * and a "new" red dot. A product counts as owned when its id is in myOrderList, and as new when
 * its id as a String is in the account's new-sticker set from GlobalData. Taps go to
 * OnAddStickerListener: the download icon of a product not yet owned calls onAddSticker, and the
 * whole frame calls onGoStickerInfo. Previews come from a local file or are downloaded first, and
 * the view tag under R.id.stickerImg records which sticker key the view currently wants. A
 * download that finishes after its row has been rebound is therefore ignored. setData swaps in
 * both lists together and redraws everything.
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
import java.util.Set;

import org.json.JSONObject;

public class StickerInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = StickerInfoAdapter.class.getSimpleName();
    private String account;
    private Context mContext;
    /**
     * Product rows in display order; position indexes straight into this list.
     */
    private List<StickerProductBean> stickerProductList = new ArrayList<>();
    private Set<String> newStickedIdList;
    private List<Integer> myOrderList = new ArrayList<>();

    private OnAddStickerListener mOnAddStickerListener;

    public void setOnAddStickerListener(OnAddStickerListener mOnAddStickerListener) {
        this.mOnAddStickerListener = mOnAddStickerListener;
    }

    public interface OnAddStickerListener {
        void onAddSticker(View view, StickerProductBean stickerProductBean);
        void onGoStickerInfo(View view, StickerProductBean stickerProductBean);
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout stickerFrame;
        public LottieAnimationView stickerImg;
        public ImageView statusImg;
        public TextView textTitle;
        public TextView textPrice;
        public View redDot;

        public OriginalViewHolder(View view) {
            super(view);
            stickerFrame = view.findViewById(R.id.stickerFrame);
            stickerImg = view.findViewById(R.id.stickerImg);
            statusImg = view.findViewById(R.id.statusImg);
            textTitle = view.findViewById(R.id.textTitle);
            textPrice = view.findViewById(R.id.textPrice);
            redDot = view.findViewById(R.id.redDot);
        }
    }


    public StickerInfoAdapter(Context context, String account, List<StickerProductBean> stickerProductList, List<Integer> myOrderList) {
        this.stickerProductList = stickerProductList;
        this.account = account;
        this.myOrderList = myOrderList;
        newStickedIdList = GlobalData.getInstance(account).getNewStickerIdList();
        mContext = context;
    }


    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sticker, parent, false);

        return new OriginalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        StickerProductBean stickerProductBean = stickerProductList.get(position);
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder view = (OriginalViewHolder) holder;

            // Blanks the recycled preview and clears its key tag before loading, so a download
            // still pending for the previous product fails its tag check and does not draw into
            // this row.
            view.stickerImg.setImageResource(android.R.color.transparent);
            view.stickerImg.setTag(R.id.stickerImg, null);
            // The preview is the second-to-last sticker of the product; a product with one sticker
            // or none keeps the blank preview.
            if (stickerProductBean.getStickers().size() > 1)
                loadStickerImg(view.stickerImg, stickerProductBean.getStickers().get(stickerProductBean.getStickers().size() - 2));
            setTitle(view.textTitle, stickerProductBean.getLocal());
            if (myOrderList.contains(stickerProductBean.getProductId())) {
                view.statusImg.setImageResource(R.drawable.ic_check);
                // The click listener is cleared for owned products so a recycled row does not keep
                // a download action bound for a different product.
                view.statusImg.setOnClickListener(null);
            } else {
                view.statusImg.setImageResource(R.drawable.ic_download);
                view.statusImg.setOnClickListener((v)->{
                    if (mOnAddStickerListener != null) {
                        mOnAddStickerListener.onAddSticker(v, stickerProductList.get(position));
                    }
                });
            }

            view.stickerFrame.setOnClickListener((v)->{
                if (mOnAddStickerListener != null) {
                    mOnAddStickerListener.onGoStickerInfo(v, stickerProductList.get(position));
                }
            });

            // The new-sticker set holds String ids, so the product id is converted before the
            // lookup.
            if (newStickedIdList.contains(String.valueOf(stickerProductBean.getProductId()))) {
                view.redDot.setVisibility(View.VISIBLE);
            } else {
                view.redDot.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Defaults to the "eng" entry and swaps in the locale's entry only when the JSON has that key;
     * for example, a "zh_TW" locale with no "cht" entry shows the English title. Any JSON error,
     * including a missing "eng" entry, leaves the TextView text as it was.
     */
    private void setTitle(TextView view, JSONObject local) {
        try {JSONObject langJsonObject = local.getJSONObject("eng");
            String locale = PreferenceUtil.getInstance().getLocale();
            switch (locale) {
                case "zh_TW":
                    if (local.has("cht"))
                        langJsonObject = local.getJSONObject("cht");
                    break;
                case "zh_CN":
                    if (local.has("chs"))
                        langJsonObject = local.getJSONObject("chs");
                    break;
                case "vi_VN":
                    if (local.has("vi"))
                        langJsonObject = local.getJSONObject("vi");
                    break;
                case "tai_TH":
                    if (local.has("th"))
                        langJsonObject = local.getJSONObject("th");
                    break;
                case "ja_JP":
                    if (local.has("ja"))
                        langJsonObject = local.getJSONObject("ja");
                    break;
                case "my_MM":
                    if (local.has("my"))
                        langJsonObject = local.getJSONObject("my");
                    break;
                case "en":
                default:
                    break;
            }
            view.setText(langJsonObject.getString("title"));
        } catch (Exception e) {}
    }

    /**
     * The key is tagged before loading so that download callbacks can check it. If Lottie fails,
     * the failure listener casts the view to ImageView, which picks the other overload at compile
     * time and loads the sticker as a plain image instead of retrying this method.
     */
    private void loadStickerImg(LottieAnimationView stickerImg, StickerBean stickerBean) {
        String stickerKey = stickerBean.getProductId() + "/" + stickerBean.getStickerId();
        stickerImg.setTag(R.id.stickerImg, stickerKey);
        stickerImg.setFailureListener(new LottieListener<Throwable>() {
            @Override
            public void onResult(Throwable result) {
                loadStickerImg((ImageView) stickerImg, stickerBean);
            }
        });

        // Path comes from getStickerPathByType, while the plain-image overload reads
        // getStickerPath, so the two fallbacks can look at different files.
        File imgFile = new File(GlobalData.getStickerPathByType(stickerBean.getProductId(), stickerBean.getStickerId()));
        if (imgFile.exists()) {
            Tools.displaySticker(mContext, stickerImg, imgFile.getAbsolutePath());
        } else {
            FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object o) {
                    // Skips drawing when the row has been rebound to another sticker, or blanked,
                    // since the download started.
                    if (!stickerKey.equals(stickerImg.getTag(R.id.stickerImg))) {
                        return;
                    }
                    Tools.displaySticker(mContext, stickerImg, imgFile.getAbsolutePath());
                }

                @Override
                public void onRequestFail(Exception exception) {
                    // Failures are only logged, so the preview stays blank.
                    Log.i(TAG, "onRequestFail: " + exception.toString());
                }
            }, stickerBean.getProductId(), stickerBean.getStickerId(), null, account);
        }
    }

    /**
     * Does not set the tag itself; it relies on the tag the Lottie overload set just before it
     * failed, and the success callback compares against that key.
     */
    private void loadStickerImg(ImageView stickerImg, StickerBean stickerBean) {
        String stickerKey = stickerBean.getProductId() + "/" + stickerBean.getStickerId();
        File imgFile = new File(GlobalData.getStickerPath(stickerBean.getProductId(), stickerBean.getStickerId()));
        if (imgFile.exists()) {
            Tools.displayImageFromFilePathWithNoGlide(mContext, stickerImg, imgFile.getAbsolutePath());
        } else {
            FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object o) {
                    if (!stickerKey.equals(stickerImg.getTag(R.id.stickerImg))) {
                        return;
                    }
                    Tools.displayImageFromFilePathWithNoGlide(mContext, stickerImg, imgFile.getAbsolutePath());
                }

                @Override
                public void onRequestFail(Exception exception) {
                    Log.i(TAG, "onRequestFail: " + exception.toString());
                }
            }, stickerBean.getProductId(), stickerBean.getStickerId(), null, account);
        }
    }

    public int getItemCount() {
        return stickerProductList.size();
    }

    /**
     * Both lists are replaced together because bind checks ownership of the new products against
     * myOrderList.
     */
    public void setData(List<StickerProductBean> listData, List<Integer> myOrderList) {
        stickerProductList = listData;
        this.myOrderList = myOrderList;
        notifyDataSetChanged();
    }
}
