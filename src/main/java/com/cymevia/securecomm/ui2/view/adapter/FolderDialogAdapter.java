/*
 * Supplies rows for a list of media folders. Each row shows the folder name, its file count in
 * parentheses, a rounded preview image, and a count of picked items that is hidden at zero. Rows
 * are recycled through a holder stored as the view's tag, so findViewById runs only when a row is
 * first inflated. The caller owns the folder list and its pickCount values, and this adapter only
 * reads them.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

public class FolderDialogAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private ImageCache imageCache;
    private ArrayList<FolderObj> folderObjList;

    public FolderDialogAdapter(Context context, ArrayList<FolderObj> folderObjList) {
        this.context = context;
        this.folderObjList = folderObjList;

        inflater = LayoutInflater.from(context);

        // Get resources of image cache
        imageCache = ImageCache.getInstance();
    }

    /**
     * Plain holder for one folder. The constructor does not set pickCount, so it stays 0 until the
     * caller changes it.
     */
    public static class FolderObj {
        public String folderName;
        public String folderPath;
        public int fileCount;
        public String previewImagePath;
        public int pickCount;

        public FolderObj(String folderName, String folderPath, int fileCount, String previewImagePath) {
            this.folderName = folderName;
            this.folderPath = folderPath;
            this.fileCount = fileCount;
            this.previewImagePath = previewImagePath;
        }
    }

    @Override
    public int getCount() {
        return folderObjList.size();
    }

    @Override
    public Object getItem(int position) {
        return folderObjList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the slot rather than the folder if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FolderViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new FolderViewHolder();
            // Inflating without a parent means the layout params on the item layout's root element
            // are not applied.
            view = inflater.inflate(R.layout.dialog_folder_item, null, false);
            viewHolder.textFolder = view.findViewById(R.id.textFolder);
            viewHolder.textCount = view.findViewById(R.id.textCount);
            viewHolder.imgFolder = view.findViewById(R.id.imgFolder);
            viewHolder.pickCount = view.findViewById(R.id.pickCount);
            view.setTag(viewHolder);
        } else {
            viewHolder = (FolderViewHolder) convertView.getTag();
        }

        // With an empty list, the row is returned as inflated or as it was last filled.
        if (folderObjList != null && !folderObjList.isEmpty()) {
            viewHolder.folderObj = folderObjList.get(position);
            viewHolder.textFolder.setText(viewHolder.folderObj.folderName);
            // For example, a fileCount of 12 shows as "(12)".
            viewHolder.textCount.setText("(" + String.valueOf(viewHolder.folderObj.fileCount) + ")");

            // Resetting to a white blank before loading keeps a recycled row from showing the
            // previous folder's preview while the new one loads.
            viewHolder.imgFolder.setBackgroundColor(Color.WHITE);
            viewHolder.imgFolder.setImageResource(android.R.color.transparent);

            viewHolder.pickCount.setText(String.valueOf(viewHolder.folderObj.pickCount));
            // A pickCount of 0 removes the badge from the layout. Any other value, including a
            // negative one, shows it.
            viewHolder.pickCount.setVisibility(viewHolder.folderObj.pickCount == 0? View.GONE : View.VISIBLE);

            Tools.displayRoundImageFromFilePath(context, viewHolder.imgFolder, viewHolder.folderObj.previewImagePath);
        }

        return view;
    }

    class FolderViewHolder {
        public FolderObj folderObj;
        public TextView textFolder;
        public TextView textCount;
        public ImageView imgFolder;
        public TextView pickCount;
    }
}
