/*
 * Backs a grid picker over a caller-supplied list of media items, where image items can be checked
 * and all other items show a video-style duration instead. getView binds rows from filteredList.
 * ImageFilter swaps that list for the items whose parent folder matches a path, and it falls back
 * to the whole original list when the path is blank. Checking an item adds it to checkedList, up
 * to maxSize. Durations are read on a background executor, and each task is tracked in taskMap by
 * its TextView so that a recycled row can cancel a lookup that is still running. EventListener
 * hears about thumbnail taps and about every change to the selection or the filter.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.jsoup.helper.StringUtil;

public class ImageAdapter extends BaseAdapter implements Filterable {

    private static final String TAG = ImageAdapter.class.getSimpleName();
    /**
     * Filled once in the constructor with the display size; getView only uses its width to size
     * every cell.
     */
    private Point screenSize = new Point();
    private LayoutInflater mInflater;
    /**
     * Upper bound on checkedList, 10 unless setMaxSize changes it; a value of 1 hides the checkbox
     * and removes the frame click, so image rows can then only be tapped through to the listener.
     */
    private int maxSize = 10;
    private Context mContext;
    /**
     * Items in the order they were checked; getCheckedList hands out this same list, so callers
     * see later changes.
     */
    private ArrayList<ImageObject> checkedList;
    /**
     * The caller's list as passed in; ImageFilter always filters from this list, so repeated
     * filters never narrow one another.
     */
    private ArrayList<ImageObject> originalList;
    /**
     * Starts as the same object as originalList and is replaced wholesale by
     * ImageFilter.publishResults; every position in this adapter is an index into it.
     */
    private ArrayList<ImageObject> filteredList;
    /**
     * Maps a duration TextView to the task last started for it, so rebinding a recycled row can
     * cancel a lookup meant for a different position.
     */
    private HashMap<TextView, AsyncTask> taskMap = new HashMap<>();

    private ImageFilter mFilter;

    public ImageAdapter(Context c, ArrayList<ImageObject> imagesList) {
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ((Activity) c).getWindowManager().getDefaultDisplay().getSize(screenSize);
        mContext = c;
        originalList = imagesList;
        filteredList = originalList;
        this.mFilter = new ImageFilter();
        checkedList = new ArrayList<>();
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getCount() {
        return filteredList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Object getItem(int position) {
        return position;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    private EventListener listener;

    public interface EventListener {
        void onItemClicked(String imgPath, int position);

        void onSetBtnCount();
    }

    public ArrayList<ImageObject> getFilteredList() {
        return filteredList;
    }

    /**
     * Inflates and measures a cell only when no view is recycled; otherwise reuses the ViewHolder
     * stored in the tag. Listeners, image and state are rebound on every call because a recycled
     * view may have shown another position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.custom_gallery_item, null);
            holder.imgThumb = convertView
                    .findViewById(R.id.imgThumb);
            holder.chkImage = convertView
                    .findViewById(R.id.chkImage);

            holder.chkImageFrame = convertView.findViewById(R.id.chkImageFrame);

            holder.frameMask = convertView.findViewById(R.id.frameMask);

            holder.selectVideoDuration = convertView.findViewById(R.id.text_select_video_duration);

            Resources r = Resources.getSystem();
            float px0 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
            float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
            // Uses system display metrics; for example, a width of 1080 px at density 3 gives px2
            // = 6, so spaceWidth = 1080 - 0 - 12 = 1068 and each square side is 1068 / 3 = 356 px.
            float spaceWidth = screenSize.x - px0 * 2 - px2 * 2;

            holder.imgThumb.getLayoutParams().width = (int) (spaceWidth / 3);
            holder.imgThumb.getLayoutParams().height = (int) (spaceWidth / 3);
            holder.imgThumb.setBackgroundColor(Color.WHITE);

            holder.frameMask.getLayoutParams().width = (int) (spaceWidth / 3);
            holder.frameMask.getLayoutParams().height = (int) (spaceWidth / 3);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions refer to the current filteredList, not the caller's original list.
        holder.imgObj = filteredList.get(position);

        ViewHolder finalHolder = holder;
        // Re-set on each bind so the captured position and holder match the row now shown.
        holder.chkImage.setOnClickListener(view -> {
            setCheckBtnOnClickUI(finalHolder, position);
        });

        holder.chkImageFrame.setOnClickListener(view -> {
            setCheckBtnOnClickUI(finalHolder, position);
        });


        holder.imgThumb.setOnClickListener(view -> {
            setOnClickUI(finalHolder, position);
        });

        // Clears the old bitmap first so a recycled cell does not show the previous picture while
        // the new one loads.
        holder.imgThumb.setImageResource(android.R.color.transparent);
        Tools.displayImageFromFilePath(mContext, holder.imgThumb, holder.imgObj.arrPath);


        // Drops and cancels any duration task still bound to this TextView before deciding what
        // the row needs.
        AsyncTask pendingTask = taskMap.remove(holder.selectVideoDuration);
        if (pendingTask != null)
            pendingTask.cancel(true);

        // A null or non-image MIME type takes the video branch below.
        if (holder.imgObj.mimeTypes != null && holder.imgObj.mimeTypes.startsWith("image")) {
            holder.selectVideoDuration.setVisibility(View.GONE);
            holder.chkImage.setVisibility(maxSize == 1 ? View.GONE : View.VISIBLE);

            if (maxSize == 1)
                holder.chkImageFrame.setOnClickListener(null);

            holder.chkImage.setChecked(holder.imgObj.thumbSelected);
            holder.chkImage.setButtonDrawable(holder.imgObj.thumbSelected ? R.drawable.pic_check_box : R.drawable.pic_check_box_no);
            holder.frameMask.setVisibility((holder.imgObj.thumbSelected ? View.VISIBLE : View.INVISIBLE));
        } else {
            // Non-image rows show a duration, and losing the frame click means they can never be
            // checked from the grid.
            setLengthStr(holder.selectVideoDuration, position);

            holder.chkImage.setVisibility(View.GONE);
            holder.frameMask.setVisibility(View.INVISIBLE);

            holder.chkImageFrame.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Uses the duration cached in the item if one was computed before; otherwise starts a
     * background lookup.
     */
    private void setLengthStr(TextView view, int pos) {
        if (filteredList.get(pos).length != null) {
            if (taskMap.get(view) != null)
                Objects.requireNonNull(taskMap.get(view)).cancel(true);
            view.setVisibility(View.VISIBLE);
            view.setText(filteredList.get(pos).length);
        } else {
            setLengthText(view, pos);
        }
    }

    /**
     * Reads the duration through MediaMetadataRetriever on the shared executor, caches the
     * formatted text in the item, and shows it when done.
     */
    private void setLengthText(final TextView lengthTextView, final int pos) {
        if (taskMap.get(lengthTextView) != null)
            Objects.requireNonNull(taskMap.get(lengthTextView)).cancel(true);

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Looks up the item by position in whichever filteredList is current when the task
                // runs.
                ImageObject obj = filteredList.get(pos);

                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    String time;
                    try {
                        retriever.setDataSource(obj.arrPath);
                        time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    } finally {
                        retriever.release();
                    }
                    // Missing metadata counts as 0 ms; for example, "125000" gives seconds = 125 %
                    // 60 = 5 and minutes = 2, so "02:05". Minutes are not wrapped into hours, so
                    // 3700000 ms gives "61:40".
                    long timeInMilliseconds = time != null ? Long.parseLong(time) : 0;

                    int seconds = (int) (timeInMilliseconds / 1000) % 60;
                    long minutes = (int) (timeInMilliseconds / (1000 * 60));

                    obj.length = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
                } catch (Exception ex) {
                    obj.length = "00:00";
                }
                return obj.length;
            }

            @Override
            protected void onPostExecute(String lengthText) {
                super.onPostExecute(lengthText);

                lengthTextView.setText(lengthText);
                lengthTextView.setVisibility(View.VISIBLE);
            }
        };

        // Registered before execution so a rebind that happens right after can still find and
        // cancel it.
        taskMap.put(lengthTextView, task);

        task.executeOnExecutor(Executors.getInstance());
    }

    /**
     * Toggles the item's checked state on both the view and the model, keeps checkedList in step,
     * then reports the change.
     */
    private void setCheckBtnOnClickUI(final ViewHolder holder, final int pos) {
        if (holder.imgObj.thumbSelected) {
            holder.chkImage.setChecked(false);
            holder.imgObj.thumbSelected = false;
            holder.imgObj.selectedTimestamp = -1L;
            holder.chkImage.setButtonDrawable(R.drawable.pic_check_box_no);
            checkedList.remove(holder.imgObj);
        } else {
            // With maxSize 10 and ten items already checked, 10 + 1 > 10 shows the toast and
            // leaves everything unchanged, including the listener.
            if (checkedList.size() + 1 > maxSize) {
                Toast.makeText(mContext, "Max Size is " + maxSize, Toast.LENGTH_SHORT).show();
                return;
            }

            holder.chkImage.setChecked(true);
            holder.imgObj.thumbSelected = true;
            // The check time is what compareTo orders by; unchecking resets it to -1.
            holder.imgObj.selectedTimestamp = System.currentTimeMillis();
            holder.chkImage.setButtonDrawable(R.drawable.pic_check_box);
            checkedList.add(holder.imgObj);
        }

        holder.frameMask.setVisibility((holder.imgObj.thumbSelected ? View.VISIBLE : View.INVISIBLE));
        if (listener != null) {
            listener.onSetBtnCount();
        }
    }

    public ArrayList<ImageObject> getCheckedList() {
        return checkedList;
    }

    /**
     * Forwards thumbnail taps with the item's file path and its position in filteredList.
     */
    private void setOnClickUI(final ViewHolder holder, final int pos) {
        listener.onItemClicked(holder.imgObj.arrPath, pos);
    }

    public Filter getFilter() {
        return mFilter;
    }

    class ViewHolder {
        ImageView imgThumb;
        CheckBox chkImage;
        int id;
        ImageObject imgObj;
        FrameLayout chkImageFrame;
        FrameLayout frameMask;

        TextView selectVideoDuration;
    }

    /**
     * One media entry: its file path, MIME type, selection state and cached duration text.
     */
    public static class ImageObject implements Comparable<ImageObject> {
        public int ids;
        public String arrPath;
        public boolean thumbSelected;
        public Long selectedTimestamp;
        public String mimeTypes;
        public String length;

        public ImageObject(int ids, String arrPath, String mimeTypes) {
            this.ids = ids;
            this.arrPath = arrPath;
            this.mimeTypes = mimeTypes;
        }

        @Override
        public int compareTo(ImageObject obj) {
            // Orders items by check time, so sorting checked items gives the order in which they
            // were picked.
            return this.selectedTimestamp.compareTo(obj.selectedTimestamp);
        }
    }

    /**
     * Matches items by the absolute path of their file's parent directory.
     */
    private class ImageFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final ArrayList<ImageObject> list = originalList;

            int count = list.size();
            final ArrayList<ImageObject> nlist = new ArrayList<>(count);

            // A blank constraint returns originalList itself rather than a copy.
            if (StringUtil.isBlank(filterString)) {
                results.values = list;
                results.count = list.size();
            } else {
                for (int i = 0; i < count; i++) {
                    String filterableString = list.get(i).arrPath;

                    // Whole-path, case-insensitive match; for example, "/sdcard/dcim/camera"
                    // selects "/sdcard/DCIM/Camera/a.jpg" but not "/sdcard/DCIM/Camera/sub/b.jpg".
                    if (new File(filterableString).getParentFile().getAbsolutePath().equalsIgnoreCase(filterString)) {
                        nlist.add(list.get(i));
                    }
                }
                results.values = nlist;
                results.count = nlist.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the backing list, redraws the grid and lets the listener refresh its count.
            filteredList = (ArrayList<ImageObject>) results.values;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onSetBtnCount();
            }
        }
    }
}
