/*
 * Adapts a Playlist to RecyclerView rows inflated from a layout id given by the caller. Each row
 * is bound by reading the playlist entry at its position, filling the title and description views,
 * and marking the row selected when the playlist reports it as current. Taps and context-menu
 * requests go to the two listeners with the position captured when the row was bound. The playlist
 * may be null, which gives zero rows, and setPlaylist swaps it and redraws every row.
 */
package com.ixlerel.dev380605.app968673;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track's title and description, the current track marked as
 * selected. A tap selects the track; a long press opens the row's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Receives the position the tapped row was bound with; what selecting means is up to the
     * implementer.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    /**
     * Receives the menu being built and the row's position; the implementer adds the items itself.
     */
    public interface OnTrackContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * Looks up the two text views once per inflated row so binding does not search the view tree
     * again.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; it must contain views with ids row_title and
     * row_description, or the holder's fields are null.
     */
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; null is allowed and means an empty list.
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
        // Rebinds all rows, so the count, texts and selected row follow the new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Null without a playlist; otherwise the result of Playlist.getItem for that index.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist, so onBindViewHolder, which reads the playlist without a
        // null check, is not called then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // applies the layout's own layout parameters.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, final int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description hides its view entirely (GONE, not INVISIBLE), so a
        // title-only row takes no space for it.
        holder.description.setVisibility(item.description != null && !item.description.isEmpty() ? View.VISIBLE : View.GONE);
        // Drives the view's selected state, which is how the current track is marked in the list.
        holder.itemView.setSelected(playlist.isCurrent(position));
        // The click reports the position captured at bind time, not a lookup made at click time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedListener.onTrackSelected(position);
            }
        });
        // Lets a long press build a context menu; the listener fills it for this row's position.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        });
    }
}
