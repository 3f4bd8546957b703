/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every status change is also written
 * to SharedPreferences, so the static helpers can answer status queries from any context. A
 * successful LOAD or EXPAND stores its result as the static current playlist, and later EXPAND and
 * SAVE requests read it from there. CANCEL is acted on in onStartCommand on the main thread: it
 * sets a volatile flag and marks the in-flight loader or expander cancelled, and the worker checks
 * both after its step.
 */
package com.drameto.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio611622_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // current status
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Kept as fields so the cancel path in onStartCommand and onDestroy can reach the loader or
	 * expander the worker is currently using.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand. The worker reads it after a load and before
	 * starting an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives any one service instance and links a LOAD to a later EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio611622_PlaylistManager() {
        super("Audio611622_PlaylistManager");
    }
	
	// Return an intent that can be used to load a playlist file
	static Intent newLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
		// maxFileAgeMillis > 0. The one-day default in onHandleIntent applies only when this extra
		// is absent.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio611622_PlaylistManager.class);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.drameto.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }
	
	// Load a playlist file; returns null if it could not be loaded or is older than maxFileAgeMillis
	private Playlist loadPlaylist(String inputFilename, long maxFileAgeMillis) {

        Playlist playlist = null;
        
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
        	
        	try {
        		// The time is taken before the load, so the time spent reading does not count
        		// towards the file's age.
        		long nowMillis = System.currentTimeMillis();
                playlistFile.load(this, inputFilename);
                
                // A cancelled load leaves the status at LOADING and returns null. The caller then
                // detects the cancellation itself and reports CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                	// loading did not complete
                	if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                	// For example, with a maximum of 86400000 and a timestamp 25 hours old, the
                	// age is 90000000, which is above the limit, so the result is STALE. A
                	// negative age, meaning a timestamp later than now, is treated as stale too.
                	long ageOfPlaylistFile = nowMillis - playlistFile.timestamp; 

                	if (maxFileAgeMillis > 0 && (ageOfPlaylistFile < 0 || ageOfPlaylistFile > maxFileAgeMillis)) {
                		// playlist file is too old
                		setStatus(PlaylistStatus.STALE);
                	} else {
	                	// successfully loaded 
	                	playlist = playlistFile.toPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
	                	// AudioService is told before the method returns. The caller stores the
	                	// result as the current playlist only afterwards.
	                	AudioService.onPlaylistLoaded(playlist);
                	}

                }
            } catch (FileNotFoundException e) {
            	// The caller copies this NOT_FOUND status into its PLAYLIST_NOT_LOADED broadcast.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
	
	/**
	 * Reads the persisted status rather than the instance field, so it works while no service
	 * instance exists. It returns UNKNOWN if nothing has been stored yet. A stored string that
	 * names no enum constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.drameto.app.Audio611622.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusString);
            }
        }

        return playlistStatus;
    }
	
	// Prefix for this service's intent actions and broadcasts
    public static String getActionPrefix()  {
    	return "com.drameto.app.Audio611622.PlaylistManager.";
    }
    
    // Store a reference to the current playlist for use by other intents
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
	 * Save the playlist to the given file and broadcast the result.
	 *
	 * @param playlist the playlist to save
	 * @param filename the name of the file to write
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING status
		// and the error broadcast at the end.
		if (playlist != null
				&& filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (this.playlistFile != null) {
	        	
	        	try {
	                this.playlistFile.save(this, filename);
	                // SAVED is set only when save returns without throwing.
	                setStatus(PlaylistStatus.SAVED);
	                broadcastPlaylistSaved(filename);
	                // Returning here skips the shared failure path below.
	                return;
	            } catch (IOException e) {
	            	// An IOException falls through to the ERROR_SAVING path below.
	            	e.printStackTrace();
	            }
	        } else {
	        	return;
	        }
		}
        
		// if we get here, the save operation failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change updates the field and the preferences together, so the in-process code
     * and the static query helpers stay in agreement.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {

    	Intent broadcastIntent;
    	
        broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    private void persistStatus(String key, PlaylistStatus val) {

        final SharedPreferences prefs = getSharedPreferences("com.drameto.app.Audio611622.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                    prefsEditor.putString(key, val.name());
                    // commit writes synchronously on the worker thread, so the new status is
                    // stored before any broadcast that follows it.
                    prefsEditor.commit();
            }
        }

    }


    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can read the status extra to tell which failure happened.
        broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * Both this helper and the one below rely only on the last persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcaster. onCreate runs before any intent is handled, so
        // it is set in time.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    /**
     * A running save is left alone. A loader that is reading or writing is marked cancelled, and
     * an expander that is pending or running is cancelled.
     */
    @Override public void onDestroy() {
    	// Cancel any load or expansion still in progress
    	if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
            if (this.playlistFile.isReading() || this.playlistFile.isWriting()) {
            	this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
        	if (this.expander.isPending() || this.expander.isRunning()) {
        		this.expander.cancel();
        	}
        }

        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, and intents are handled one at a time in the order they arrive.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    	if (intent != null) {
    		
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	
            	// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
            	// load.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String inputFilename = intent.getStringExtra("com.drameto.app.PlaylistManager.extra.FILENAME");
            	final long maxFileAgeMillis = intent.getLongExtra("com.drameto.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // one day
            	
	
	            if (inputFilename != null && !"".equals(inputFilename)) {
	            	
	            	Playlist playlist = loadPlaylist(inputFilename, maxFileAgeMillis);
	            
	                // Any of the three cancellation signals takes priority over the load result.
	                if (cancelled 
	            			|| this.playlistFile != null && this.playlistFile.isCancelled() 
	            			|| this.expander != null && this.expander.isCancelled() == true) {
	                	
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(inputFilename, null);
	                } else if (playlist == null) {

	                	// The load was not cancelled but produced nothing. The status set by
	                	// loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) goes out as an extra so
	                	// receivers can tell the cases apart.
	                	Intent broadcastIntent;
	                	
	                    broadcastIntent = new Intent();
	                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.STATUS", this.status.name());
	                    broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", inputFilename);
	                    broadcaster.sendBroadcast(broadcastIntent);
	                } else if (playlist != null) {
	                	
	                	Intent broadcastIntent;
	                	
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is stored before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.FILENAME", inputFilename);
                        broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
	                }
	            } else {
	            	// A missing or empty filename is reported as a loading error without touching
	            	// any file.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(inputFilename, null);
	            }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	
	            // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist call.
	            // Without one it goes to the ERROR_EXPANDING branch at the end.
	            final Playlist inputPlaylist = getCurrentPlaylist();

	            if (inputPlaylist != null) {

		            final String playlistId = inputPlaylist.id;

		            // Each resource id defaults to 0 when its extra is missing.
		            final int filesArrayResId = intent.getIntExtra("com.drameto.app.PlaylistManager.extra.FILES_RES_ID", 0);
		            final int titlesArrayResId = intent.getIntExtra("com.drameto.app.PlaylistManager.extra.TITLES_RES_ID", 0);
		            final int descriptionsArrayResId = intent.getIntExtra("com.drameto.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            final int tracktypesArrayResId = intent.getIntExtra("com.drameto.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            final String outputFilename = intent.getStringExtra("com.drameto.app.PlaylistManager.extra.FILENAME");
		            
		            // Saving needs the flag to be true and the filename to be non-empty. An empty
		            // name disables saving whatever the flag says. A null name passes this test,
		            // but savePlaylist then reports ERROR_SAVING.
		            final boolean saveAfterExpanding = (!"".equals(outputFilename) 
		            										&& intent.getBooleanExtra("com.drameto.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

		            Playlist playlist = null;
		            
		            // A cancel that arrives before expansion starts ends the request here, with
		            // the playlist id in the error broadcast.
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, inputPlaylist.id);
		            	return;
		            } else {
		            	
		            	// expand the playlist file
		            
			            if (inputPlaylist != null) {
			                
			                Resources res = getResources();
			                
							if (res != null) {
								
			                    // The expander starts from the input playlist's id and title. The
			                    // metadata fields below are copied across before expand runs.
			                    this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
			                
			                    if (this.expander != null) {
			                        
			                    	// The four string arrays come from the resource ids supplied
			                    	// in the intent.
			                    	String[] filenames = res.getStringArray(filesArrayResId);
			                        String[] titles = res.getStringArray(titlesArrayResId);
			                        String[] descriptions = res.getStringArray(descriptionsArrayResId);
			                        String[] tracktypes = res.getStringArray(tracktypesArrayResId);
			
			                        this.expander.description = inputPlaylist.description;
			                        this.expander.image = inputPlaylist.image;
			                        this.expander.author = inputPlaylist.author;
			                        this.expander.category = inputPlaylist.category;
			                        playlist = this.expander.expand(filenames, titles, descriptions, tracktypes).build();
			                    }
			                }
			            }
		            }

		            // A cancelled expander takes priority even if expand returned a playlist.
		            if (this.expander != null && this.expander.isCancelled() == true) { // then we were cancelled
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	
		            	broadcastError(null, playlistId);
		            } else if (playlist == null) {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);

		            	broadcastError(null, playlistId);
		            } else if (playlist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		                // AudioService is told before the broadcast and before any save.
		                AudioService.onPlaylistExpanded(playlist);
		                
		                if (playlist != null) {

	                        Intent broadcastIntent;
	                        
	                        broadcastIntent = new Intent();
	                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the current one, so a later SAVE
	                        // writes the expanded version.
	                        setCurrentPlaylist(playlist);
	                        broadcastIntent.putExtra("com.drameto.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                        broadcaster.sendBroadcast(broadcastIntent);
		                }
		                
		                // The save runs after the EXPANDED broadcast and moves the status on to
		                // SAVING, then SAVED or ERROR_SAVING.
		                if (saveAfterExpanding) {
		                	// write the expanded playlist to the requested file
		                	savePlaylist(playlist, outputFilename);
		                }
		            }
	            } else {
	            	// No current playlist was available to expand.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);

	            	broadcastError(null, null);
	            }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	
                setStatus(PlaylistStatus.SAVING);

	            // A null current playlist here makes savePlaylist report ERROR_SAVING.
	            final Playlist inputPlaylist = getCurrentPlaylist();
	            final String outputFilename = intent.getStringExtra("com.drameto.app.PlaylistManager.extra.FILENAME");

	            this.savePlaylist(inputPlaylist, outputFilename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// handled in onStartCommand
            }
    	}
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while the worker is busy. The CANCEL intent is still passed to super, so it is queued and
     * later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {

        if (intent != null) {
            
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// The worker reads this flag after a load and before it begins an expansion.
            	cancelled = true;
                
            	if (this.playlistFile != null) {
                	this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        
        return super.onStartCommand( intent, flags, startId );
    }
}
