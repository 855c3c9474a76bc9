/*
 * Adapts a Playlist to a RecyclerView. The row count and each row's text come from the playlist
 * held in a field, which setPlaylist swaps before redrawing every row. Each view holder looks up
 * its two text views once. It then forwards taps and context-menu creation to the two listeners
 * given to the constructor, passing the row's adapter position as the index.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track (title and description), the current track in bold and activated. A tap
 * selects the track; a long press opens its context menu, whose items the framework then hands
 * to the activity's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    /**
     * Receives the adapter position of the tapped row, read at the moment of the tap.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    /**
     * Lets the owner fill the menu the framework creates on a long press, for the row at index.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; the holder finds row_title and row_description in it
     * by id, so the layout must contain both.
     */
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows; setPlaylist replaces it.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is used because the new list may differ in size, contents and current
        // track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null without a playlist; otherwise the position goes straight to Playlist.get.
        return this.playlist != null ? this.playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist means RecyclerView never binds a row then, so
        // onBindViewHolder can read the playlist without a null check.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent lets the row layout's own layout params apply, while attachToRoot
        // false leaves adding the view to RecyclerView.
        return new TrackViewHolder(this.inflater.inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Bold text and the activated state both follow this one flag, and they change only when a
        // row is rebound, so moving the current track needs a notify call to show.
        boolean current = this.playlist.isCurrentItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so an empty description takes no space; TextUtils.isEmpty
        // treats null and "" alike.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // The activated state lets a row background that reacts to it mark the current track.
        holder.itemView.setActivated(current);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.row_title);
            this.description = (TextView) view.findViewById(R.id.row_description);
            // The holder serves as both listeners, so a recycled holder keeps working for whatever
            // position it now shows.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens rather than stored at bind time, so it
            // still matches after rows move.
            TrackListAdapter.this.selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            TrackListAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
