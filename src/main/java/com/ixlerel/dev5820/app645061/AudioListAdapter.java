/*
 * Binds each row of a RecyclerView to the track at the same position in the current Playlist, and
 * reads the position at event time so that taps and context-menu requests follow rows that have
 * moved. Replacing the playlist rebinds every row, and a null playlist shows an empty list.
 */
package com.ixlerel.dev5820.app645061;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, the current track marked; a tap
 * and a long press go to the listeners with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackRow> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static final class TrackRow extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackRow(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * The only field that can change; the other settings are fixed in the constructor.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null playlist keeps onBindViewHolder from being called without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackRow onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackRow row = new TrackRow(inflater.inflate(rowLayout, parent, false));
        // getAdapterPosition is read when the event fires, not when the row is built, so it
        // reflects later inserts and moves; it can be RecyclerView.NO_POSITION (-1) while the row
        // is being removed.
        row.itemView.setOnClickListener(view -> clickListener.onItemClick(row.getAdapterPosition()));
        row.itemView.setOnCreateContextMenuListener(
                (menu, view, menuInfo) -> menuListener.onCreateContextMenu(menu, row.getAdapterPosition()));
        return row;
    }

    @Override
    public void onBindViewHolder(TrackRow row, int position) {
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        // Uses GONE rather than INVISIBLE, so a track with no description takes up no space for
        // it.
        row.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Only the row at the playlist's current index is activated, letting the row layout's
        // state drawables mark it; rows are rebound after setPlaylist, not when the index alone
        // changes.
        row.itemView.setActivated(position == playlist.getCurrentIndex());
    }
}
