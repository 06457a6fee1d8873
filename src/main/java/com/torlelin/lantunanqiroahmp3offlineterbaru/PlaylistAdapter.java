/*
 * Adapts a Playlist for a RecyclerView: the item count and the rows come straight from the
 * playlist, and a null playlist shows no rows. The tap and long-press listeners are attached once
 * per holder when it is created. They read the holder's adapter position at the time of the event,
 * so the screen looks the track up again from that position.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, built from the screen's row layout (TextViews row_title and
 * row_description). A tap reports the row to the click listener, and a long press builds the
 * row's context menu through the selection listener. The current track is shown bold while it
 * plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistClickListener {
        /**
         * The position is RecyclerView.NO_POSITION (-1) when the row is no longer bound.
         */
        void onItemClick(int position);
    }

    public interface PlaylistSelectionListener {
        /**
         * Each entry's item id is the row position; its group id chooses the action.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds the two TextViews once per row, so binding does no view search.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistClickListener clickListener;
    private final PlaylistSelectionListener selectionListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistClickListener clickListener,
            PlaylistSelectionListener selectionListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.selectionListener = selectionListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Redraws every row, since the new playlist may differ throughout.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null for a position the playlist does not hold.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, so a row that has moved since binding
                // reports its current place.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Setting this listener also makes the row long-clickable.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                selectionListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item != null) {
            // A track counts as playing only while it is the current one and playback is not
            // Stopped, so a paused track stays bold.
            boolean playing = playlist.isCurrentIndex(position)
                    && playlist.playbackState != AudioService.PlaybackState.Stopped;
            holder.title.setText(item.title);
            holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
            holder.description.setText(item.description);
            // The selected state is set too, so the row's state-based background can follow
            // playback.
            holder.itemView.setSelected(playing);
        }
    }
}
