package com.drameto.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The player service the screens bind to and start with play actions.
 */
public class AudioService extends Service {

    enum PlayerState { Preparing, Playing, Paused, Stopped }

    // The service while it runs (set in onCreate, cleared in onDestroy); read on the main thread.
    private static AudioService runningService;

    private Playlist playlist;
    private PlayerState playerState = PlayerState.Stopped;

    /**
     * A PlaylistManager read this playlist from its file (called on the manager's thread).
     * A running service that holds the same playlist and plays nothing takes the loaded copy, so a
     * screen that binds later gets the content just read, not the older copy the service held.
     * While a track is prepared, played or paused the service keeps its own; the screen hands the
     * loaded playlist over itself, keeping the current track.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && playlist != null && service.getPlayerState() == PlayerState.Stopped
                        && playlist.isSameAs(service.getPlaylist())) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A PlaylistManager expanded this playlist (the managers pass the playlist they expanded, not
     * the result). A running service that holds the same playlist and plays nothing lets go of its
     * copy, made before the expansion; the next screen to bind or to hear of the expansion hands
     * the service the expanded playlist.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && playlist != null && service.getPlayerState() == PlayerState.Stopped
                        && playlist.isSameAs(service.getPlaylist())) {
                    service.setPlaylist(null);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    PlayerState getPlayerState() {
        return playerState;
    }
}
