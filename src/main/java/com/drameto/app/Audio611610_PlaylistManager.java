/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can call readStatus,
 * isLoading, isSaving or isExpanding without binding to the service. A loaded or expanded playlist
 * is kept in a static field that later EXPAND and SAVE requests read, so an expand needs a prior
 * load or setLoadedPlaylist. Cancel intents are caught in onStartCommand on the main thread, which
 * flags the current PlaylistFile and PlaylistExpander; onHandleIntent checks those flags after its
 * work returns.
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

public class Audio611610_PlaylistManager extends IntentService {

	  /**
	   * Extra keys shared by request intents and broadcasts; the STATUS extra carries a
	   * PlaylistStatus name as a string.
	   */
	  private static final String FILENAME = "com.drameto.app.PlaylistManager.extra.FILENAME";
	  private static final String MAX_AGE_MILLISECS = "com.drameto.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	  private static final String FILES_RES_ID = "com.drameto.app.PlaylistManager.extra.FILES_RES_ID";
	  private static final String TITLES_RES_ID = "com.drameto.app.PlaylistManager.extra.TITLES_RES_ID";
	  private static final String DESCRIPTIONS_RES_ID = "com.drameto.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	  private static final String TRACK_TYPES_RES_ID = "com.drameto.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	  private static final String SAVE_AFTER_EXPANDING = "com.drameto.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	  private static final String PLAYLIST_ID = "com.drameto.app.PlaylistManager.extra.PLAYLIST_ID";
	  private static final String STATUS = "com.drameto.app.PlaylistManager.extra.STATUS";
	  /**
	   * setStatus writes the status name to this preferences file under this key, and readStatus
	   * reads it back from any context.
	   */
	  private static final String PREF_FILE = "com.drameto.app.Audio611610.PlaylistManager";
	  private static final String PREF_STATUS = "STATUS";
	  
	  private static final String ACTION_PREFIX = "com.drameto.app.Audio611610.PlaylistManager.";
	  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	  /**
	   * This prefix is the same string as ACTION_PREFIX. Broadcasts go only through
	   * LocalBroadcastManager, so receivers must register there.
	   */
	  private static final String BROADCAST_PREFIX = "com.drameto.app.Audio611610.PlaylistManager.";
	  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";

	  /**
	   * Static, so it lives for the process rather than for one service instance. LOAD and EXPAND
	   * write it, EXPAND and SAVE read it, and other code reaches it through getLoadedPlaylist and
	   * setLoadedPlaylist.
	   */
	  private static Playlist loadedPlaylist = null;
	  /**
	   * Volatile because onStartCommand and onDestroy run on the main thread and mark these
	   * objects cancelled while onHandleIntent is using them on the worker thread.
	   */
	  private volatile Playlist.PlaylistFile playlistFile;
	  private volatile Playlist.PlaylistExpander playlistExpander;
	  private LocalBroadcastManager broadcastManager;
	  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  /**
	   * Once set, it stays true for the life of this instance, and both LOAD and EXPAND check it.
	   */
	  private volatile boolean cancelled;

	  public Audio611610_PlaylistManager() {
	    super("Audio611610_PlaylistManager");
	  }

	  /**
	   * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file counts
	   * as FRESH. Without this extra, onHandleIntent would default to one day.
	   */
	  static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio611610_PlaylistManager.class);
	    intent.putExtra(FILENAME, filename);
	    intent.putExtra(MAX_AGE_MILLISECS, 0L);
	    return intent;
	  }

	  public static String getActionPrefix() {
	    return ACTION_PREFIX;
	  }

	  /**
	   * Returns UNKNOWN when no status has ever been written. A stored name is converted back with
	   * valueOf, which throws IllegalArgumentException if it matches no constant.
	   */
	  static PlaylistStatus readStatus(ContextWrapper prefs) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences playlistManagerPrefs = prefs.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
	    if (playlistManagerPrefs != null && playlistManagerPrefs.contains(PREF_STATUS)) {
	      String statusStr = playlistManagerPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	      status = PlaylistStatus.valueOf(statusStr);
	    }
	    return status;
	  }

	  static boolean isSaving(ContextWrapper prefs) {
	    PlaylistStatus status = readStatus(prefs);
	    // EXPANDING counts as both saving and loading, because an expand can end in savePlaylist.
	    boolean saving =  (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	    return saving;
	  }

	  static boolean isLoading(ContextWrapper prefs) {
	    PlaylistStatus status = readStatus(prefs);
	    boolean loading =  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	    return loading;
	  }

	  static boolean isExpanding(ContextWrapper prefs) {
	    PlaylistStatus status = readStatus(prefs);
	    boolean expanding =  (status == PlaylistStatus.EXPANDING);
	    return expanding;
	  }

	  @Override
	  public void onCreate() {
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	  }

	  @Override
	  public void onDestroy() {
	    // A running save is not cancelled.
	    if (status != PlaylistStatus.SAVING) {
	      // Cancel load (if in progress).
	    	if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
	    		playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	      }
	    }
	    // Cancel expand (if in progress).
	    if (playlistExpander != null) {
	      // Only a pending or running expander is cancelled, so a finished one keeps its state.
	      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
	        playlistExpander.cancel();
	      }
	    }
	    super.onDestroy();
	  }

	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs on the main thread before the intent is queued, so a cancel takes effect while
	    // onHandleIntent is still busy with an earlier request instead of waiting behind it.
	    if (intent!= null && ACTION_CANCEL.equals(intent.getAction())) {
	      cancelled = true;
	      // Cancel load.
	      if (playlistFile != null) {
	        playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	      }
	      // Cancel expand.
	      if (playlistExpander != null) {
	        playlistExpander.cancel();
	      }
	      stopSelf();
	    }
	    // The cancel intent is still passed on and queued; onHandleIntent returns at once when it
	    // reaches it.
	    return super.onStartCommand(intent, flags, startId);
	  }

	  @Override
	  protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	      final String action = intent.getAction();
	      if (ACTION_LOAD.equals(action)) {
	    	  // Status becomes LOADING before the filename is checked, so an empty name is
	    	  // recorded as ERROR_LOADING rather than leaving the previous status in place.
	    	  setStatus(PlaylistStatus.LOADING);
	    	  String filename = intent.getStringExtra(FILENAME);
	    	  // When the extra is absent the default is 86,400,000 ms, which is one day;
	    	  // createLoadIntent always sets 0.
	    	  long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
	    	  if (filename==null || "".equals(filename)) {
	    		  setStatus(PlaylistStatus.ERROR_LOADING);
	    		  broadcastError(filename, null);
	    		  return;
	    	  }
	    	  
	        // loadPlaylist sets the final status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
	        // on every path except cancellation.
	        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	        // Cancellation takes precedence over a result: even a playlist that finished loading
	        // is dropped and reported as CANCELLED_LOADING.
	        if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
	          setStatus(PlaylistStatus.CANCELLED_LOADING);
	          broadcastError(filename, null);
	        }
	        else if (playlist != null) {
	        	if (playlist!=null) {
	        		Intent broadcastIntent = new Intent();
	        		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		// Stored statically so a later EXPAND or SAVE can use it; receivers get only
	        		// the filename and the playlist id.
	        		loadedPlaylist = playlist;
	        		broadcastIntent.putExtra(FILENAME, filename);
	        		broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
	        		broadcastManager.sendBroadcast(broadcastIntent);
	        	}
	        }
	        else {
	    		// A null result without cancellation means the status is STALE, NOT_FOUND or
	    		// ERROR_LOADING. The status extra tells receivers which one, for example STALE
	    		// when the file is older than maxAgeMillis.
	    		Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcastIntent.putExtra(STATUS, this.status.name());
	    		broadcastIntent.putExtra(FILENAME, filename);
	    		broadcastManager.sendBroadcast(broadcastIntent);
	        }
	      }

	      else if (ACTION_EXPAND.equals(action)) {
	        // Works on the statically held playlist. If none is loaded, it ends as ERROR_EXPANDING
	        // and the broadcast carries no filename or id.
	        setStatus(PlaylistStatus.EXPANDING);
	        String playlistId = null;
	        Playlist unexpandedPlaylist = loadedPlaylist;
	        String filename = null;
	        Playlist expandedPlaylist = null;
	        int filesResId = 0;
	        int titlesResId = 0;
	        int descriptionsResId = 0;
	        int trackTypesResId = 0;
	        boolean saveAfterExpanding = false;
	        if (unexpandedPlaylist != null) {
	          playlistId = unexpandedPlaylist.id;
	          // Each resource id defaults to 0 when absent, and getStringArray throws
	          // Resources.NotFoundException for an invalid id, so callers must supply all four
	          // arrays.
	          filesResId = intent.getIntExtra(FILES_RES_ID, 0);
	          titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
	          descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
	          trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
	          filename = intent.getStringExtra(FILENAME);
		    	  // A null filename also passes this test, so a save can be requested without a
		    	  // name; savePlaylist then reports ERROR_SAVING.
		    	  if (!"".equals(filename)) {
		    		  saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);	    
		    	  }
		      if (cancelled) {
		          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		          broadcastError(null, unexpandedPlaylist.id);
		          return;
		      }
		      else {
			      if (unexpandedPlaylist != null) {	    	  
	    	    Resources res = getResources();
	    	    if (res != null) {
		    	        // The expander takes the id, title, description, image, author and
		    	        // category from the unexpanded playlist and builds the new playlist from
		    	        // the four resource arrays.
		    	        playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
		    	        if (playlistExpander != null) {
		    	          String[] files = res.getStringArray(filesResId);
		    	          String[] titles = res.getStringArray(titlesResId);
		    	          String[] descriptions = res.getStringArray(descriptionsResId);
		    	          String[] trackTypes = res.getStringArray(trackTypesResId);
		    	          playlistExpander.description = unexpandedPlaylist.description;
		    	          playlistExpander.image = unexpandedPlaylist.image;
		    	          playlistExpander.author = unexpandedPlaylist.author;
		    	          playlistExpander.category = unexpandedPlaylist.category;
		    	          expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		    	        }
	    	    		}
	    	    }
		      }
	        }
	        else {
		      setStatus(PlaylistStatus.ERROR_EXPANDING);
		      broadcastError(null, null);
		      return;
		  }
	        // Checked after expand returns, so a cancel from onStartCommand or onDestroy during
	        // expansion discards the result.
	        if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, playlistId);
	        }
	    	  else if (expandedPlaylist != null) {
	        	setStatus(PlaylistStatus.EXPANDED);
	          // AudioService is notified before the broadcast and before any save, and the
	          // expanded playlist then replaces the static one.
	          AudioService.onPlaylistExpanded(expandedPlaylist);
	          if (expandedPlaylist != null) {
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            loadedPlaylist = expandedPlaylist;
	            broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
	            broadcastManager.sendBroadcast(broadcastIntent);
	          }
	          // The save runs on this same worker thread and moves the status from EXPANDED to
	          // SAVING, then to SAVED or ERROR_SAVING.
	          if (saveAfterExpanding) {
	            savePlaylist(expandedPlaylist, filename);
	          }
	          return;
	        }
	        else {
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, playlistId);
	        }
	      }
	      else if (ACTION_SAVE.equals(action)) {
	    	  // Saves whatever playlist is held statically; savePlaylist sets SAVING again and
	    	  // rejects a null playlist or an empty filename.
	    	  setStatus(PlaylistStatus.SAVING);
	    	  String filename = intent.getStringExtra(FILENAME);
	    	  savePlaylist(loadedPlaylist, filename);
	      }
	      else if (ACTION_CANCEL.equals(action)) {
	        return;
	      }
	    }
	  }

	  /**
	   * Keeps the field and the preference in step. The field feeds onDestroy and broadcastError,
	   * and the preference feeds readStatus in other components.
	   */
	  private void setStatus(PlaylistStatus status) {
	    this.status = status;
	    putStatus(PREF_STATUS, status);
	  }

	  static Playlist getLoadedPlaylist() {
	    return loadedPlaylist;
	  }

	  static void setLoadedPlaylist(Playlist playlist) {
	    loadedPlaylist = playlist;
	  }

	  /**
	   * commit writes synchronously on the calling thread, so the stored status is current before
	   * the next step or broadcast.
	   */
	  private void putStatus(String pref, PlaylistStatus status) {
	    SharedPreferences playlistManagerPrefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
	    if (playlistManagerPrefs != null) {
	      SharedPreferences.Editor editor = playlistManagerPrefs.edit();
	      if (editor != null) {
	        editor.putString(pref, status.name());
	        editor.commit();
	      }
	    }
	  }

	  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	    Playlist playlist = null;
	    // Assigned to the field before loading so the cancel paths on the main thread can reach
	    // this PlaylistFile.
	    playlistFile = new Playlist.PlaylistFile();
	    if (playlistFile != null) {
	      try {
	        // The clock is read before loading, so the time spent reading does not count toward
	        // the file's age.
	        long currentMillis = System.currentTimeMillis();
	        playlistFile.load(this, filename);
	        // A cancelled load returns null without changing the status, leaving LOADING for
	        // onHandleIntent to replace.
	        if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
	          if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	          return playlist;
	        }
	        long ageMillis = currentMillis - playlistFile.timestamp;
	        // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the file is STALE
	        // and null is returned. A timestamp in the future, giving a negative age, is also
	        // stale, while maxAgeMillis 0 skips the check.
	        if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
	          setStatus(PlaylistStatus.STALE);
	        }
	        else {
	          playlist = playlistFile.toPlaylist(this);
	          setStatus(PlaylistStatus.FRESH);
	          AudioService.onPlaylistLoaded(playlist);
	        }
	      }
	      catch (FileNotFoundException fnfe) {
	        // FileNotFoundException is caught before its superclass IOException, so a missing file
	        // is reported as NOT_FOUND rather than ERROR_LOADING.
	        setStatus(PlaylistStatus.NOT_FOUND);
	      }
	      catch (IOException ioe) {
	        ioe.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
	      }
	    }
	    return playlist;
	  }

	  private void savePlaylist(Playlist playlist, String filename) {
	    if (playlist == null || filename == null || "".equals(filename)) {
	      setStatus(PlaylistStatus.ERROR_SAVING);
	      broadcastError(filename, null);
	      return;
	    }
	    else {
	      setStatus(PlaylistStatus.SAVING);
	      // The new PlaylistFile is stored in the field so a CANCEL in onStartCommand can flag it;
	      // onDestroy leaves it alone while the status is SAVING.
	      playlistFile = new Playlist.PlaylistFile(playlist);
	      if (playlistFile == null) {
	        return;
	      }
	      try {
	        playlistFile.save(this, filename);
	        // SAVED is set and broadcast only when save returns without an IOException.
	        setStatus(PlaylistStatus.SAVED);
	        broadcastPlaylistSaved(filename);
	      }
	      catch (IOException ioe) {
	        ioe.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	      }
	    }
	  }

	  /**
	   * The STATUS extra is read from the field, so setStatus must be called first; a null
	   * filename or id leaves that extra out.
	   */
	  private void broadcastError(String filename, String playlistId) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(STATUS, status.name());
	    if (filename != null) {
	      broadcastIntent.putExtra(FILENAME, filename);
	    }
	    if (playlistId != null) {
	      broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(broadcastIntent);
	  }

	  private void broadcastPlaylistSaved(String filename) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcastIntent);
	  }
	
}
