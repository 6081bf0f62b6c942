/*
 * Each row is drawn from the Playlist held at bind time, so the adapter keeps no track data of its
 * own and reads titles, descriptions and the current index from it. setPlaylist swaps that
 * playlist and redraws every row. RowHolder passes taps and long presses up with the row's adapter
 * position, and screens use addCacheEntries while building that row's context menu. Each menu
 * entry's item id is the row position, so the selection handler can find the track again.
 */
package com.melvevik.oussamaansalmane;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of the given layout (ids row_title and row_description), the
 * playlist's current track activated. A tap reports the row to the ItemClickListener, and a long
 * press lets the ContextMenuListener fill the row's context menu, whose selections reach the
 * activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * Either listener may be null; taps or long presses on rows then do nothing.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, because the new playlist may differ in length, tracks and current
        // index.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /**
     * Adds a row's cache entries to its context menu (groups 11 to 19), each only where the screen's
     * onContextItemSelected acts on it: cached tells that the track's download is on disk, player
     * and cacheBound what the screen has bound.
     */
    public static void addCacheEntries(ContextMenu menu, int position, AudioItem item, boolean cached,
                                       Playlist playlist, AudioService player, boolean cacheBound) {
        // Tracks that cannot be cached, and live streams, get no download entries; cached is
        // forced false for them, so "play downloaded" and "delete" never appear either.
        boolean cacheable = item != null && item.isCacheable() && !item.media.isLive();
        cached = cacheable && cached;
        // The row is current only when the bound player holds this same playlist (same id) and
        // this position is its current track; playlist is dereferenced here whenever player is
        // non-null.
        boolean current = player != null && playlist.matches(player.getPlaylist()) && playlist.canPlay(position);
        if (cacheable && !cached) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            if (cacheBound) {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
        }
        // For example, a downloaded track at row 3 gets group 15 ("play downloaded") with item id
        // 3; otherwise it gets group 14 ("play").
        menu.add(cached ? 15 : 14, position, Menu.NONE,
                cached ? R.string.audio_context_menu_play_downloaded : R.string.audio_context_menu_play);
        if (current) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (current || player != null && cacheBound) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
        if (cached) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder, which reads playlist without a
        // null check, is only reached with a playlist set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // Only the playlist's current track is shown activated; with no current track (-1) no row
        // is.
        holder.itemView.setActivated(playlist.getCurrentIndex() == position);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is
                // changing; getItem turns that into null.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                // This position becomes the item id of each entry addCacheEntries adds, so a
                // selection carries its row.
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
