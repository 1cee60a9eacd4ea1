/*
 * Shows the files attached to a post as a list, one row per PostFileBean, drawn either as a
 * preview image or as a plain file tile with icon, name and size. Binding picks the display from
 * the file's extension. For pictures it then loads the preview from a local path, from a per-note
 * folder in app-private storage, or from the server, in that order. Row and delete taps go from
 * the holder through the internal PostFileClickListener, which maps the position back to a bean
 * and passes it to the caller's MyFileClickListener. The adapter keeps its own copy of whatever
 * list it is given.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PostFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = PostFileAdapter.class.getSimpleName();

    private List<PostFileBean> items;
    private boolean isEditable;
    private MyFileClickListener mClickListener;
    private boolean isMoment;
    private Context mContext;

    public PostFileAdapter(Context mContext, List<PostFileBean> items, boolean isEditable) {
        this.mContext = mContext;
        // Copies the caller's list, so later changes the caller makes to that list reach the rows
        // only through setDataList.
        this.items = new ArrayList<>(items);
        this.isEditable = isEditable;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout and viewType is ignored. The holder gets the internal
        // position-based listener rather than the caller's, so each tap is checked against the
        // current items before it is forwarded.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_file, parent, false);
        return new PostFileHolder(view, mPostFileClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder, isEditable: " + isEditable);
        PostFileHolder postFileHolder = (PostFileHolder) holder;
        // The delete button follows isEditable here, but for items shown as plain files
        // handlePostFileItem later replaces this with the bean's own isNeedShowDeleteBtn flag.
        postFileHolder.fileDelete.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        // The holder keeps the bean it is bound to, and handlePostFileItem reads the bean back
        // from the holder.
        postFileHolder.postFileData = items.get(position);
        handlePostFileItem(postFileHolder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // update dataList
    public void setDataList(List<PostFileBean> items) {
        // Swaps in a fresh copy and redraws every row; no per-item change events are sent.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void setClickListener(MyFileClickListener clickListener) {
        mClickListener = clickListener;
    }

    private void handlePostFileItem(PostFileHolder holder) {
        PostFileBean postFileData = holder.postFileData;

        Log.d(TAG, "handlePostFileItem, postFileData: " + postFileData.toString());
        // The name starts as the trimmed, lower-cased path, but a non-blank filename replaces it
        // unchanged. Example: path "/a/b.PNG" with filename "Photo.JPG" gives name "Photo.JPG".
        String name = "";
        if (postFileData.getFilePath() != null) {
            name = postFileData.getFilePath().trim().toLowerCase();
        }
        if (postFileData.getFilename() != null && !postFileData.getFilename().trim().isEmpty()) {
            name = postFileData.getFilename();
        }
        String ext = "";
        // The extension runs from the last dot and is lower-cased here, so "Photo.JPG" gives
        // ".jpg" and "a.tar.gz" gives ".gz". A name without a dot leaves ext empty.
        if (name.contains(".")) {
            ext = name.substring(name.lastIndexOf(".")).toLowerCase();
        }

        // Only the six listed extensions get a type; anything else stays -1 and falls to the
        // plain-file branch below.
        int fileType = -1;
        switch (ext) {
            case ".png" -> fileType = 2;
            case ".jpg" -> fileType = 1;
            case ".jpeg" -> fileType = 4;
            case ".gif" -> fileType = 5;
            case ".bmp" -> fileType = 3;
            case ".mp4" -> fileType = 0;
            default -> {
            }
        }

        boolean isPicture = false;
        switch (fileType) {
            case 0:
                // a video of a saved note without a thumbnail is shown as a plain file
                if (postFileData.getNoteId() != -1 && postFileData.getThumbObjId().isEmpty()) {
                } else {
                    isPicture = true;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                isPicture = true;
                break;
            default:
                isPicture = false;
        }

        // The plain-file tile shows an icon chosen from name, the bean's filename (not the path)
        // and the formatted size.
        if (!isPicture) {
            holder.isPicture = false;
            holder.frameFile.setVisibility(View.VISIBLE);
            holder.fileImage.setVisibility(View.GONE);
            holder.imagePlay.setVisibility(View.GONE);
            holder.fileIcon.setVisibility(View.VISIBLE);
            holder.fileIcon.setImageResource(Tools.getFileIconResourceBig(name));
            holder.fileName.setVisibility(View.VISIBLE);
            holder.fileName.setText(postFileData.getFilename());
            holder.fileSize.setVisibility(View.VISIBLE);
            holder.fileSize.setText(Tools.getFileSizeDisplay(postFileData.getSize()));
            holder.fileDelete.setVisibility(postFileData.isNeedShowDeleteBtn() ? View.VISIBLE : View.GONE);
        } else {
            holder.frameFile.setVisibility(View.GONE);
            holder.fileImage.setVisibility(View.VISIBLE);
            holder.fileName.setVisibility(View.GONE);
            holder.fileSize.setVisibility(View.GONE);

            holder.isPicture = true;
                // Pictures and videos share the image view, and only ".mp4" adds the play overlay
                // on top.
                holder.imagePlay.setVisibility(ext.equals(".mp4") ? View.VISIBLE : View.GONE);

                getPreviewImage(holder, postFileData);
            }
    }
        /**
         * Uses the bean's local file path first and draws it with corner radius 4. Without a path
         * it looks for the file under <private post dir>/<noteId>/<objectId> and draws it without
         * corners. If that folder or file is missing, it loads the image from POST_URL filled with
         * creatorId and objectId. Any exception is caught and printed, so a bad path or URL does
         * not stop binding.
         */
        private void getPreviewImage (PostFileHolder holder, PostFileBean postFileData){
            try {
                if (postFileData.getFilePath() != null && !postFileData.getFilePath().isEmpty()) {
                    Tools.displayCornerImageFromFilePath(mContext, holder.fileImage, postFileData.getFilePath(), 4);
                } else {
                    // getDir opens the directory under MODE_PRIVATE and creates it if needed. Its
                    // name is built from the main account and "post", so each account reads its
                    // own folder.
                    String path = SecureCommApplication.getContext().getDir(
                            ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(),
                                    "post"), Context.MODE_PRIVATE).toString(); // Moment Dir
                    File noteDir = new File(path, String.valueOf(postFileData.getNoteId())); //get noteId Dir for the MomentCreator
                    if (noteDir.exists() && noteDir.isDirectory()) {
                        File fileDir = new File(noteDir, postFileData.getObjectId()); //get objectId Dir for Moment Files
                        if (fileDir.exists() && fileDir.isDirectory()) {
                            File[] files = fileDir.listFiles();
                            // listFiles returns null on an I/O error. A null result and an empty
                            // folder both lead to the server URL below.
                            File file = files != null && files.length > 0 ? files[0] : null;//get the Post File
                            if (file != null && file.exists() && file.isFile()) {
                                Tools.displayImageFromFilePath(mContext, holder.fileImage, file.getAbsolutePath());
                            } else {
                                String url = String.format(ServerConstant.POST_URL, postFileData.getCreatorId(), postFileData.getObjectId());
                                Tools.displayCornerImageFromUrl(mContext, holder.fileImage, url, 4);
                            }
                        } else {
                            String url = String.format(ServerConstant.POST_URL, postFileData.getCreatorId(), postFileData.getObjectId());
                            Tools.displayCornerImageFromUrl(mContext, holder.fileImage, url, 4);
                        }
                    } else {
                        String url = String.format(ServerConstant.POST_URL, postFileData.getCreatorId(), postFileData.getObjectId());
                        Tools.displayCornerImageFromUrl(mContext, holder.fileImage, url, 4);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up the row's views once. Both taps read getLayoutPosition at click time, so a
         * recycled holder reports the position it currently shows.
         */
        private static class PostFileHolder extends RecyclerView.ViewHolder {

            ViewGroup mainView;
            ViewGroup frameFile;
            ImageView fileIcon;
            ImageView fileImage;
            ImageView imagePlay;
            TextView fileName;
            TextView fileSize;
            ImageView fileDelete;
            PostFileBean postFileData;
            boolean isPicture;

            public PostFileHolder(@NonNull View itemView, PostFileClickListener mPostFileClickListener) {
                super(itemView);
                mainView = itemView.findViewById(R.id.mainView);
                frameFile = itemView.findViewById(R.id.frameFile);
                fileIcon = itemView.findViewById(R.id.fileIcon);
                fileImage = itemView.findViewById(R.id.fileImage);
                imagePlay = itemView.findViewById(R.id.imagePlay);
                fileName = itemView.findViewById(R.id.fileName);
                fileSize = itemView.findViewById(R.id.fileSize);
                fileDelete = itemView.findViewById(R.id.fileDelete);
                mainView.setOnClickListener(v -> {
                    if (mPostFileClickListener != null) {
                        mPostFileClickListener.onFileClick(v, getLayoutPosition());
                    }
                });
                fileDelete.setOnClickListener(v -> {
                    if (mPostFileClickListener != null) {
                        mPostFileClickListener.onFileDeleteClick(v, getLayoutPosition());
                    }
                });
            }
        }

        /**
         * This field is initialised when the adapter is built, before any holder exists. A tap is
         * dropped when no MyFileClickListener is set, or when its position no longer falls inside
         * items, for example after setDataList shrank the list.
         */
        private PostFileClickListener mPostFileClickListener = new PostFileClickListener() {
            @Override
            public void onFileClick(View view, int position) {
                if (mClickListener != null && items.size() > 0 && position >= 0 && position < items.size()) {
                    mClickListener.onFileClick(items.get(position));
                }
            }

            @Override
            public void onFileDeleteClick(View view, int position) {
                if (mClickListener != null && items.size() > 0 && position >= 0 && position < items.size()) {
                    mClickListener.onFileDeleteClick(items.get(position));
                }
            }
        };

        /**
         * Position-based callbacks passed from each holder to the adapter.
         */
        public interface PostFileClickListener {
            void onFileClick(View view, int position);

            void onFileDeleteClick(View view, int position);
        }

        /**
         * Bean-based callbacks for the adapter's user, registered with setClickListener.
         */
        public interface MyFileClickListener {
            void onFileClick(PostFileBean postFileData);

            void onFileDeleteClick(PostFileBean postFileData);
        }
    }
