/*
 * Shows a contact picker for starting a conversation: a create-group row on top, then contacts
 * grouped under letter headers, with a name search. The constructor runs sortData to build two
 * parallel lists: dataList holds each row's content and viewTypes holds each row's kind. It then
 * keeps copies of both as the unfiltered originals. getItemViewType and onCreateViewHolder pick a
 * holder by the kind at a position, and onBindViewHolder fills it from the matching dataList
 * entry. The filter rebuilds both lists from the originals on a worker thread and swaps them in on
 * publish, while row clicks go to the listener.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import net.sourceforge.pinyin4j.PinyinHelper;

public class NewMessageAdapter extends RecyclerView.Adapter implements Filterable {
    private static final String TAG = "NewMessageAdapter";
    /**
     * Passed to ImageCache.getBitmap as a string, together with the thumbnail path, when loading a
     * contact photo.
     */
    private final static int thumbSize = 36;
    /**
     * Row kind per position as a ViewType ordinal; it is kept the same length as dataList, so
     * index i of both lists describes one row.
     */
    private ArrayList<Integer> viewTypes;
    /**
     * Row content per position: null for the create-group row, a letter String for a header, or a
     * Contact.
     */
    private ArrayList<Object> dataList;
    /**
     * Unfiltered copy taken after sortData; every filter query starts from it, and an empty query
     * restores it.
     */
    private ArrayList<Object> oriDataList;
    private ArrayList<Integer> oriViewType;
    private Context context;
    private NewMessageEventListener listener;
    private String account;

    /**
     * account is kept for building local thumbnail paths in onBindViewHolder. ArrayList.clone
     * copies the lists but not the Contact objects, so the originals share contacts with the shown
     * rows.
     */
    public NewMessageAdapter(Context context, @NonNull ArrayList<Contact> contacts, String account) {
        this.account = account;
        this.context = context;
        viewTypes = new ArrayList<>();
        dataList = new ArrayList<>();
        sortData(contacts);
        oriViewType = (ArrayList<Integer>) viewTypes.clone();
        oriDataList = (ArrayList<Object>) dataList.clone();

    }

    /**
     * The listener may stay null, in which case row clicks do nothing.
     */
    public void setEventListener(NewMessageAdapter.NewMessageEventListener listener) {
        this.listener = listener;
    }

    /**
     * Buckets contacts by an upper-case first letter in a TreeMap, then flattens each bucket into
     * a header row followed by its contacts in input order. For example, Alice, bob and a name
     * that fails the regex and has no pinyin reading give [null, "#", that contact, "A", Alice,
     * "B", bob], since String ordering puts "#" before letters.
     */
    private void sortData(ArrayList<Contact> contactList) {
        TreeMap sortedMap = new TreeMap();
        // The create-group row goes first with a null data entry; the click handler and
        // performFiltering both expect it at index 0.
        viewTypes.add(ViewType.TYPE_CREATE_GROUP.ordinal());
        dataList.add(null);
        for (Contact contact : contactList) {
            // Names the regex check accepts are grouped by their own first character, upper-cased
            // so that alice and Alice share bucket A.
            if (RegexUtil.checkStartWithEnglish(contact.getNameForDisplay())) {
                ArrayList conList;
                if (sortedMap.containsKey(contact.getNameForDisplay().substring(0, 1).toUpperCase())) {
                    conList = (ArrayList) sortedMap.get(contact.getNameForDisplay().substring(0, 1).toUpperCase());
                } else {
                    conList = new ArrayList<Contact>();
                }
                conList.add(contact);
                // The put only matters for a new bucket; for an existing bucket it stores the same
                // list again.
                sortedMap.put(contact.getNameForDisplay().substring(0, 1).toUpperCase(), conList);
            } else {
                // Use pinyin
                String pinyin = getPinYin(contact.getNameForDisplay());
                // An empty result means the first character has no pinyin reading, so the contact
                // goes to the "#" bucket.
                if (pinyin.isEmpty()) {
                    ArrayList conList;
                    if (sortedMap.containsKey("#")) {
                        conList = (ArrayList) sortedMap.get("#");
                    } else {
                        conList = new ArrayList<Contact>();
                    }
                    conList.add(contact);
                    sortedMap.put("#", conList);
                } else {
                    ArrayList conList;
                    // Other names go under the upper-cased first letter of their first character's
                    // pinyin, so Chinese names mix with English ones by letter.
                    if (sortedMap.containsKey(pinyin.substring(0, 1).toUpperCase())) {
                        conList = (ArrayList) sortedMap.get(pinyin.substring(0, 1).toUpperCase());
                    } else {
                        conList = new ArrayList<Contact>();
                    }
                    conList.add(contact);
                    sortedMap.put(pinyin.substring(0, 1).toUpperCase(), conList);
                }
            }
        }
        Set mapSet = sortedMap.keySet();
        Iterator iterator = mapSet.iterator();
        // TreeMap returns its keys in ascending order, and that order becomes the section order.
        while (iterator.hasNext()) {
            String keyValue = (String) iterator.next();
            dataList.add(keyValue);
            viewTypes.add(ViewType.TYPE_HEADER.ordinal());

            ArrayList conList = (ArrayList) sortedMap.get(keyValue);
            if (conList != null) {
                for (Contact contact : (ArrayList<Contact>) conList) {
                    dataList.add(contact);
                    viewTypes.add(ViewType.TYPE_CONTACT.ordinal());
                }
            }
        }
    }

    /**
     * Looks only at the first character. PinyinHelper returns null for a character without a
     * Chinese reading, which gives an empty string here; for a character with several readings the
     * first is used, so a reading of zhang1 yields z.
     */
    private String getPinYin(String cont) {
        String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(cont.charAt(0));
        String firstLetter = "";
        if (pinyinArray != null) {
            firstLetter = pinyinArray[0].substring(0, 1);
        }
        return firstLetter;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the parallel viewTypes list, so it has to match dataList at every position.
        return viewTypes.get(position);
    }

    /**
     * Receives row clicks: newGroup for the row at position 0, or newChat with the Contact of
     * another clicked contact row.
     */
    public interface NewMessageEventListener {
        void newGroup();

        void newChat(Contact contact);
    }

    /**
     * Stored in viewTypes by ordinal.
     */
    private enum ViewType {
        TYPE_HEADER,
        TYPE_CONTACT,
        TYPE_CREATE_GROUP,
        TYPE_PRIVATE_ROOM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        if (viewType == ViewType.TYPE_HEADER.ordinal()) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_section2, parent, false);
            return new HeaderViewHolder(itemView);
        } else if (viewType == ViewType.TYPE_CREATE_GROUP.ordinal()) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_contact2, parent, false);
            return new NewMessageAdapter.ContactViewHolder(itemView);
        } else if (viewType == ViewType.TYPE_PRIVATE_ROOM.ordinal()) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_contact2, parent, false);
            return new NewMessageAdapter.ContactViewHolder(itemView);
        }

        View itemView = LayoutInflater.from(context).inflate(R.layout.item_contact2, parent, false);
        return new NewMessageAdapter.ContactViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        {
            if (holder.getItemViewType() == ViewType.TYPE_CREATE_GROUP.ordinal()) {
                NewMessageAdapter.ContactViewHolder contactViewHolder = (NewMessageAdapter.ContactViewHolder) holder;
                // The thumbnail is shrunk to 26dp for the add icon. RecyclerView pools holders by
                // view type, so this size change stays with create-group holders and does not
                // carry over to contact rows.
                ViewGroup.LayoutParams param = contactViewHolder.imgMemberThumb.getLayoutParams();
                param.height = Tools.dip2px(26);
                param.width = Tools.dip2px(26);
                contactViewHolder.imgMemberThumb.setLayoutParams(param);
                contactViewHolder.imgMemberThumb.setImageResource(R.drawable.ic_add_member);
                contactViewHolder.textContact.setText(context.getString(R.string.title_create_group));
                contactViewHolder.textContact.setTextColor(Tools.getAttrColor(context, R.attr.color_text_item_title));
                // The create-group row has no status line.
                contactViewHolder.textStatus.setVisibility(View.GONE);
            } else if (holder.getItemViewType() == ViewType.TYPE_PRIVATE_ROOM.ordinal()) {
                NewMessageAdapter.ContactViewHolder contactViewHolder = (NewMessageAdapter.ContactViewHolder) holder;
                contactViewHolder.imgMemberThumb.setImageResource(R.drawable.icon_private_message);
                contactViewHolder.textContact.setText(context.getString(R.string.title_new_private_message));
                contactViewHolder.textContact.setTextColor(Tools.getAttrColor(context, R.attr.color_text_item_title));
                // Sets the frame that carries the click listener to GONE for this row kind.
                contactViewHolder.mainFrame.setVisibility(View.GONE);
            } else if (holder.getItemViewType() == ViewType.TYPE_HEADER.ordinal()) {
                NewMessageAdapter.HeaderViewHolder headerHolder = (NewMessageAdapter.HeaderViewHolder) holder;
                headerHolder.textHeader.setText(dataList.get(position).toString());
                // INVISIBLE hides the header's status icon but keeps its space in the layout.
                headerHolder.imgStatus.setVisibility(View.INVISIBLE);
            } else if (holder.getItemViewType() == ViewType.TYPE_CONTACT.ordinal()) {
                // Bot accounts load their photo from the server by photo key with rounded corners.
                // They fall back to a themed official avatar when the key is empty or the load
                // fails.
                if (((Contact) dataList.get(position)).isBotAccount()) {
                    // offcial account avatar
                    if (((Contact) dataList.get(position)).getPhotoKey() != null
                            && ((Contact) dataList.get(position)).getPhotoKey().length() > 0) {
                        GlideApp.with(context).load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + ((Contact) dataList.get(position)).getPhotoKey())
                                .error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
                                .transform(new GlideRoundTransform(4))
                                .into(((NewMessageAdapter.ContactViewHolder) holder).imgMemberThumb);
                    } else {
                        ((NewMessageAdapter.ContactViewHolder) holder).imgMemberThumb
                                .setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                    }
                } else {
                    Contact itemContact = (Contact) dataList.get(position);

                    // A local thumbnail is used only when the contact has a photo key and the "s"
                    // thumbnail file exists for this account. Otherwise, or when the cache returns
                    // no bitmap, ImageCache.getPhoto is called with the account and display name.
                    if (itemContact.getPhotoKey() != null && !itemContact.getPhotoKey().isEmpty()
                            && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(itemContact.getAccountName(), "s", account))) {
                        Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(itemContact.getAccountName(), "s", account), String.valueOf(thumbSize));
                        if (bitmap != null) {
                            ((NewMessageAdapter.ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                        } else {
                            Bitmap mbitmap = ImageCache.getInstance().getPhoto(itemContact.getAccountName(), itemContact.getNameForDisplay());
                            ((NewMessageAdapter.ContactViewHolder) holder).imgMemberThumb.setImageBitmap(mbitmap);
                        }
                    } else {
                        Bitmap mbitmap = ImageCache.getInstance().getPhoto(itemContact.getAccountName(), itemContact.getNameForDisplay());
                        ((NewMessageAdapter.ContactViewHolder) holder).imgMemberThumb.setImageBitmap(mbitmap);
                    }
                }
                NewMessageAdapter.ContactViewHolder contactViewHolder = (NewMessageAdapter.ContactViewHolder) holder;
                // The name is set for both bot and ordinary contacts.
                contactViewHolder.textContact.setText(((Contact) dataList.get(position)).getNameForDisplay());
                String userStatistic = ((Contact) dataList.get(position)).getStatusMessage();
                // Visibility is set in both branches because a recycled holder may still carry the
                // previous row's state.
                if (userStatistic.isEmpty()) {
                    contactViewHolder.textStatus.setVisibility(View.GONE);
                } else {
                    contactViewHolder.textStatus.setText(userStatistic);
                    contactViewHolder.textStatus.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts the rows currently shown, which may be a filtered subset.
        return dataList.size();
    }

    /**
     * Used for contact, create-group and private-room rows. The click listener is attached once
     * per holder and reads the position at click time, so it follows rebinding and filtering.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        ImageView imgMemberThumb;
        TextView textContact;
        RelativeLayout mainFrame;
        TextView textStatus;

        ContactViewHolder(View itemView) {
            super(itemView);
            imgMemberThumb = itemView.findViewById(R.id.imgMemberThumb);
            textContact = itemView.findViewById(R.id.textContact);
            mainFrame = itemView.findViewById(R.id.mainFrame);
            textStatus = itemView.findViewById(R.id.textStatus);
            mainFrame.setOnClickListener(v -> {
                if (listener != null) {
                    int position = getLayoutPosition();
                    // sortData and performFiltering both place the create-group row at position 0,
                    // so that position maps to newGroup; any other clicked position is cast to
                    // Contact.
                    if (position == 0) {
                        listener.newGroup();
                    } else {
                        listener.newChat((Contact) dataList.get(position));
                    }
                }
            });
        }
    }

    /**
     * Header rows get no click listener.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textHeader;
        ImageView imgStatus;

        HeaderViewHolder(View itemView) {
            super(itemView);
            textHeader = itemView.findViewById(R.id.textSection);
            imgStatus = itemView.findViewById(R.id.status);
        }
    }




    /**
     * Keys of the map carried in FilterResults.values from performFiltering to publishResults.
     */
    private static final String PARAM_DATA = "PARAM_DATA";
    private static final String PARAM_VIEW_TYPE = "PARAM_VIEW_TYPE";
    private Filter filter;

    @Override
    public Filter getFilter() {
        // Each query filters the full lists, so it filters the complete set rather than the result
        // of the previous query. The shown lists are separate copies, so clearing dataList in
        // publishResults leaves oriDataList and oriViewType untouched. One Filter is reused so
        // that queries run in order on its worker thread.
        if (filter != null) {
            return filter;
        }
        filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. It clears and refills the shown lists in place from the
                // result map, then redraws all rows, since rows can appear or vanish anywhere.
                HashMap<String, Object> filterResultsData = (HashMap<String, Object>) results.values;
                dataList.clear();
                viewTypes.clear();
                if (filterResultsData != null && filterResultsData.get(PARAM_DATA) != null) {
                    for (Object dt: (List<Object>)filterResultsData.get(PARAM_DATA)) {
                        dataList.add(dt);
                    }
                }
                if (filterResultsData != null && filterResultsData.get(PARAM_VIEW_TYPE) != null) {
                    for (Integer dt: (List<Integer>)filterResultsData.get(PARAM_VIEW_TYPE)) {
                        viewTypes.add(dt);
                    }
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Matches the lower-cased query as a substring of the lower-cased display name, so
                // "li" finds both Alice and Li.
                String charString = charSequence.toString().toLowerCase();

                FilterResults oReturn = new FilterResults();
                if (charSequence.toString().length() > 0) {
                    HashMap<String, Object> filterResultsData = new HashMap<>();
                    List<Object> resultsData = new ArrayList<>();
                    List<Object> resultsViewType = new ArrayList<>();
                    // Keep the create-group row at the top
                    resultsData.add(oriDataList.get(0));
                    resultsViewType.add(ViewType.TYPE_CREATE_GROUP.ordinal());
                    // Starts at 1 because index 0 of the originals is the create-group row added
                    // above. Every header is copied, and headers left without matching contacts
                    // are pruned afterwards.
                    for (int i = 1; i < oriDataList.size(); ++i) {
                        Object dt = oriDataList.get(i);
                        if (dt instanceof Contact) {
                            if (((Contact)dt).getNameForDisplay().toLowerCase().contains(charString)) {
                                resultsData.add(dt);
                                resultsViewType.add(EditGroupMemberAdapter.ViewType.TYPE_CONTACT.ordinal());
                            }
                        } else {
                            resultsData.add(dt);
                            resultsViewType.add(EditGroupMemberAdapter.ViewType.TYPE_HEADER.ordinal());
                        }
                    }
                    removeEmptyHeaders(resultsData, resultsViewType);

                    filterResultsData.put(PARAM_DATA, resultsData);
                    filterResultsData.put(PARAM_VIEW_TYPE, resultsViewType);

                    oReturn.values = filterResultsData;
                    // The count covers the create-group row and the surviving headers as well as
                    // the contacts.
                    oReturn.count = resultsData.size();
                }
                else
                {
                    // An empty query returns the original lists themselves; publishResults copies
                    // their elements into dataList and viewTypes.
                    HashMap<String, Object> filterResultsData = new HashMap<>();
                    filterResultsData.put(PARAM_DATA, oriDataList);
                    filterResultsData.put(PARAM_VIEW_TYPE, oriViewType);
                    oReturn.values = filterResultsData;
                    oReturn.count = oriDataList.size();
                }

                return oReturn;
            }
        };
        return filter;
    }

    /**
     * Walks backward and drops a header that is last or directly followed by another header.
     * Removing at i moves the next row down to i, so a run of empty headers is cleared in one
     * pass: [H_A, H_B, Bob] loses H_A, while [H_A, Alice, H_B] loses H_B.
     */
    private void removeEmptyHeaders(List<Object> resultsData, List<Object> resultsViewType) {
        for (int i = resultsViewType.size() - 1; i >= 0; --i) {
            if (resultsViewType.get(i).equals(EditGroupMemberAdapter.ViewType.TYPE_HEADER.ordinal())
                && ((i == resultsViewType.size() - 1) || resultsViewType.get(i + 1).equals(EditGroupMemberAdapter.ViewType.TYPE_HEADER.ordinal()))) {
                resultsViewType.remove(i);
                // Both lists lose the same index, which keeps them parallel.
                resultsData.remove(i);
            }
        }
    }
}
