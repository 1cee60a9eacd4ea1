/*
 * Lists official accounts in a RecyclerView through data binding, with section headers between
 * groups. Each OfficialAccountData is a header or an entry according to its section flag.
 * getItemViewType maps that flag to a view type, onCreateViewHolder wraps the matching binding,
 * and onBindViewHolder binds the data before setting a name and thumbnail, or a title and count.
 * Clicks on entry rows go to the listener given to setOnItemClickListener.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.databinding.ItemOfficialAccountBinding;
import com.cymevia.securecomm.databinding.ItemOfficialAccountSectionBinding;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.model.data.OfficialAccountData;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class OfficialAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = OfficialAccountAdapter.class.getSimpleName();

    private String account;
    /**
     * The constructor keeps the caller's list reference, while setData replaces it with a copy.
     */
    private List<OfficialAccountData> items = new ArrayList<>();

    private Context ctx;
    private OnItemClickListener mOnItemClickListener;
    private final int VIEW_ITEM = 1;
    private final int VIEW_SECTION = 0;

    final static private int thumbSize = 46;

    public OfficialAccountAdapter(Context context, List<OfficialAccountData> items, String account) {
        this.items = items;
        ctx = context;
        this.account = account;
    }


    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Copies the list so later changes to the caller's list don't reach the adapter without a
     * notify.
     */
    public void setData(ArrayList<OfficialAccountData> offCialAccountDatas){
        this.items=new ArrayList<>(offCialAccountDatas);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Headers and entries live in the same list, so positions count both.
        return items.get(position).section ? VIEW_SECTION : VIEW_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        ItemOfficialAccountBinding officialAccountBinding= ItemOfficialAccountBinding.inflate(layoutInflater,parent,false);
        ItemOfficialAccountSectionBinding officialAccountSectionBinding = ItemOfficialAccountSectionBinding.inflate(layoutInflater,parent,false);
        // Both bindings are inflated on every call; only the one matching viewType is wrapped in a
        // holder.
        if (viewType == VIEW_ITEM) {

            return new OriginalViewHolder(officialAccountBinding);
        } else {
            return new SectionViewHolder(officialAccountSectionBinding);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OriginalViewHolder) {
            final OfficialAccountData item = items.get(position);
            OriginalViewHolder view = (OriginalViewHolder) holder;
            ((OriginalViewHolder) holder).bind(item);
            view.binding.officialNameTxt.setText(item.getDisplayName());
            setThumbView(view,item);
            // The listener is called without a null check, so it must be set before any entry row
            // can be clicked. The position is the one captured at bind time.
            view.binding.officialItemLayout.setOnClickListener(v -> mOnItemClickListener.onItemClick(v, item, position));
        } else if(holder instanceof SectionViewHolder){
            final OfficialAccountData item = items.get(position);
            SectionViewHolder view = (SectionViewHolder) holder;
            ((SectionViewHolder) holder).bind(item);
            view.binding.sectionTitleTxt.setText(item.getCategoryTitle());
            // The count is shown as "(n)" only when positive, e.g. 12 becomes "(12)". The else
            // hides it again on recycled headers.
            if(item.getCategoryCount() > 0) {
                String categoryCount = "(" + item.getCategoryCount() + ")";
                view.binding.sectionCountTxt.setVisibility(View.VISIBLE);
                view.binding.sectionCountTxt.setText(categoryCount);
            }else{
                view.binding.sectionCountTxt .setVisibility(View.GONE);
            }
        }
    }

    private void setThumbView(OriginalViewHolder view, OfficialAccountData accountLists) {
        // Any earlier load is cleared and the default avatar set first so a recycled row never
        // keeps an earlier photo. Glide falls back to the same avatar on error.
        GlideApp.with(ctx).clear(view.binding.officialThumbImg);
        view.binding.officialThumbImg.setImageResource(Tools.getResourceId(ctx,R.attr.drawable_avatar_offcial));
        // The remote load runs only when the photo name is non-empty; otherwise the default avatar
        // set above stays.
        if (accountLists != null
                && accountLists.getPhoto() != null
                && accountLists.getPhoto().length() > 0) {
            // The URL is the persistence domain constant, then "BotPhoto/", then the photo name.
            String url = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + accountLists.getPhoto();
            GlideApp.with(ctx)
                    .load(url)
                    .error(Tools.getResourceId(ctx,R.attr.drawable_avatar_offcial))
                    .transform(new GlideRoundTransform(4))
                    .into(view.binding.officialThumbImg);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, OfficialAccountData obj, int position);
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        private final ItemOfficialAccountSectionBinding binding;

        public SectionViewHolder(ItemOfficialAccountSectionBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(OfficialAccountData sectionItem){
            binding.setOfficialAccount(sectionItem);
            binding.executePendingBindings();
        }
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        private final ItemOfficialAccountBinding binding;

        OriginalViewHolder(ItemOfficialAccountBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(OfficialAccountData officialAccountData){
            binding.setOfficialAccount(officialAccountData);
            binding.executePendingBindings();
        }
    }
}
