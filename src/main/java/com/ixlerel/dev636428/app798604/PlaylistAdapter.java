/*
 * Binds each row of a Playlist to a title, a bold and activated state for the current index, and
 * an indicator shown only while that track is Playing. The adapter keeps no row state of its own:
 * each bind reads the playlist directly. Callers must call setPlaylist or notify the adapter after
 * the playlist changes, or rows go stale. Taps and context-menu requests go to the two listeners
 * with the row's adapter position.
 */
package com.ixlerel.dev636428.app798604;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track's title, the current track in bold and the playing one
 * with an indicator. A tap goes to the click listener; a long-press opens the activity's context
 * menu, built by the context menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist, or none for null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in size and content.
        notifyDataSetChanged();
    }

    /**
     * The track at the index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        // Returns null for a null playlist or an index outside it, so callers need no range checks
        // of their own.
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        // playlist is not null here: rows are bound only for positions below getItemCount, which
        // is 0 for a null playlist.
        final boolean current = playlist.isCurrentTrack(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The activated state lets the row's background selector highlight the current track.
        holder.itemView.setActivated(current);
        // The indicator needs both conditions: a paused or stopped current track shows bold
        // without the indicator.
        holder.playing.setVisibility(current && playlist.playbackState == AudioService.PlaybackState.Playing
                ? View.VISIBLE : View.GONE);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final View playing;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            playing = itemView.findViewById(R.id.row_playing);
            itemView.setOnClickListener(this);
            // A long-press shows the context menu, which the window hands to the activity.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Uses the position at tap time, which already reflects pending adapter updates.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu for this row's index; the menu itself opens through the
            // view's long-press handling.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
