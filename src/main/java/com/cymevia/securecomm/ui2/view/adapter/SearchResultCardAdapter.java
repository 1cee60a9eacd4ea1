/*
 * Shows mixed search results in a RecyclerView as three kinds of card: message hits, member
 * (contact) hits and section headers, chosen per item from its data type. Each bind first fills
 * the card through data binding with the shared SearchResultViewModel. It then sets the title and
 * message text with the query highlighted case-insensitively, an avatar from the image cache and,
 * for messages, a formatted time. A scroll listener installed by setLoadMore asks the
 * OnLoadMoreListener for more results at either end of the list, guarded by one isLoading flag
 * that the caller clears with setLoaded once the data arrives. Taps are passed to the
 * OnItemClickListener with either the whole result or its Contact.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.databinding.ItemSearchMemberCardBinding;
import com.cymevia.securecomm.databinding.ItemSearchMessageCardBinding;
import com.cymevia.securecomm.databinding.ItemSearchSectionCardBinding;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SearchMessage;
import com.cymevia.securecomm.db.data.SearchResultBean;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.viewmodel.SearchResultViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchResultCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = SearchResultCardAdapter.class.getSimpleName();
    /**
     * Passed as a string next to each thumbnail path when bitmaps are read from ImageCache.
     */
    private final static int thumbSize = 46;
    /**
     * These three positions are refreshed from the layout manager on every scroll event and are
     * read only inside that listener.
     */
    private int totalItemCount;
    private int lastVisibleItem;
    private int firstVisibleItem;
    /**
     * How many items from the end a forward request is made; with 1 the request fires once the
     * last item is visible.
     */
    private int visibleThreshold = 1;
    private OnItemClickListener mOnItemClickListener;
    public static final int TYPE_SEARCH_MESSAGE = 1;
    public static final int TYPE_SEARCH_MEMBER = 2;
    public static final int TYPE_SEARCH_SECTION = 3;
    private List<SearchResultBean> items = new ArrayList<>();
    private Context ctx;
    private OnLoadMoreListener onLoadMoreListener;
    boolean fullTextMode = false;
    private SearchResultViewModel searchResultViewModel;
    private String account;
    /**
     * One in-flight guard for both directions: once either request fires, neither fires again
     * until setLoaded is called or the list is too short to scroll.
     */
    private boolean isLoading = false;
    /**
     * Whether more results exist after the last item; it must be true for onLoadMore to fire on
     * scroll.
     */
    private boolean isNeedLoadMore = false;
    /**
     * The same for results before the first item; it gates onLoadMorePre.
     */
    private boolean isNeedLoadMorePre = false;

    @Override
    public int getItemViewType(int position) {
        // Any data type other than 1 or 2 is shown as a section header, so an unknown type never
        // reaches a message or member holder.
        int type = items.get(position).getDataType();
        if (type == TYPE_SEARCH_MESSAGE)
            return TYPE_SEARCH_MESSAGE;
        else if (type == TYPE_SEARCH_MEMBER)
            return TYPE_SEARCH_MEMBER;
        else
            return TYPE_SEARCH_SECTION;
    }

    public void setNeedLoadMore(boolean flag) {
        isNeedLoadMore = flag;
    }

    public void setNeedLoadMorePre(boolean flag) {
        isNeedLoadMorePre = flag;
    }

    public boolean isNeedLoadMore() {
        return isNeedLoadMore;
    }

    public boolean isNeedLoadMorePre() {
        return isNeedLoadMorePre;
    }

    /**
     * The list is stored by reference, so the caller's later edits to it show here until setData
     * swaps in a copy.
     */
    public SearchResultCardAdapter(Context context, List<SearchResultBean> items, SearchResultViewModel searchResultViewModel, String account) {
        this.searchResultViewModel = searchResultViewModel;
        this.items = items;
        this.ctx = context;
        this.account = account;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        // Only the first listener is kept; later calls are ignored, and nothing here clears it.
        if (this.onLoadMoreListener == null) {
            this.onLoadMoreListener = onLoadMoreListener;
        }
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        SearchMessage searchMessage;
        private final ItemSearchMessageCardBinding binding;

        public SearchMessage getSearchMessage() {
            return searchMessage;
        }

        public void setSearchMessage(SearchMessage searchMessage) {
            this.searchMessage = searchMessage;
        }

        MessageViewHolder(ItemSearchMessageCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * Runs pending bindings at once, so the layout's own expressions are applied before
         * onBindViewHolder writes its text and images into the same views.
         */
        void bind(SearchResultViewModel viewModel, SearchResultBean item) {
            binding.setViewModel(viewModel);
            binding.setSearchResultBean(item);
            binding.executePendingBindings();
        }
    }


    public class MemberViewHolder extends RecyclerView.ViewHolder {
        SearchMessage searchMessage;
        private final ItemSearchMemberCardBinding binding;

        public SearchMessage getSearchMessage() {
            return searchMessage;
        }

        public void setSearchMessage(SearchMessage searchMessage) {
            this.searchMessage = searchMessage;
        }

        MemberViewHolder(ItemSearchMemberCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(SearchResultViewModel viewModel, SearchResultBean item) {
            binding.setViewModel(viewModel);
            binding.setSearchResultBean(item);
            binding.executePendingBindings();
        }
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        SearchMessage searchMessage;
        private final ItemSearchSectionCardBinding binding;

        public SearchMessage getSearchMessage() {
            return searchMessage;
        }

        public void setSearchMessage(SearchMessage searchMessage) {
            this.searchMessage = searchMessage;
        }

        SectionViewHolder(ItemSearchSectionCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(SearchResultViewModel viewModel, SearchResultBean item) {
            binding.setViewModel(viewModel);
            binding.setSearchResultBean(item);
            binding.executePendingBindings();
        }
    }

    /**
     * The RecyclerView must use a LinearLayoutManager, or the cast fails. Each call adds one more
     * scroll listener, so call it once per RecyclerView.
     */
    public void setLoadMore(RecyclerView recyclerView) {
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                // findLastVisibleItemPosition gives -1 when nothing is laid out. With a threshold
                // of 1, a list of 0 or 1 items also lands here, which clears the guard without
                // requesting anything.
                if (lastVisibleItem == -1 || totalItemCount <= visibleThreshold) {
                    // LoadMore 동작 적용 여부를 재 설정할 수 있는 조건
                    isLoading = false;
                    return;
                }

                // Example: with 20 items and last visible position 19, 20 <= 19 + 1 holds, so
                // onLoadMore fires. With last visible position 18, 20 <= 19 fails and nothing
                // happens.
                if (!isLoading && (totalItemCount <= (lastVisibleItem + visibleThreshold)) && isNeedLoadMore && onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                    isLoading = true;
                }

                // This check runs after the forward one, so if both ends qualify in one event only
                // onLoadMore fires, because isLoading is already true here.
                if(!isLoading && firstVisibleItem == 0 && isNeedLoadMorePre && onLoadMoreListener != null)
                {
                    onLoadMoreListener.onLoadMorePre();

                    isLoading = true;
                }
            }
        });
    }

    /**
     * The listener's owner must call this after each load finishes; otherwise isLoading stays true
     * and scrolling never asks for more.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * True while a load request is pending; false after setLoaded or after a reset on a short
     * list.
     */
    public boolean getIsLoaded() {
        return isLoading;
    }

    public void setOnItemClickListener(final OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }


    /**
     * Copies the given list, so the caller's later edits are not seen, then redraws every row,
     * since no per-item diff is computed.
     */
    public void setData(ArrayList<SearchResultBean> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // All three layouts are inflated on each call, and only the one matching viewType is
        // wrapped in a holder and returned.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ItemSearchMessageCardBinding itemSearchMessageCardBinding = ItemSearchMessageCardBinding.inflate(inflater, parent, false);
        ItemSearchMemberCardBinding itemSearchMemberCardBinding = ItemSearchMemberCardBinding.inflate(inflater, parent, false);
        ItemSearchSectionCardBinding itemSearchSectionCardBinding = ItemSearchSectionCardBinding.inflate(inflater, parent, false);
        if (viewType == TYPE_SEARCH_MESSAGE) {
            return new MessageViewHolder(itemSearchMessageCardBinding);
        } else if (viewType == TYPE_SEARCH_MEMBER) {
            return new MemberViewHolder(itemSearchMemberCardBinding);
        } else {
            return new SectionViewHolder(itemSearchSectionCardBinding);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The click handlers call mOnItemClickListener directly, so setOnItemClickListener must
        // run before any card is tapped. The position passed is the one captured when the card was
        // bound.
        if (holder instanceof MessageViewHolder) {
            final SearchResultBean item = items.get(position);
            ((MessageViewHolder) holder).bind(searchResultViewModel, item);
            ((MessageViewHolder) holder).binding.searchMessageLayout.setOnClickListener(v -> mOnItemClickListener.onItemClick(v, item, position));
            // Sender name, content, avatar and time are written after bind, so they replace
            // whatever the binding expressions set on those views.
            setSenderName(holder, item);
            setMessageContent((MessageViewHolder) holder, item);
            setSenderThumb(holder, item);
            setMessageTime((MessageViewHolder) holder, item);
        } else if (holder instanceof MemberViewHolder) {
            // Member cards report the Contact, not the whole result, and so reach the Contact
            // overload of onItemClick.
            final SearchResultBean item = items.get(position);
            ((MemberViewHolder) holder).bind(searchResultViewModel, item);
            ((MemberViewHolder) holder).binding.searchMemberLayout.setOnClickListener(v -> mOnItemClickListener.onItemClick(v, item.getContact(), position));
            setSenderName(holder, item);
            setSenderThumb(holder, item);

        } else if (holder instanceof SectionViewHolder) {
            // Section cards show only their title text and get no click handler.
            final SearchResultBean item = items.get(position);
            ((SectionViewHolder) holder).bind(searchResultViewModel, item);
            ((SectionViewHolder) holder).binding.searchItemTitleTxt.setText(item.getSectionContent());
        }
    }

    private void setMessageTime(MessageViewHolder holder, SearchResultBean item) {
        // Shows the matched message's server time as formatted by MessageDateTimeConverter;
        // getSearchMessage() must be non-null.
        holder.binding.searchItemTimeTxt.setText(MessageDateTimeConverter.getDateTimeString(item.getSearchMessage().getServerTime()));
    }

    private void setMessageContent(MessageViewHolder holder, SearchResultBean item) {
        Log.d(TAG, "searchResultBean: " + item.toString());
        Spannable finishedString = null;
        String content;
        // message type 2: photo, 8: file
        if (item.getMsgType() == 2) {
            // Photo messages put a localized label in brackets before the caption; for a label L
            // and caption beach the text is "[L] beach".
            content = "[" + ctx.getString(R.string.quote_type_photo) + "] " + item.getSearchMessage().getMsg();
        } else if (item.getMsgType() == 8) {
            // Fallback kept if the JSON below can't be read, so a broken payload still shows the
            // bracketed file label alone.
            content = "[" + ctx.getString(R.string.title_select_file) + "]";
            try {
                JsonParser parser = new JsonParser();
                // File messages carry JSON in the msg field; for {"file_name":"a.pdf"} the content
                // becomes "[label] a.pdf".
                JsonObject object = parser.parse(item.getSearchMessage().getMsg()).getAsJsonObject();
                String fileName = object.get("file_name").getAsString();
                content = "[" + ctx.getString(R.string.title_select_file) + "] " + fileName;
            } catch (Exception e) {
                // Any failure, such as bad JSON, a non-object value or a missing file_name key
                // (get returns null), is only printed and leaves the label-only content.
                e.printStackTrace();
            }
        } else {
            // Other types show the raw message text; if it is null, getHighlightStr turns it into
            // an empty string.
            content = item.getSearchMessage().getMsg();
        }
        // getHighlightStr reads the query's length, so item.getQueryText() must not be null when
        // content is non-null.
        finishedString = getHighlightStr(content, item.getQueryText());
        holder.binding.searchItemDescTxt.setText(finishedString);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Two overloads: message cards send the SearchResultBean and member cards send its Contact.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, SearchResultBean obj, int pos);

        void onItemClick(View view, Contact obj, int pos);
    }

    /**
     * onLoadMore asks for results past the end of the list and onLoadMorePre for results before
     * its start. The adapter adds nothing itself; the caller supplies data through setData and
     * then calls setLoaded.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();

        void onLoadMorePre();
    }

    private void setSenderName(RecyclerView.ViewHolder holder, SearchResultBean item) {
        // With no contact the title view is left as it was, not cleared.
        Contact sender = item.getContact();
        if (holder instanceof MessageViewHolder) {
            if (sender != null) {
                ((MessageViewHolder) holder).binding.searchItemTitleTxt.setText(getHighlightStr(sender.getDisplayName(), item.getQueryText()));
            }
        } else if (holder instanceof MemberViewHolder) {
            if (sender != null) {
                ((MemberViewHolder) holder).binding.searchItemTitleTxt.setText(getHighlightStr(sender.getDisplayName(), item.getQueryText()));
            }
        }
    }


    /**
     * Compares the contact's account name with the main account from preferences, so the contact
     * and its account name must be non-null. A match draws the user's own picture instead of the
     * contact's.
     */
    private void setSenderThumb(RecyclerView.ViewHolder holder, SearchResultBean item) {
        if (item.getContact().getAccountName().equals(PreferenceUtil.getInstance().getMainAccount())) {
            setSelfThumb(holder);
        } else {
            setChatRoomThumbView(holder, item.getContact());
        }
    }

    /**
     * Bots get a remote image built from the persistence domain, "BotPhoto/" and the photo key, or
     * the themed official avatar when there is no key. Others get the small ("s") cached thumbnail
     * when a photo key exists and the file is on disk and loads; otherwise ImageCache.getPhoto
     * with the account and display name.
     */
    private void setChatRoomThumbView(RecyclerView.ViewHolder holder, Contact sender) {
        if (holder instanceof MessageViewHolder) {
            if (sender.isBotAccount()) {
                if (sender.getPhotoKey() != null && sender.getPhotoKey().length() > 0) {
                    Tools.displayOfficialThumb(ctx, ((MessageViewHolder) holder).binding.postCreatorImg, ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + sender.getPhotoKey());
                } else {
                    ((MessageViewHolder) holder).binding.postCreatorImg.setImageResource(Tools.getResourceId(ctx, R.attr.drawable_avatar_offcial));
                }
            } else {
                if (sender.getPhotoKey() != null && !sender.getPhotoKey().isEmpty()) {
                    // The thumbnail path is keyed by the contact's account and the adapter's
                    // account; the photo key only decides whether to look for it.
                    if (PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(sender.getAccountName(), "s", account))) {
                        Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(sender.getAccountName(), "s", account), String.valueOf(thumbSize));
                        // A null bitmap from the cache falls back to the same getPhoto image used
                        // when no file exists.
                        if (bitmap != null) {
                            ((MessageViewHolder) holder).binding.postCreatorImg.setImageBitmap(bitmap);
                        } else {
                            Bitmap photo = ImageCache.getInstance().getPhoto(sender.getAccountName(), sender.getNameForDisplay());
                            ((MessageViewHolder) holder).binding.postCreatorImg.setImageBitmap(photo);
                        }
                    } else {
                        Bitmap photo = ImageCache.getInstance().getPhoto(sender.getAccountName(), sender.getNameForDisplay());
                        ((MessageViewHolder) holder).binding.postCreatorImg.setImageBitmap(photo);
                    }
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(sender.getAccountName(), sender.getNameForDisplay());
                    ((MessageViewHolder) holder).binding.postCreatorImg.setImageBitmap(photo);
                }
            }
        } else if (holder instanceof MemberViewHolder) {
            // The same steps repeat for member cards, because each holder type has its own binding
            // class and image view field.
            if (sender.isBotAccount()) {
                if (sender.getPhotoKey() != null && sender.getPhotoKey().length() > 0) {
                    Tools.displayOfficialThumb(ctx, ((MemberViewHolder) holder).binding.postCreatorImg, ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + sender.getPhotoKey());
                } else {
                    ((MemberViewHolder) holder).binding.postCreatorImg.setImageResource(Tools.getResourceId(ctx, R.attr.drawable_avatar_offcial));
                }
            } else {
                if (sender.getPhotoKey() != null && !sender.getPhotoKey().isEmpty()) {
                    if (PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(sender.getAccountName(), "s", account))) {
                        Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(sender.getAccountName(), "s", account), String.valueOf(thumbSize));
                        if (bitmap != null) {
                            ((MemberViewHolder) holder).binding.postCreatorImg.setImageBitmap(bitmap);
                        } else {
                            Bitmap photo = ImageCache.getInstance().getPhoto(sender.getAccountName(), sender.getNameForDisplay());
                            ((MemberViewHolder) holder).binding.postCreatorImg.setImageBitmap(photo);
                        }
                    } else {
                        Bitmap photo = ImageCache.getInstance().getPhoto(sender.getAccountName(), sender.getNameForDisplay());
                        ((MemberViewHolder) holder).binding.postCreatorImg.setImageBitmap(photo);
                    }
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(sender.getAccountName(), sender.getNameForDisplay());
                    ((MemberViewHolder) holder).binding.postCreatorImg.setImageBitmap(photo);
                }
            }
        }
    }

    /**
     * Mirrors the contact logic for the adapter's own account: the large ("l") own thumbnail if a
     * thumb key is stored and the file exists, else getPhoto with the stored nickname.
     */
    private void setSelfThumb(RecyclerView.ViewHolder holder) {
        if (holder instanceof MessageViewHolder) {
            // An empty thumb key skips the file check and goes straight to the nickname-based
            // picture.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()) {
                File file = new File(PictureUtil.getMyThumbPath("l", account));
                if (file.exists()) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
                    if (bitmap != null) {
                        ((MessageViewHolder) holder).binding.postCreatorImg.setImageBitmap(bitmap);
                    } else {
                        Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                        ((MessageViewHolder) holder).binding.postCreatorImg.setImageBitmap(photo);
                    }
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    ((MessageViewHolder) holder).binding.postCreatorImg.setImageBitmap(photo);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                ((MessageViewHolder) holder).binding.postCreatorImg.setImageBitmap(photo);
            }
        } else if (holder instanceof MemberViewHolder) {
            // The same steps for member cards.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()) {
                File file = new File(PictureUtil.getMyThumbPath("l", account));
                if (file.exists()) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
                    if (bitmap != null) {
                        ((MemberViewHolder) holder).binding.postCreatorImg.setImageBitmap(bitmap);
                    } else {
                        Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                        ((MemberViewHolder) holder).binding.postCreatorImg.setImageBitmap(photo);
                    }
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    ((MemberViewHolder) holder).binding.postCreatorImg.setImageBitmap(photo);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                ((MemberViewHolder) holder).binding.postCreatorImg.setImageBitmap(photo);
            }
        }
    }

    /**
     * Group version: the medium ("m") thumbnail under the group id when a photo key exists and the
     * file is present and loads; otherwise ImageCache.getGroupPhoto from the id and title.
     */
    private void setGroupThumbView(MessageViewHolder holder, GroupInfo groupInfo) {
        if (groupInfo.getPhotoKey() != null && !groupInfo.getPhotoKey().isEmpty()) {
            if (PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(ctx, String.valueOf(groupInfo.getId()), "m", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(ctx, String.valueOf(groupInfo.getId()), "m", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    holder.binding.postCreatorImg.setImageBitmap(bitmap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                    holder.binding.postCreatorImg.setImageBitmap(photo);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                holder.binding.postCreatorImg.setImageBitmap(photo);
            }
        } else {
            Bitmap photo = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
            holder.binding.postCreatorImg.setImageBitmap(photo);
        }
    }


    /**
     * Finds the first case-insensitive match of searchText in text and colors only that one; later
     * matches stay plain. Example: "Hello World" with "wor" gives startPos 6 and a span from 6 to
     * 9.
     */
    public Spannable getHighlightStr(String text, String searchText) {
        if (text != null) {
            int startPos = -1;
            // The loop stops once fewer than searchText.length() characters remain, so a query
            // longer than the text never matches. An empty query matches at 0 and gives a
            // zero-width span.
            for (int i = 0; i + searchText.length() <= text.length(); i++) {
                if (text.regionMatches(true, i, searchText, 0, searchText.length())) {
                    startPos = i;
                    break;
                }
            }
            if (startPos >= 0) {
                Spannable spannable = new SpannableString(text);
                // The highlight color is read from a theme attribute, so it follows the current
                // theme.
                spannable.setSpan(new ForegroundColorSpan(Tools.getAttrColor(ctx, R.attr.color_text_highlight)), startPos, startPos + searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return spannable;
            }
        }
        // Null text becomes an empty string, so callers can always pass the result to setText.
        return new SpannableString(text != null ? text : "");
    }
}
