/*
 * Binds a Playlist to RecyclerView rows and reads each track's cache state from the
 * AudioCacheService map kept under AudioService.CACHE_FILE. The playlist may be replaced or null;
 * a null playlist shows no rows. Each row's status text and menu items are built from the
 * playlist's current index and playerState together with the track's cache entry.
 */
package com.mivorio.dev27966.app214596;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each shows its track's title and its playing or cache state. A
 * tap reports the row's position to the ItemClickListener; a long press opens the row's context
 * menu, filled by the ContextMenuListener, if there is one, and with the cache and playback items
 * that fit the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    /**
     * Called without a null check on every tap, so it must not be null.
     */
    private final ItemClickListener clickListener;
    /**
     * May be null, in which case rows get no context menu at all.
     */
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, since the whole list may differ.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.state.setText(stateOf(position, item));
    }

    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        // With no cache map loaded, every track counts as an empty, uncached entry.
        return cache == null ? CacheItem.empty() : cache.getItem(item.uri);
    }

    private String stateOf(int position, AudioItem item) {
        // The current track shows its playback state unless stopped; the others show their cache
        // state.
        if (playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped) {
            // The string array is indexed by PlaybackState ordinal, so its entries must follow the
            // enum's order.
            return context.getResources().getStringArray(R.array.playback_states)[playlist.playerState.ordinal()];
        }
        CacheItem cached = cacheItem(item);
        return cached.cached ? context.getString(R.string.state_cached)
                : context.getResources().getStringArray(R.array.cache_states)[cached.state.ordinal()];
    }

    /** Adds the cache items (groups 11 to 13 and 19) and playback items (14 and 16 to 18) that fit the row. */
    private void addCacheAndPlaybackItems(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        // Live streams and tracks that can't be downloaded get no cache items.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            CacheItem cached = cacheItem(item);
            if (cached.cached) {
                // The row's position is the item id, so the menu handler can tell which track was
                // chosen.
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        boolean current = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped;
        // Play shows when the row is not the active track or is paused; Pause only for the active
        // track while it is not paused.
        if (!current || playlist.playerState == AudioService.PlaybackState.Paused) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        // Stop and Restart only for the active track.
        if (current) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            state = row.findViewById(R.id.row_state);
            // getAdapterPosition() is read at tap time, so the position follows rows that moved
            // after binding.
            row.setOnClickListener(view -> clickListener.onItemClick(getAdapterPosition()));
            if (menuListener != null) {
                row.setOnCreateContextMenuListener((menu, view, info) -> {
                    int position = getAdapterPosition();
                    // The listener's items come first; the cache and playback items follow only
                    // for a position that is valid in the playlist.
                    menuListener.onCreateItemContextMenu(menu, position);
                    if (playlist != null && playlist.isValidIndex(position)) {
                        addCacheAndPlaybackItems(menu, position);
                    }
                });
            }
        }
    }
}
