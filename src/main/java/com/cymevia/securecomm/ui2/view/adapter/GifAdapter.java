/*
 * Shows Giphy media as GIF tiles loaded by Glide from each item's fixed-height-small URL, and
 * reports the tapped Media to an OnGifClickListener. The constructor drops entries without such a
 * URL from the list it was given. Each tile is full width and 90 dp tall; for example, at density
 * 2.0 it is 180 px.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.giphy.sdk.core.models.Media;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;

import java.util.List;

public class GifAdapter extends RecyclerView.Adapter {

    private static final String TAG = "GifAdapter";

    private OnGifClickListener listener;

    private Context context;
    private List<Media> mediaList;

    /**
     * The adapter keeps the caller's list itself, so the filtering below also removes entries from
     * the caller's list.
     */
    public GifAdapter(Context context, @NonNull List<Media> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
        removeEmptyMedia(this.mediaList);
    }

    private void removeEmptyMedia(List<Media> mediaList) {

        // Walks backwards so that removing index i does not shift the indices still to be checked.
        for (int i = mediaList.size()-1; i >= 0; i--) {
            if(mediaList.get(i).getImages().getFixedHeightSmall().getGifUrl() == null ||
                    mediaList.get(i).getImages().getFixedHeightSmall().getGifUrl().isEmpty())
                mediaList.remove(i);
        }

    }

    public void setGifClickListener(OnGifClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        return new GifViewHolder(LayoutInflater.from(context).inflate(R.layout.item_gif, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Media media = mediaList.get(position);

        String gifUrl = media.getImages().getFixedHeightSmall().getGifUrl();

        // Converts 90 dp to pixels with the display density, truncated to int below; for example,
        // a density of 1.5 gives 135 px.
        float px = 90 * (context.getResources().getDisplayMetrics().density);

        int gifHeight = media.getImages().getFixedHeightSmall().getHeight();

        ((GifViewHolder) holder).imgGif.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        ((GifViewHolder) holder).imgGif.getLayoutParams().height = (int) px;

        GlideApp.with(context)
                .asGif()
                .load(gifUrl)
                .into(((GifViewHolder) holder).imgGif);
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    public void setData(List<Media> mediaList) {
        // Stores the new list reference as given and redraws every tile.
        this.mediaList = mediaList;
        notifyDataSetChanged();
    }

    class GifViewHolder extends RecyclerView.ViewHolder {
        ImageView imgGif;

        GifViewHolder(View itemView) {
            super(itemView);
            imgGif = itemView.findViewById(R.id.imgGif);
            imgGif.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION && position < mediaList.size()) {
                    // The position is read at click time from the adapter, so it matches the
                    // current list.
                    listener.onGifClick(mediaList.get(position));
                }
            });
        }
    }

    public interface OnGifClickListener {
        void onGifClick(Media media);
    }
}
