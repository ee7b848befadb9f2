/*
 * Binds a Playlist to a RecyclerView: the row count and each row's data come straight from the
 * playlist, which may be null (then there are no rows). Rows are inflated from the given layout
 * and reused; each RowHolder registers itself as its row's click and context-menu listener and
 * reports getAdapterPosition to the listeners passed at construction. setPlaylist swaps the source
 * and redraws every row.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row (the screen's row layout) per AudioItem, and marks the
 * current track. A tap goes to the ItemClickListener and a long press opens a context menu
 * through the ContextMenuListener, both with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the new playlist can differ in size and in its current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Recomputed on each bind, so a change of current track shows only once rows are rebound,
        // for example through setPlaylist.
        boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not they
        // are current.
        holder.current.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The activated state lets state-based drawables in the row layout mark the current track.
        holder.itemView.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View current;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.playlist_row_title);
            description = row.findViewById(R.id.playlist_row_description);
            current = row.findViewById(R.id.playlist_row_current);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being
            // updated; the listener receives it unchanged.
            itemClickListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
