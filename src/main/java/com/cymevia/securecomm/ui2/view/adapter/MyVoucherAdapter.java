package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.MyVoucherData;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists MyVoucherData rows with name, expiry and creation dates, image and status label, and
 * reports taps on a row.
 */
public class MyVoucherAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout myVoucherItemFrame;
        public ImageView voucherImg;
        public TextView voucherTitle;
        public TextView voucherDesc;
        public TextView voucherDesc2;
        public TextView voucherStatusTxt;
        public OriginalViewHolder(View v) {
            super(v);
            myVoucherItemFrame = v.findViewById(R.id.myVoucherItemFrame);
            voucherImg = v.findViewById(R.id.voucherImg);
            voucherTitle = v.findViewById(R.id.voucherTitle);
            voucherDesc = v.findViewById(R.id.voucherDesc);
            voucherDesc2 = v.findViewById(R.id.voucherDesc2);
            voucherStatusTxt = v.findViewById(R.id.voucherStatusTxt);
        }
    }

    private SimpleDateFormat dateFormat;
    private List<MyVoucherData> items = new ArrayList<>();

    private Context ctx;
    private OnItemClickListener mOnItemClickListener;

    public MyVoucherAdapter(Context ctx, List<MyVoucherData> items) {
        this.items = items;
        this.ctx = ctx;
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // create a new view
        View v = null;


        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_voucher_list_item, parent, false);
        return new OriginalViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder view = (OriginalViewHolder) holder;

            MyVoucherData data = items.get(position);

            view.voucherTitle.setText(data.getName());

            // The text is the localized label, a space, and the formatted expiry date.
            String voucherExpireTxt = Tools.getMarketingDrawText("marketing_my_prize_expired") + " " + Tools.getChineseDateTimeYMDStr(data.getExpireTime());
            view.voucherDesc.setText(voucherExpireTxt);

            // This is built the same way as the expiry line, but with the creation time.
            String voucherCreateTxt = Tools.getMarketingDrawText("marketing_my_prize_create") + " " + Tools.getChineseDateTimeYMDStr(data.getCreateTime());
            view.voucherDesc2.setText(voucherCreateTxt);

            // Only status 1 hides the label, and every other value shows it. The visibility is set
            // on each bind because holders are recycled.
            view.voucherStatusTxt.setVisibility(
                    data.getStatus() == 1 ? View.GONE: View.VISIBLE
                    );

            // The image is requested from the URL again on every bind, including rebinds of
            // recycled holders.
            Tools.displayImageFromUrl(ctx, view.voucherImg, data.getImgUrl());


            // The position captured at bind time is used when the click happens. It stays correct
            // only while the list is replaced through setItems.
            view.myVoucherItemFrame.setOnClickListener(view1 -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view1, items.get(position), position);
                }
            });

        }

    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * This swaps the list reference and rebinds all rows.
     */
    public void   setItems(List<MyVoucherData> data){
        this.items = data;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, MyVoucherData data, int pos);
    }

}
