/*
 * RecyclerView adapter over a list of Objects, each of which must be a VideoBean when bound. The
 * root of item_video must be a TextView, which shows the title. A subclass adds rows before the
 * videos by overriding getHeaderCount; the count grows by that amount and binding subtracts it.
 * setData keeps the caller's list itself, and that same list is handed to the click listener.
 */
package com.valbetec.stream.music.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.floating.tube.player.R;
import com.valbetec.stream.music.model.video.VideoBean;

import java.util.ArrayList;

/**
 * A row for each video, showing its title. A tap hands the list and the video's index to the
 * listener.
 */
public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context context;
    /**
     * Starts empty so getItemCount works before setData is called.
     */
    protected ArrayList<Object> items = new ArrayList<>();
    /**
     * Stays 0 until setViewType is called.
     */
    private int viewType;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(ArrayList<Object> items, int index);
    }

    public VideoListAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * One row layout serves every type.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Rows before the first video.
     */
    protected int getHeaderCount() {
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size() + getHeaderCount();
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Example: with one header, position 2 gives index 1, and that index is what the click
        // reports.
        final int index = position - getHeaderCount();
        ((TextView) holder.itemView).setText(((VideoBean) items.get(index)).getVideoTitle());
        // The listener is replaced on every bind, so a recycled view never reports an older row's
        // index.
        holder.itemView.setOnClickListener(view -> {
            // Checked at tap time, so a listener set after binding still receives taps.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(items, index);
            }
        });
    }
}
