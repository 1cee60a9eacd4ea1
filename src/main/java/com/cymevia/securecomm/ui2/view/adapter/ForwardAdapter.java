/*
 * Shows a selectable, sectioned list in a RecyclerView, built from favorites, recent chats, groups
 * and contacts. Each section is a header string followed by its entries, and an optional
 * secret-base contact can come first. The rows live in two parallel lists, one holding the items
 * and one holding their view types, which handleDataList fills in the same order. Taps add or
 * remove items in a shared selection list and report it to an optional listener. The filter
 * rebuilds the same layout from sublists that match a query, and an empty query restores the
 * snapshot taken at construction.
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

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ForwardAdapter extends RecyclerView.Adapter implements Filterable {
    private final static String TAG = "ForwardAdapter";


    /**
     * The ordinals of these constants are the integer view types RecyclerView sees.
     * onCreateViewHolder and onBindViewHolder compare against them, so TYPE_HEADER is ordinal 0
     * and every other value gets a contact row.
     */
    private enum ViewType {
        TYPE_HEADER, TYPE_CONTACT,
    }

    private Context context    = null;
    /**
     * The list currently displayed. Each index matches the same index in viewTypes, so the two
     * lists must always be changed together.
     */
    private ArrayList<Object>    dataList   = null;
    private ArrayList<ViewType>  viewTypes  = null;
    /**
     * A snapshot of the unfiltered rows, taken once in the constructor. getFilter restores from
     * it, and an empty query publishes it.
     */
    private ArrayList<Object>    oriDataList  = null;
    private ArrayList<ViewType>  oriViewType  = null;
    /**
     * The source lists are kept so that filtering can run over each section separately and rebuild
     * headers only for sections that still have matches.
     */
    private ArrayList<Object>    recentList = null;
    private ArrayList<Object>    favList  = null;
    private ArrayList<GroupInfo> groupList      = null;
    private ArrayList<Contact>   contactList    = null;
    /**
     * Items the user has checked. Membership is tested with contains and remove, so it depends on
     * each item's equals.
     */
    private ArrayList<Object>    selectedList   = null;
    /**
     * The thumbnail size. It is passed as a string to cache lookups and appended to the cache key
     * when a downloaded bot photo is stored.
     */
    private static final int thumbSize = 36;
    /**
     * Selects the per-account database instance and the per-account thumbnail paths.
     */
    private String    account    = null;
    private EventListener     listener;
    private boolean           isNeedShowSecretBase = false;

    public ForwardAdapter(Context context, ArrayList<Object> recentList,
                          ArrayList<Object> favList, ArrayList<GroupInfo> groupList,
                          ArrayList<Contact> contactList,String account, boolean isNeedShowSecretBase) {
        this.account       = account;
        this.context       = context;
        this.recentList    = recentList;
        this.favList       = favList;
        this.groupList     = groupList;
        this.contactList   = contactList;
        dataList           = new ArrayList<>();
        viewTypes          = new ArrayList<>();
        selectedList       = new ArrayList<>();
        this.isNeedShowSecretBase = isNeedShowSecretBase;
        // The lists are built once here and then shallow-copied with clone. The copies keep the
        // snapshot a separate list object from dataList, so clearing dataList later cannot empty
        // the snapshot.
        handleDataList(dataList, viewTypes, favList, recentList, groupList, contactList);
        oriDataList = (ArrayList<Object>)dataList.clone();
        oriViewType = (ArrayList<ViewType>)viewTypes.clone();
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Appends rows to the lists passed in rather than to the fields, which lets the filter reuse
     * it on its own output lists. For example, with two favorites, no recents, one group, no
     * contacts and the flag off, the items are [favorites header, f1, f2, groups header, g1] and
     * the types are [H, C, C, H, C].
     */
    private void handleDataList(ArrayList<Object> dataList, ArrayList<ViewType> viewTypes,
                                ArrayList<Object> favList, ArrayList<Object> recentList,
                                ArrayList<GroupInfo> groupList, ArrayList<Contact> contactList) {
        // The secret-base contact is looked up by building its account name from the current
        // account. It is added with no header before all sections, so a filtered list also starts
        // with it whatever the query is.
        if(isNeedShowSecretBase) {
            String secretBaseAccount = "#secretbase_" + account;
            Object object = SecureCommDBManager.getInstance(account).getContactByAccountName(secretBaseAccount);
            dataList.add(object);
            viewTypes.add(ViewType.TYPE_CONTACT);
        }
        // A section is skipped, header included, when its list is null or empty. This means an
        // empty section never shows a lone header.
        if(favList != null && favList.size() > 0) {
            dataList.add(context.getString(R.string.title_favorite));
            viewTypes.add(ViewType.TYPE_HEADER);
            for (Object favorite : favList) {
                dataList.add(favorite);
                viewTypes.add(ViewType.TYPE_CONTACT);
            }
        }
        if(recentList != null && recentList.size() > 0) {
            dataList.add(context.getString(R.string.recent));
            viewTypes.add(ViewType.TYPE_HEADER);
            for (Object recentTime : recentList) {
                // Recent chat rooms are resolved to their contact only to check the secret-base
                // prefix, and the ChatRoom itself is what gets stored. The prefix test lowercases
                // the account name, so the match ignores case.
                if (recentTime instanceof ChatRoom) {
                    ChatRoom chatRoom = (ChatRoom) recentTime;
                    Contact contact = SecureCommDBManager.getInstance(account).getContactById(chatRoom.getContactId());
                    if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                        if (isNeedShowSecretBase) {
                            dataList.add(recentTime);
                            viewTypes.add(ViewType.TYPE_CONTACT);
                        }
                    }else {
                        dataList.add(recentTime);
                        viewTypes.add(ViewType.TYPE_CONTACT);
                    }
                } else if (recentTime instanceof Contact) {
                    Contact secretContact = (Contact) recentTime;

                    if (secretContact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                        if (isNeedShowSecretBase) {
                            dataList.add(recentTime);
                            viewTypes.add(ViewType.TYPE_CONTACT);
                        }
                    } else {
                        dataList.add(recentTime);
                        viewTypes.add(ViewType.TYPE_CONTACT);
                    }
                } else {
                    dataList.add(recentTime);
                    viewTypes.add(ViewType.TYPE_CONTACT);
                }
            }
        }
        if(groupList != null && groupList.size() > 0) {
            dataList.add(context.getString(R.string.groups));
            viewTypes.add(ViewType.TYPE_HEADER);
            for (GroupInfo grp : groupList) {
                dataList.add(grp);
                viewTypes.add(ViewType.TYPE_CONTACT);
            }
        }
        if(contactList != null && contactList.size() > 0) {
            dataList.add(context.getString(R.string.title_contact));
            viewTypes.add(ViewType.TYPE_HEADER);
            for (Contact contact : contactList) {
                dataList.add(contact);
                viewTypes.add(ViewType.TYPE_CONTACT);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // The int compared here is the ordinal returned by getItemViewType, so the layout choice
        // follows the viewTypes list.
        if (viewType == ViewType.TYPE_HEADER.ordinal()) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_section2, parent, false);
            return new HeaderViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_delect_contact2, parent, false);
            return new ContactViewHolder(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position indexes viewTypes directly, so this relies on viewTypes being the same length
        // as dataList.
        return viewTypes.get(position).ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Header rows hold a plain string in dataList. The status icon is set INVISIBLE, not GONE,
        // so it still takes up its space in the layout.
        if(viewHolder.getItemViewType() == ViewType.TYPE_HEADER.ordinal()){
            ((HeaderViewHolder) viewHolder).textHeader.setText(dataList.get(position).toString());
            ((HeaderViewHolder) viewHolder).imgStatus.setVisibility(View.INVISIBLE);
        }else if(viewHolder.getItemViewType() == ViewType.TYPE_CONTACT.ordinal()) {
            // Contact rows are drawn according to the item's runtime type: ChatRoom, Contact or
            // GroupInfo. After any of these, the checkbox is set from whether selectedList
            // contains the item, so the selection state survives rebinding and recycling.
            if (dataList.get(position) instanceof ChatRoom) {
                // The holder records which contact it is now showing. The asynchronous image
                // callbacks below compare against it to detect that the row has been rebound.
                Contact  contact = SecureCommDBManager.getInstance(account).getContactById(((ChatRoom)dataList.get(position)).getContactId());
                ((ContactViewHolder) viewHolder).contact = contact;
                // A bot with a photo key gets a remote photo built from the persistence domain,
                // "BotPhoto/" and the key, and falls back to the official avatar if there is no
                // key. A memory-cache hit is shown at once, and a miss starts an asynchronous
                // Glide download.
                if(contact.isBotAccount()){
                    if(contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                        String photoPath = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey();
                        Bitmap bitmap = ImageCache.getInstance().getBitmap(photoPath, String.valueOf(thumbSize));
                        if (bitmap != null) {
                            ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(bitmap);
                        } else {
                            // submit() runs the load without attaching it to the ImageView. The
                            // listener therefore applies the result itself and clears the target
                            // once it is done.
                            GlideApp.with(context).asBitmap().load(photoPath).addListener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // The callbacks post to the UI thread because views may only
                                    // be touched there. The image is applied only while the holder
                                    // still shows a contact with the same account name, because a
                                    // recycled row may by then be bound to a different item.
                                    AndroidUtilities.runOnUIThread(() -> {
                                        if (((ContactViewHolder) viewHolder).contact != null
                                                && contact.getAccountName().equals(((ContactViewHolder) viewHolder).contact.getAccountName())
                                        ) {
                                            ((ContactViewHolder) viewHolder).imgMemberThumb.setImageResource(Tools.getResourceId(ForwardAdapter.this.context, R.attr.drawable_avatar_offcial));
                                        }
                                        GlideApp.with(ForwardAdapter.this.context.getApplicationContext()).clear(target);
                                    });
                                    // Returning false leaves Glide's own handling of the target in
                                    // place after this listener has run.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    AndroidUtilities.runOnUIThread(() -> {
                                        if (((ContactViewHolder) viewHolder).contact != null
                                                && contact.getAccountName().equals(((ContactViewHolder) viewHolder).contact.getAccountName())
                                        ) {
                                            // On success, the bitmap's corners are rounded by 4
                                            // dp. It is then cached under the Base64 of the photo
                                            // URL's bytes followed by "_36" and shown in the row.
                                            String hashKey = SecureKeyUtil.getInstance().encodeMessageToBase64(photoPath.getBytes()) + "_" + thumbSize;
                                            Bitmap croppedBitmap = PictureUtil.getRoundedCornerBitmapByDP(resource, 4);
                                            ImageCache.getInstance().addBitmapToCache(hashKey, croppedBitmap);
                                            ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(croppedBitmap);
                                        }
                                        GlideApp.with(ForwardAdapter.this.context.getApplicationContext()).clear(target);
                                    });
                                    return false;
                                }
                            }).submit();
                        }
                    }else {
                        ((ContactViewHolder) viewHolder).imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                    }
                }else if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")){
                    ((ContactViewHolder) viewHolder).imgMemberThumb.setImageResource(R.drawable.image_contacts_secretplace);
                }else if (contact != null && contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                    // A non-bot contact uses its small ("s") local thumbnail only when it has a
                    // photo key and the thumbnail file exists. If the cache returns nothing, the
                    // row gets a generated placeholder built from the account and display name.
                    Bitmap thumb = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                    if (thumb != null) {
                        ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(thumb);
                    }
                    else {
                        Bitmap placeHolder = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(placeHolder);
                    }
                } else {
                    Bitmap placeHolder = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(placeHolder);
                }
                // Secret-base contacts always show the fixed secret-base title instead of their
                // display name, which matches the fixed drawable chosen above.
                String name = contact.getNameForDisplay();
                if (contact.getAccountName().toLowerCase().startsWith("#secretbase_"))
                    name = context.getString(R.string.secret_base_title);
                ((ContactViewHolder) viewHolder).textContact.setText(name);
            } else if (dataList.get(position) instanceof Contact) {
                // Contact items follow the same image rules as chat rooms but use the item
                // directly, with no database lookup.
                Contact contact = (Contact) dataList.get(position);

                ((ContactViewHolder) viewHolder).contact = contact;

                // The bot-photo path here works like the chat-room branch above, including the
                // check that the holder still shows the same account before a late callback
                // changes the image.
                if(contact.isBotAccount()){
                    if(contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                        String photoPath = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey();
                        Bitmap bitmap = ImageCache.getInstance().getBitmap(photoPath, String.valueOf(thumbSize));
                        if (bitmap != null) {
                            ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(bitmap);
                        } else {
                            GlideApp.with(context).asBitmap().load(photoPath).addListener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    AndroidUtilities.runOnUIThread(() -> {
                                        if (((ContactViewHolder) viewHolder).contact != null
                                                && contact.getAccountName().equals(((ContactViewHolder) viewHolder).contact.getAccountName())
                                        ) {
                                            ((ContactViewHolder) viewHolder).imgMemberThumb.setImageResource(Tools.getResourceId(ForwardAdapter.this.context, R.attr.drawable_avatar_offcial));
                                        }
                                        GlideApp.with(ForwardAdapter.this.context.getApplicationContext()).clear(target);
                                    });
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    AndroidUtilities.runOnUIThread(() -> {
                                        if (((ContactViewHolder) viewHolder).contact != null
                                                && contact.getAccountName().equals(((ContactViewHolder) viewHolder).contact.getAccountName())
                                        ) {
                                            String hashKey = SecureKeyUtil.getInstance().encodeMessageToBase64(photoPath.getBytes()) + "_" + thumbSize;
                                            Bitmap croppedBitmap = PictureUtil.getRoundedCornerBitmapByDP(resource, 4);
                                            ImageCache.getInstance().addBitmapToCache(hashKey, croppedBitmap);
                                            ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(croppedBitmap);
                                        }
                                        GlideApp.with(ForwardAdapter.this.context.getApplicationContext()).clear(target);
                                    });
                                    return false;
                                }
                            }).submit();
                        }
                    }else {
                        ((ContactViewHolder) viewHolder).imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
                    }
                }else if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")){
                    ((ContactViewHolder) viewHolder).imgMemberThumb.setImageResource(R.drawable.image_contacts_secretplace);
                }else if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                    // The cache miss is handled by swapping in the placeholder before a single
                    // setImageBitmap call, which gives the same result as the chat-room branch.
                    Bitmap thumb = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                    if (thumb == null){
                        Bitmap placeHolder = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        thumb = placeHolder;
                    }
                    ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(thumb);
                } else {
                    Bitmap placeHolder = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(placeHolder);
                }
                String name = ((Contact) dataList.get(position)).getNameForDisplay();
                if (contact.getAccountName().toLowerCase().startsWith("#secretbase_"))
                    name = context.getString(R.string.secret_base_title);
                ((ContactViewHolder) viewHolder).textContact.setText(name);
            } else if (dataList.get(position) instanceof GroupInfo) {
                // A group row clears the holder's contact, so any image download still pending for
                // an earlier contact in this holder will not replace the group's image.
                GroupInfo groupInfo = (GroupInfo) dataList.get(position);
                ((ContactViewHolder) viewHolder).contact = null;

                // Groups use the medium ("m") thumbnail keyed by group id. Its existence is
                // checked with this class's own file test, and the fallback placeholder is built
                // from the id and title.
                if (groupInfo.getPhotoKey() != null && !groupInfo.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getGroupThumbPath(context, String.valueOf(groupInfo.getId()), "m", account))) {
                    Bitmap thumb = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(context, String.valueOf(groupInfo.getId()), "m", account), String.valueOf(thumbSize));
                    if (thumb != null)
                        ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(thumb);
                    else {
                        Bitmap placeHolder = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                        ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(placeHolder);
                    }
                } else {
                    Bitmap placeHolder = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                    ((ContactViewHolder) viewHolder).imgMemberThumb.setImageBitmap(placeHolder);
                }
                // The stored group name is treated as JSON with a "title" field. For example,
                // {"title":"Team"} with 5 members shows "Team (5)". A name that is not a JSON
                // object, or that has no title, throws, and the raw name is shown with the count
                // instead.
                try {
                    JsonObject jsonObject = new JsonParser().parse(((GroupInfo)dataList.get(position)).getGroupName()).getAsJsonObject();
                    ((ContactViewHolder) viewHolder).textContact.setText(jsonObject.get("title").getAsString()+ " (" + groupInfo.getMemberCount() + ")");
                } catch (Exception e) {
                    ((ContactViewHolder) viewHolder).textContact.setText(((GroupInfo)dataList.get(position)).getGroupName()+ " (" + groupInfo.getMemberCount() + ")");
                }
            }
            ((ContactViewHolder) viewHolder).checkDelete.setChecked(selectedList.contains(dataList.get(position)));
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public Filter getFilter() {
        // Each call first resets the visible rows to the unfiltered snapshot and redraws, before
        // any filtering has run. The clones keep dataList and viewTypes separate list objects from
        // the snapshot.
        dataList = (ArrayList<Object>)oriDataList.clone();
        viewTypes = (ArrayList<ViewType>)oriViewType.clone();
        notifyDataSetChanged();
        return new Filter() {

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Now we have to inform the adapter about the new list filtered
                HashMap<String, Object> object = (HashMap<String, Object>)filterResults.values;
                // Null results are ignored. Rows are copied into the existing lists rather than
                // assigned, because for an empty query the result holds the snapshot lists
                // themselves, and assigning them would let a later clear() empty the snapshot.
                if (object != null) {
                    dataList.clear();
                    viewTypes.clear();
                    for (Object data: (List)object.get(PARAM_DATA))
                        dataList.add(data);
                    for (ViewType vt: (List<ViewType>)object.get(PARAM_VIEW_TYPE)) {
                        viewTypes.add(vt);
                    }
                    notifyDataSetChanged();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Android runs performFiltering on a worker thread and publishResults on the UI
                // thread. This is why the results travel through the map rather than by changing
                // the adapter's lists here.
                String charString = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                // A non-empty query filters each source section separately and rebuilds them with
                // handleDataList, so a header appears only for sections that still have matches.
                // Favorites and recents pass through the same matcher, so entries in them that are
                // not a Contact or GroupInfo never appear in filtered results.
                if (constraint.toString().length() > 0) {
                    HashMap<String, Object> object = new HashMap<>();
                    ArrayList<Object> filteredList = new ArrayList<>();
                    ArrayList<ViewType> filteredViewList = new ArrayList<>();
                    ArrayList<Object> favFilterList         = findContactWithString(favList, charString);
                    ArrayList<Object> recentFilterList      = findContactWithString(recentList, charString);
                    ArrayList<GroupInfo> groupFilterList    = findContactWithString(groupList, charString);
                    ArrayList<Contact> contactFilterList    = findContactWithString(contactList, charString);
                    handleDataList(filteredList, filteredViewList, favFilterList, recentFilterList, groupFilterList, contactFilterList);
                    object.put(PARAM_DATA, filteredList);
                    object.put(PARAM_VIEW_TYPE, filteredViewList);
                    filterResults.values = object;
                    filterResults.count = filteredList.size();
                } else {
                    // An empty query publishes the original snapshot lists unchanged.
                    HashMap<String, Object> object = new HashMap<>();
                    object.put(PARAM_DATA, oriDataList);
                    object.put(PARAM_VIEW_TYPE, oriViewType);
                    filterResults.values = object;
                    filterResults.count = oriDataList.size();
                }

                return filterResults;
            }

            // Keeps the items whose display name or group title contains the query. A null list
            // yields an empty result.
            private<T> ArrayList<T> findContactWithString(ArrayList<T> objects, String charString) {
                // Contact names are compared in lowercase against the query. Group titles are
                // compared against the query as given, and performFiltering has already lowercased
                // it.
                ArrayList<T> filteredList = new ArrayList<>();
                if (objects == null) return filteredList;
                for (T object: objects) {
                    if (object instanceof Contact) {
                        if (((Contact) object).getNameForDisplay()
                                .toLowerCase()
                                .contains(charString.toLowerCase())) {
                            filteredList.add(object);
                        }
                    } else if (object instanceof GroupInfo) {
                        GroupInfo groupInfo = (GroupInfo)object;

                        // Group matching uses the JSON "title" when the name parses as an object
                        // that has one, and otherwise matches against the raw group name.
                        try {
                            JsonObject jsonObject = new JsonParser().parse(groupInfo.getGroupName()).getAsJsonObject();

                            if (jsonObject.get("title").getAsString().toLowerCase().contains(charString))
                                filteredList.add(object);
                        } catch (Exception ex) {
                            if (groupInfo.getGroupName().toLowerCase().contains(charString)) {
                                filteredList.add(object);
                            }
                        }
                    }

                }

                return filteredList;
            }
        };
    }

    /**
     * These are map keys that carry the filtered rows and view types from performFiltering to
     * publishResults.
     */
    static final private String PARAM_DATA      = "PARAM_DATA";
    static final private String PARAM_VIEW_TYPE = "PARAM_VIEW_TYPE";

    /**
     * Holds the section title and a status icon, which binding always hides in this list.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView  textHeader;
        ImageView imgStatus;

        HeaderViewHolder(View itemView) {
            super(itemView);

            textHeader = itemView.findViewById(R.id.textSection);
            imgStatus = itemView.findViewById(R.id.status);
        }
    }


    /**
     * A selectable row that shows a thumbnail, a name and a checkbox. Both the whole frame and the
     * checkbox toggle selection.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mainFrame;
        ImageView imgMemberThumb;
        TextView   textContact;
        CheckBox   checkDelete;
        /**
         * The contact last bound to this row, or null for groups. The asynchronous image callbacks
         * check it to avoid drawing onto a row that has since been rebound.
         */
        Contact contact;

        ContactViewHolder(View itemView) {
            super(itemView);

            mainFrame = itemView.findViewById(R.id.itemFrame);
            imgMemberThumb = itemView.findViewById(R.id.imgMemberThumb);
            textContact = itemView.findViewById(R.id.textContact);
            checkDelete = itemView.findViewById(R.id.checkDelete);

            // A frame tap flips the checkbox by hand and then adds or removes the item at this
            // row's layout position. It redraws every row and then passes the live selection list
            // to the listener.
            mainFrame.setOnClickListener(view -> {
                checkDelete.setChecked(!checkDelete.isChecked());
                if (checkDelete.isChecked()) {
                    selectedList.add(dataList.get(getLayoutPosition()));
                } else {
                    selectedList.remove(dataList.get(getLayoutPosition()));
                }
                notifyDataSetChanged();
                if (listener != null) {
                    listener.checkedChange(selectedList);
                }
            });

            // By the time this listener runs, the platform has already toggled the checkbox. The
            // new checked state is therefore read directly to decide whether to add or remove the
            // item.
            checkDelete.setOnClickListener(view -> {
                if (((CheckBox) view).isChecked()) {
                    selectedList.add(dataList.get(getLayoutPosition()));
                } else {
                    selectedList.remove(dataList.get(getLayoutPosition()));
                }
                notifyDataSetChanged();
                if (listener != null) {
                    listener.checkedChange(selectedList);
                }
            });
        }
    }

    /**
     * Returns the adapter's own selection list, the same object the listener receives, so later
     * taps keep changing what callers hold.
     */
    public ArrayList<Object> getSelectContact() {
        return selectedList;
    }

    /**
     * Tests only whether a file exists at the given path. Binding uses it for group thumbnails.
     */
    private boolean checkPhotoExists(String thumbPath) {
        File thumbFile = new File(thumbPath);
        return thumbFile.exists();
    }

    /**
     * Called after every selection toggle, with the current selection.
     */
    public interface EventListener {
        void checkedChange(ArrayList<Object> contactList);
    }

}
