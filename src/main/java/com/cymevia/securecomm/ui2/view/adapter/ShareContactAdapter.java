/*
 * Shows a contact picker as a sectioned list, with contacts grouped under one-letter headers and
 * each row carrying an avatar, a name and a checkbox. The constructor runs sortData to fill two
 * index-aligned lists: dataList holds a header String or a Contact at each position, and viewTypes
 * holds that position's ViewType ordinal. It then keeps clones of both lists as the originals. The
 * Filter from getFilter builds a matching subset from those originals on a worker thread, and
 * publishResults copies it into the live lists. Checked contacts build up in selectList by object
 * identity, so a selection survives filtering; callers read it through getCheckedChatList and hear
 * of each change through OnChatListChangeListener.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.sourceforge.pinyin4j.PinyinHelper;

public class ShareContactAdapter extends RecyclerView.Adapter implements Filterable {
    private static final String TAG = ShareContactAdapter.class.getSimpleName();
    /**
     * Used as the size key when reading a cached avatar bitmap from ImageCache, passed as its
     * String form "36".
     */
    private static final int thumbSize = 36;
    private static final String PARAM_DATA = "PARAM_DATA";
    private static final String PARAM_VIEW_TYPE = "PARAM_VIEW_TYPE";
    private Context context;
    private String account;
    /**
     * Live rows shown by the adapter, always the same length as viewTypes; a String entry is a
     * section letter and a Contact entry is a contact row.
     */
    private ArrayList<Object> dataList;
    /**
     * Full sectioned list captured after sortData; filtering always starts from this and never
     * from the live dataList.
     */
    private ArrayList<Object> oriDataList;//複製一份原始資料(用來搜尋用)
    /**
     * Contacts the user has checked, compared by reference, so a Contact is matched only when it
     * is the same instance held in dataList.
     */
    private ArrayList<Object> selectList;
    private ArrayList<Contact> contactList;

    /**
     * Per-position ViewType ordinal that getItemViewType returns, kept index-aligned with
     * dataList.
     */
    private ArrayList<Integer> viewTypes;
    private ArrayList<Integer> oriViewType;//原始viewType

    private ShareContactAdapter.OnChatListChangeListener listener;

    private enum ViewType {
        TYPE_HEADER, TYPE_CONTACT
    }

    public interface OnChatListChangeListener {
        void onChatListChange();
    }

    /**
     * The clones are taken after sortData so the originals hold the full sectioned list; later
     * clear() calls on the live lists leave them untouched.
     */
    public ShareContactAdapter(Context context, @NonNull ArrayList<Contact> contactList, String account) {
        this.account = account;
        this.context = context;
        this.contactList = contactList;
        viewTypes = new ArrayList<>();
        dataList = new ArrayList<>();
        selectList = new ArrayList<>();
        sortData(contactList);
        oriViewType = (ArrayList<Integer>) viewTypes.clone();
        oriDataList = (ArrayList<Object>) dataList.clone();
    }

    public void setOnChatListChangListener(OnChatListChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The TreeMap orders section keys by String order, so "#" (no pinyin reading) sorts ahead of
     * "A".."Z". A display name starting with an English letter goes under that letter upper-cased,
     * for example "bob" under "B". Any other name goes under the upper-cased initial of its first
     * character's pinyin reading, or under "#" when PinyinHelper gives no reading, as for a
     * leading digit.
     */
    private void sortData(ArrayList<Contact> dataList) {
        TreeMap<String, ArrayList<Contact>> dataMap = new TreeMap<>();

        for (Contact contact : dataList) {
            if (RegexUtil.checkStartWithEnglish(contact.getNameForDisplay())) {
                ArrayList<Contact> data;
                if (dataMap.containsKey(contact.getNameForDisplay().substring(0, 1).toUpperCase())) {
                    data = dataMap.get(contact.getNameForDisplay().substring(0, 1).toUpperCase());
                } else {
                    data = new ArrayList<>();
                }

                data.add(contact);
                // The put is needed when the letter's list was just created; for an existing key
                // it stores the same list again.
                dataMap.put(contact.getNameForDisplay().substring(0, 1).toUpperCase(), data);
            } else {
                String pinYin = getPinYin(contact.getNameForDisplay());

                if (pinYin.isEmpty()) {
                    ArrayList<Contact> data;
                    if (dataMap.containsKey("#")) {
                        data = dataMap.get("#");
                    } else {
                        data = new ArrayList<>();
                    }

                    data.add(contact);
                    dataMap.put("#", data);
                } else {
                    ArrayList<Contact> data;
                    if (dataMap.containsKey(pinYin.substring(0, 1).toUpperCase())) {
                        data = dataMap.get(pinYin.substring(0, 1).toUpperCase());
                    } else {
                        data = new ArrayList<>();
                    }

                    data.add(contact);
                    dataMap.put(pinYin.substring(0, 1).toUpperCase(), data);
                }
            }
        }
        // Flattens the map so each section appears as one header row (the key itself, later shown
        // as its label) followed by its contacts in input order.
        for (String letter : dataMap.keySet()) {
            this.dataList.add(letter);//header view
            viewTypes.add(ViewType.TYPE_HEADER.ordinal());
            for (Contact contact : dataMap.get(letter)) {
                this.dataList.add(contact);
                viewTypes.add(ViewType.TYPE_CONTACT.ordinal());
            }
        }
    }

    /**
     * Looks only at the first character and returns the first letter of its first pinyin reading,
     * or "" when PinyinHelper returns null so the caller files the contact under "#".
     */
    private String getPinYin(String name) {
        String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(name.charAt(0));
        if (null != pinyinArray) {
            return pinyinArray[0].substring(0, 1);
        } else {
            return "";
        }
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // inflate the row Layout
        Context context = viewGroup.getContext();
        // The ordinal from getItemViewType picks the layout; every non-header type gets a contact
        // row.
        if (viewType == ViewType.TYPE_HEADER.ordinal()) {
            View photoView = LayoutInflater.from(context)
                    .inflate(R.layout.item_section2, viewGroup, false);
            return new ShareContactAdapter.HeaderViewHolder(photoView);
        } else {
            View photoView = LayoutInflater.from(context)
                    .inflate(R.layout.item_contact3, viewGroup, false);
            return new ShareContactAdapter.ContactViewHolder(photoView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder.getItemViewType() == ViewType.TYPE_HEADER.ordinal()) {
            ShareContactAdapter.HeaderViewHolder headerViewHolder = (ShareContactAdapter.HeaderViewHolder) viewHolder;

            headerViewHolder.textHeader.setText(dataList.get(position).toString());

            // INVISIBLE rather than GONE, so the hidden status icon still keeps its space in the
            // header layout.
            headerViewHolder.imgStatus.setVisibility(View.INVISIBLE);
        } else if (viewHolder.getItemViewType() == ViewType.TYPE_CONTACT.ordinal()) {
            ShareContactAdapter.ContactViewHolder contactViewHolder = (ShareContactAdapter.ContactViewHolder) viewHolder;
            // Bot accounts with no photo key get the official default avatar from a theme
            // attribute. Otherwise Glide loads "BotPhoto/" plus the key from the persistence
            // domain, rounds it with a radius of 4, and falls back to the same default on error.
            if (((Contact) dataList.get(position)).isBotAccount()) {
                if (((Contact) dataList.get(position)).getPhotoKey() == null || !(((Contact) dataList.get(position)).getPhotoKey().length() > 0)) {
                    contactViewHolder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                } else {
                    GlideApp.with(context)
                            .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + ((Contact) dataList.get(position)).getPhotoKey())
                            .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                            .transform(new GlideRoundTransform(4))
                            .into(contactViewHolder.imgMemberThumb);
                }
            } else {
                Contact contact = (Contact) dataList.get(position);
                // A local thumbnail is used only when the contact has a non-empty photo key and
                // the file at the per-account "s" thumbnail path exists; in every other case the
                // avatar comes from ImageCache.getPhoto.
                boolean isExist = contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account));
                if (isExist) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                    if (bitmap != null) {
                        contactViewHolder.imgMemberThumb.setImageBitmap(bitmap);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        contactViewHolder.imgMemberThumb.setImageBitmap(bitmap);
                    }
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    contactViewHolder.imgMemberThumb.setImageBitmap(bitmap);
                }
            }

            boolean isSelect = false;
            for (Object object : selectList) {
                if (object == dataList.get(position)) {
                    isSelect = true;
                    break;
                }
            }

            // The holder may be recycled, so the previous binding's listener is removed before
            // setChecked restores this row's state. Otherwise that restore would add or remove
            // whichever contact the old listener captured.
            contactViewHolder.checkBox.setOnCheckedChangeListener(null);

            contactViewHolder.checkBox.setChecked(isSelect);

            // Tapping anywhere on the row toggles the checkbox, so every selection change goes
            // through the checked-change listener below.
            contactViewHolder.mainFrame.setOnClickListener((v) -> {
                contactViewHolder.checkBox.toggle();
            });

            // A contact is added only when checked and not yet present, and removed only when
            // unchecked and present, so selectList never holds duplicates. The listener is told on
            // every checked-change event, even when the list did not change.
            contactViewHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                boolean isChatExist = false;
                for (Object object : selectList) {
                    if (object == dataList.get(position)) {
                        isChatExist = true;
                        break;
                    }
                }

                if (isChatExist) {
                    if (!isChecked) {
                        selectList.remove(dataList.get(position));
                    }
                } else {
                    if (isChecked) {
                        selectList.add(dataList.get(position));
                    }
                }

                if (listener != null) {
                    listener.onChatListChange();
                }
            });



            String name = ((Contact) dataList.get(position)).getNameForDisplay();
            contactViewHolder.textContact.setText(name);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public Filter getFilter () {
        // Each call first drops any current filtered view and redraws the full list. The live
        // lists are clones, so publishResults' clear() never empties the originals.
        this.dataList = (ArrayList<Object>) oriDataList.clone();
        this.viewTypes = (ArrayList<Integer>) oriViewType.clone();
        notifyDataSetChanged();
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Rebuilds the live lists in place from the map produced by performFiltering; with
                // an empty query that map holds the originals, which are simply copied back.
                HashMap<String, Object> dataMap = (HashMap<String, Object>) results.values;
                dataList.clear();
                viewTypes.clear();
                for (Object object : (List<Object>)dataMap.get(PARAM_DATA)) {
                    dataList.add(object);
                }
                for (Integer integer : (List<Integer>)dataMap.get(PARAM_VIEW_TYPE)) {
                    viewTypes.add(integer);
                }

                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String searchText = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();

                Object object;

                if (constraint.toString().length() > 0) {

                    HashMap<String, Object> resultMap = new HashMap<>();
                    List<Object> filterList = new ArrayList<>();
                    List<Object> filterViewTypeList = new ArrayList<>();

                    for (int i = 0; i < oriDataList.size(); i++) {
                        object = oriDataList.get(i);
                        Integer viewType;
                        if (object instanceof Contact) {
                            if (((Contact)object).getNameForDisplay().toLowerCase().contains(searchText)) {
                                filterList.add(object);
                                viewType = EditGroupMemberAdapter.ViewType.TYPE_CONTACT.ordinal();
                                filterViewTypeList.add(viewType);
                            }
                        } else {
                            filterList.add(object);
                            viewType = EditGroupMemberAdapter.ViewType.TYPE_HEADER.ordinal();
                            filterViewTypeList.add(viewType);
                        }
                    }





                    removeEmptyHeaders(filterList, filterViewTypeList);



                    resultMap.put(PARAM_DATA, filterList);
                    resultMap.put(PARAM_VIEW_TYPE, filterViewTypeList);
                    filterResults.values = resultMap;
                    filterResults.count = filterList.size();
                } else {
                    HashMap<String, Object> resultMap = new HashMap<>();
                    resultMap.put(PARAM_DATA, oriDataList);
                    resultMap.put(PARAM_VIEW_TYPE, oriViewType);
                    filterResults.values = resultMap;
                    filterResults.count = oriDataList.size();
                }

                return filterResults;
            }
        };
    }

    /**
     * Walks backwards so that removing index i never shifts an index still to be visited. A header
     * counts as empty when it is the last entry or is followed by another header. Runs of empty
     * headers fall away one by one: [A, B, C] loses C, then B, then A.
     */
    private void removeEmptyHeaders(List<Object> sectionedData, List<Object> viewTypes) {
        // 遍历viewTypes列表，找到所有HEADER类型的项
        for (int i = viewTypes.size() - 1; i >= 0; i--) {
            if (viewTypes.get(i).equals(EditGroupMemberAdapter.ViewType.TYPE_HEADER.ordinal())) {
                //  如果HEADER类型的项是列表的最后一项，或者后面紧跟着另一个HEADER类型的项，则删除该HEADER项
                if (i == viewTypes.size() - 1 || viewTypes.get(i + 1).equals(EditGroupMemberAdapter.ViewType.TYPE_HEADER.ordinal())) {
                    viewTypes.remove(i);
                    sectionedData.remove(i);  // 同步删除sectionedData中的对应项
                }
            }
        }
    }


    /**
     * Returns the adapter's own list rather than a copy, so a caller that changes it also changes
     * which rows bind as checked.
     */
    public ArrayList<Object> getCheckedChatList() {
        return selectList;
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        ImageView imgMemberThumb;
        TextView textContact;
        RelativeLayout mainFrame;
        CheckBox checkBox;

        ContactViewHolder(View v) {
            super(v);
            imgMemberThumb = v.findViewById(R.id.imgMemberThumb);
            textContact = v.findViewById(R.id.textContact);
            mainFrame = v.findViewById(R.id.mainFrame);
            checkBox = v.findViewById(R.id.checkBox);
            checkBox.setOnClickListener(null);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textHeader;
        ImageView imgStatus;
        HeaderViewHolder(View v) {
            super(v);
            textHeader = v.findViewById(R.id.textSection);
            imgStatus  = v.findViewById(R.id.status);
        }
    }
}
