/*
 * RecyclerView adapter for the play queue, built on VideoListAdapter by claiming one header row.
 * Position 0 has its own view type and layout and shows the stored title, date, description and
 * share listener. Every other position n binds item n-1 through the parent. currentPosition is an
 * item index, not an adapter position, and -1 highlights nothing. The header setters refresh only
 * row 0, while edit mode and the current position redraw every row.
 */
package com.valbetec.stream.music.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.floating.tube.player.R;

/**
 * The play queue: a header with the current video's title, published date, description and a
 * share button, then a row for each queued video with the playing one highlighted. The click
 * listener gets the index into the queue.
 */
public class PlayQueueAdapter extends VideoListAdapter {
    /**
     * setViewType must not be given -1, or video rows would be built with the header layout.
     */
    private static final int TYPE_HEADER = -1;
    private String videoTitle, publishedDate, description;
    private View.OnClickListener onShareClickListener;
    private int currentPosition = -1;
    private boolean editMode;

    public PlayQueueAdapter(Context context) {
        super(context);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
        // A full refresh is needed because both the old and the new highlighted rows change.
        notifyDataSetChanged();
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
        notifyItemChanged(0);
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
        notifyItemChanged(0);
    }

    public void setDescription(String description) {
        this.description = description;
        notifyItemChanged(0);
    }

    public void setOnShareClickListener(View.OnClickListener onShareClickListener) {
        this.onShareClickListener = onShareClickListener;
    }

    @Override
    protected int getHeaderCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only adapter position 0 is the header; all other rows keep the parent's single type.
        return position == 0 ? TYPE_HEADER : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (type != TYPE_HEADER) {
            return super.onCreateViewHolder(parent, type);
        }
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_queue_header, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        if (position == 0) {
            ((TextView) view.findViewById(R.id.header_title)).setText(videoTitle);
            ((TextView) view.findViewById(R.id.header_published_date)).setText(publishedDate);
            ((TextView) view.findViewById(R.id.header_description)).setText(description);
            // A null listener clears any handler left from an earlier bind.
            view.findViewById(R.id.header_share).setOnClickListener(onShareClickListener);
            return;
        }
        super.onBindViewHolder(holder, position);
        // In edit mode a tap does not play the row.
        if (editMode) {
            // The parent sets a click listener on every bind, so it has to be cleared after the
            // super call, not before.
            view.setOnClickListener(null);
        }
        // Adapter position 3 holds item 2, so it is highlighted when currentPosition is 2. The
        // background is set on every bind so a recycled row loses an old highlight.
        view.setBackgroundColor(position - 1 == currentPosition
                ? ContextCompat.getColor(context, R.color.colorPrimary) : Color.TRANSPARENT);
    }
}
