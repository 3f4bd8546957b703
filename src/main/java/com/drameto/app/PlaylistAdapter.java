package com.drameto.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: one row per track of the playlist, in the row layout the
 * screen gives (its title, description and status texts, where the layout has them). A tap plays
 * the track through the screen; a long press opens the row's context menu, which the screen fills
 * (groups 1-4, 6) and to which the adapter adds the row's player and cache actions (groups 11-19),
 * each with the row's position as its item id. The cache state is read from the shared cache index
 * that AudioCacheService keeps.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** The cache index the screens select in AudioCacheService. */
    static final String SHARED_CACHE = "audio_cache.dat";

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            status = (TextView) row.findViewById(R.id.status);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                    Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        if (holder.title != null) {
            holder.title.setText(item.title);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
        }
        if (holder.status != null) {
            holder.status.setText(getStatusText(item, position));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.populateContextMenu(menu, position);
                addRowActions(menu, position);
            }
        });
    }

    /** The state of the row's track with the player (when it is the current track), or else in the cache. */
    private String getStatusText(AudioItem item, int position) {
        AudioService.PlayerState playerState = getPlayerState(position);
        if (playerState == AudioService.PlayerState.Playing) {
            return context.getString(R.string.row_status_playing);
        } else if (playerState == AudioService.PlayerState.Paused) {
            return context.getString(R.string.row_status_paused);
        } else if (playerState == AudioService.PlayerState.Preparing) {
            return context.getString(R.string.row_status_preparing);
        }
        CacheItem cacheItem = getCacheItem(item);
        if (cacheItem == null) {
            return "";
        } else if (isDownloading(cacheItem)) {
            return context.getString(R.string.row_status_downloading);
        } else if (cacheItem.cached) {
            return context.getString(R.string.row_status_downloaded);
        } else if (cacheItem.state == CacheItem.CacheState.ERROR) {
            return context.getString(R.string.row_status_download_failed);
        }
        return "";
    }

    /** The player's state when the row is the playlist's current track, else Stopped. */
    private AudioService.PlayerState getPlayerState(int position) {
        if (playlist != null && playlist.isCurrentIndex(position) && playlist.playerState != null) {
            return playlist.playerState;
        }
        return AudioService.PlayerState.Stopped;
    }

    /** The track's entry in the shared cache index, or null when the index is not loaded or lacks it. */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE);
        if (cache == null || !cache.isTracked(item.uri)) {
            return null;
        }
        return cache.getItem(item.uri);
    }

    private static boolean isDownloading(CacheItem cacheItem) {
        return cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * The row's actions, as the screens handle them: 11 download and play, 12 download, 13 cancel
     * the download, 14 play, 15 resume, 16 pause, 17 stop, 18 play from the beginning, 19 delete the
     * download.
     */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        AudioService.PlayerState playerState = getPlayerState(position);
        if (playerState == AudioService.PlayerState.Paused) {
            menu.add(15, position, 0, R.string.row_menu_resume);
        } else if (playerState == AudioService.PlayerState.Stopped) {
            menu.add(14, position, 0, R.string.row_menu_play);
        } else {
            menu.add(16, position, 0, R.string.row_menu_pause);
        }
        if (playerState != AudioService.PlayerState.Stopped) {
            menu.add(17, position, 0, R.string.row_menu_stop);
        }
        boolean downloadable = item.isCacheable() && !item.type.isLiveStream();
        CacheItem cacheItem = downloadable ? getCacheItem(item) : null;
        boolean downloading = cacheItem != null && isDownloading(cacheItem);
        if (playerState != AudioService.PlayerState.Stopped || (cacheItem != null && !downloading && cacheItem.progress > 0)) {
            menu.add(18, position, 0, R.string.row_menu_restart);
        }
        if (!downloadable) {
            return;
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.row_menu_cancel_download);
        } else if (cacheItem != null && cacheItem.cached) {
            menu.add(19, position, 0, R.string.row_menu_delete_download);
        } else {
            menu.add(11, position, 0, R.string.row_menu_download_and_play);
            menu.add(12, position, 0, R.string.row_menu_download);
        }
    }
}
