/*
 * Caches the views of a post card row for a RecyclerView and, when given a listener, reports taps
 * on the whole card. The one-argument constructor looks up each view by id. findViewById returns
 * null for ids absent from the inflated layout, so any view field may be null. The two-argument
 * constructor runs that lookup first, then clips the two background images to their outlines and
 * attaches the click handler.
 */
package com.cymevia.securecomm.ui2.view.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.ui2.view.adapter.PostCardAdapter;

public class PostViewHolder extends RecyclerView.ViewHolder {

    public PostBean postBean;
    /**
     * A plain flag with no logic here; it starts false and only other code sets it.
     */
    public boolean isLoading;
    public ViewGroup framePost;
    public ImageView imagePost;
    public TextView textPost;
    public ProgressBar progressBar;
    public ImageView imageThumb;
    public ImageView imageBorder;
    public ImageView imageMask;
    public ImageView imageDocument;
    public ViewGroup frameLike;
    public TextView textLikeCount;
    public ImageView imagePostBorder;
    public ImageView postCardViewBackground1;
    public ImageView postCardViewBackground2;
    public ViewGroup framePostCardViewBackground;
    public ViewGroup cardViewPost;
    public ImageView imageAdd;

    public PostViewHolder(
            @NonNull View itemView
    ) {
        super(itemView);

        framePost = itemView.findViewById(R.id.framePost);
        imagePost = itemView.findViewById(R.id.imagePost);
        textPost = itemView.findViewById(R.id.textPost);
        progressBar = itemView.findViewById(R.id.progressBar);
        imageThumb = itemView.findViewById(R.id.imageThumb);
        imageBorder = itemView.findViewById(R.id.imageBorder);
        imageMask = itemView.findViewById(R.id.imageMask);
        imageDocument = itemView.findViewById(R.id.imageDocument);
        frameLike = itemView.findViewById(R.id.frameLike);
        textLikeCount = itemView.findViewById(R.id.textLikeCount);
        imagePostBorder = itemView.findViewById(R.id.imagePostBorder);
        postCardViewBackground1 = itemView.findViewById(R.id.postCardViewBackground1);
        postCardViewBackground2 = itemView.findViewById(R.id.postCardViewBackground2);
        framePostCardViewBackground = itemView.findViewById(R.id.framePostCardViewBackground);
        cardViewPost = itemView.findViewById(R.id.cardViewPost);
        imageAdd = itemView.findViewById(R.id.imageAdd);
    }

    public PostViewHolder(
            @NonNull View itemView,
            PostCardAdapter.PostCardClickListener postCardClickListener
    ) {
        // Must run first, since the checks below read fields that only the one-argument
        // constructor fills.
        this(itemView);

        // The null checks guard layouts without these views. setClipToOutline clips drawing to the
        // view's outline, which by default follows its background shape.
        if(postCardViewBackground1 != null) {
            postCardViewBackground1.setClipToOutline(true);
        }

        if(postCardViewBackground2 != null) {
            postCardViewBackground2.setClipToOutline(true);
        }

        // The lambda passes this holder rather than a position, so the listener can read postBean
        // directly; with a null listener no click handler is set here.
        if(postCardClickListener != null) {
            itemView.setOnClickListener(view -> postCardClickListener.onPostCardClick(view,
                    PostViewHolder.this));
        }
    }
}
