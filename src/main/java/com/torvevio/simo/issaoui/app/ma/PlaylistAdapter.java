/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates audio_list_row, and each
 * ViewHolder registers itself as that row's click and context-menu listener. onBindViewHolder then
 * fills the title and the activated state from the playlist as it is at bind time. Row events
 * reach the two listeners with the position the row holds when the event happens, so they can look
 * that index up in the same playlist.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one title per row. The current track's row is activated. A tap
 * reports the row to the {@link ItemClickListener}; a long press opens the context menu that the
 * {@link ContextMenuListener} fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Receives the menu that is being built and the adapter position of the long-pressed row.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Assigning this field directly does not notify the RecyclerView, while setPlaylist does, so
     * rows already on screen only change after a notify.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(this.inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item gives an empty title rather than keeping the text of the row this holder
        // showed before.
        AudioItem item = this.playlist.itemAt(position);
        holder.title.setText(item != null ? item.title : "");
        // Set on every bind because holders are recycled; otherwise a reused row could stay
        // highlighted after the current track moves.
        holder.itemView.setActivated(this.playlist.isCurrentTrack(position));
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder is never asked to read a null
        // playlist.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.row_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, so a row that moved since it was bound still
            // reports its present index.
            PlaylistAdapter.this.itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            PlaylistAdapter.this.contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
