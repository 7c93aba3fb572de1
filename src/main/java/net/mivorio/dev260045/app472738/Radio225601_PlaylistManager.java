/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. Every step records a PlaylistStatus in
 * a field and in shared preferences, so the static helpers can report progress without a service
 * instance. The current playlist sits in a static field: LOAD and EXPAND replace it on success,
 * and EXPAND and SAVE read it, so a LOAD or setLoadedPlaylist must come first. Cancellation
 * arrives through onStartCommand on the main thread and sets flags that the worker checks after
 * each long step.
 */
package net.mivorio.dev260045.app472738;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio225601_PlaylistManager extends IntentService {
	
	/**
	 * Name of the shared-preferences file holding the STATUS key; the status outlives the service
	 * so getStatus can read it from any ContextWrapper.
	 */
	private static final String PREFS_NAME_B = "net.mivorio.dev260045.app472738.Radio225601.PlaylistManager";
	
	private static final String STATUS = "STATUS";

    /**
     * Incoming actions; onHandleIntent matches them with equals, so an intent with any other
     * action does nothing.
     */
    private static final String ACTION_LOAD_B = "net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_B = "net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_B = "net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_B = "net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.action.CANCEL";
    
    /**
     * Outgoing broadcast actions, sent only through LocalBroadcastManager and so seen only by
     * receivers in this process.
     */
    private static final String ACTION_ERROR_B = "net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED_B = "net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_B = "net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_B = "net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED_B = "net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Common prefix of all nine ACTION_ constants above.
     */
    public static String getActionPrefix() {
    	return "net.mivorio.dev260045.app472738.Radio225601.PlaylistManager.";
    }
    
    /**
     * Extra keys omit the Radio225601 segment, so they do not start with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS";
    
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening; used when a LOAD
     * intent lacks the max-age extra.
     */
    protected static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 24 hours
    
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call; every result broadcast goes
	 * through it.
	 */
	private LocalBroadcastManager broadcaster;
    
    /**
     * Volatile because the worker thread writes it in setStatus while the main thread reads it in
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so the playlist survives from one service instance to the next and is shared with
     * the static getters below.
     */
    private static Playlist loadedPlaylist = null;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach into these
     * helpers to request cancellation while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Only ever set to true in this class, so once a CANCEL arrives, every later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
    /**
     * Explicit intent addressed to this class, carrying the filename as EXTRA_FILENAME.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// A max age of 0 disables the staleness check
    	Intent intent = new Intent(ACTION_LOAD_B, null, context, Radio225601_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// The cast stores a long, which getLongExtra reads back; an int extra would not match the
    	// type, and the 24-hour default would be used instead.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    	return intent;
    }
	
    public Radio225601_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Radio225601_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_B.equals(action)) {
            	// Persisted first so isLoadingOrExpanding reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING, and a null filename
                // is left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
                else {
	            	Playlist playlist = loadPlaylist(filename, maxAge);
	            	// Checked after the load finishes, so a playlist that did load is still thrown
	            	// away if cancel was requested meanwhile; the expander may be left over from
	            	// an earlier EXPAND.
	            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	            	}
	            	else if (playlist != null) {
	                	if (playlist != null) {
		            		final String id = playlist.id;
		                	final Intent broadcast = new Intent();
		                    broadcast.setAction(ACTION_PLAYLIST_LOADED_B);
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Stored before the broadcast is sent, so a receiver calling
		                    // getLoadedPlaylist sees the new playlist.
		                    loadedPlaylist = playlist;
		                    broadcast.putExtra(EXTRA_FILENAME, filename);
		                    broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
			            	broadcaster.sendBroadcast(broadcast);
	                    }
	                }
	                else {
	                    // The status tells receivers why loading failed: NOT_FOUND, STALE or
	                    // ERROR_LOADING, or still LOADING when the loader was cancelled or failed
	                    // without throwing.
	                    final Intent broadcast = new Intent();
	                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED_B);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcast.putExtra(EXTRA_STATUS, status.name());
	                    broadcast.putExtra(EXTRA_FILENAME, filename);
	                	broadcaster.sendBroadcast(broadcast);
	                }
            	}
            }
            else if (ACTION_EXPAND_B.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Input is whatever the last successful load, expansion or setLoadedPlaylist
            	// stored; if it is null the branch at the end reports ERROR_EXPANDING.
            	Playlist playlistIn = loadedPlaylist;  
            	String playlistInId = null;
            	if (playlistIn != null) {
            		playlistInId = playlistIn.id;
	        		// Resource ids of four string arrays holding track data, defaulting to 0 when
	        		// absent.
	        		final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String filenameOut = intent.getStringExtra(EXTRA_FILENAME);
	        		// Saving needs the flag set and a non-empty filename; a null filename passes
	        		// this test, but savePlaylist then rejects it with ERROR_SAVING.
	        		final boolean save = (! "".equals(filenameOut)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		Playlist playlistOut = null;
	            	if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistIn.id);
	                	return;
	            	}
	            	else if (playlistIn != null) {
	            		final Resources res = this.getResources();
	            		if (res != null) {
	            			// The new builder keeps the input's id and folder, copies its metadata
	            			// and appends tracks built from the four arrays.
	            			playlistExpander = new Playlist.PlaylistBuilder(playlistIn.id, playlistIn.folder);
	            			if (playlistExpander != null) {
	            				final String[] files = res.getStringArray(filesId);
	            				final String[] titles = res.getStringArray(titlesId);
	            				final String[] descriptions = res.getStringArray(descriptionsId);
	            				final String[] trackTypes = res.getStringArray(trackTypesId);
	            				playlistExpander.description = playlistIn.description;
	            				playlistExpander.author = playlistIn.author;
	            				playlistExpander.category = playlistIn.category;
	            				playlistExpander.imageName = playlistIn.imageName;
	            		        playlistOut = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
	            			}
	            		}
	            	}
	            	// cancel() from the main thread can stop the builder part-way, so this check
	            	// keeps a cancelled result from replacing loadedPlaylist.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistInId);
	                	return;
	            	}
	            	if (playlistOut != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is handed the input playlist, not the expanded one.
	                	AudioService.onPlaylistExpanded(playlistIn);
	            		final String id = playlistOut.id;
		                if (playlistOut != null) {
		                	final Intent broadcast = new Intent();
		                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED_B);
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    loadedPlaylist = playlistOut;
		                    broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
			            	broadcaster.sendBroadcast(broadcast);
		                }
		                // Saving follows the EXPANDED broadcast, so receivers get EXPANDED first
		                // and then SAVED or ERROR.
		                if (save) {
		                	savePlaylist(playlistOut, filenameOut);
		                }
	            	}
	            	else {
	                	// Reached when no output was built, for example when getResources returned
	                	// null.
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistInId);
	            	}
            	}
            	else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistInId);
            	}
            }
            else if (ACTION_SAVE_B.equals(action)) {
            	// onDestroy reads SAVING and then leaves the loader alone, so a save in progress
            	// is not cancelled.
            	setStatus(PlaylistStatus.SAVING);
                // Whatever is loaded now gets saved; a null playlist ends in ERROR_SAVING.
                Playlist playlist = loadedPlaylist;  
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL_B.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_B.equals(action)) {
                cancelled = true;

            	if (playlistLoader != null) {
	            	// The loader is cancelled by writing its state directly, while the expander
	            	// has its own cancel method.
	            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //request cancel
	            }
            	
            	if (playlistExpander != null) {
	            	playlistExpander.cancel();
	            }
            	
                // Stops the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// The loader is left running while SAVING so a save is not cut off; otherwise a pending or
    	// running load is cancelled.
    	if (status != PlaylistStatus.SAVING
    		&& playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
	
    /**
     * Returns the loaded playlist, or null on cancel, failure, staleness, a missing file or an IO
     * error, setting the status for each case except cancel and failure, which leave LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
	    		// The time is captured before loading, so the load's own duration does not add to
	    		// the age.
	    		final long currentTime = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
    			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    	    		return playlist;
    	    	}
    			final long age = currentTime - playlistLoader.timestamp;
    			// With maxAge 86,400,000 and a timestamp 90,000,000 ms before currentTime, age
    			// exceeds maxAge and gives STALE; a negative age (timestamp in the future) is
    			// stale too, and maxAge 0 skips the check.
    			if (maxAge > 0 && (age < 0 || age > maxAge)) {
    	    		setStatus(PlaylistStatus.STALE);
    	    		return null;
    	    	}
    			playlist = playlistLoader.getPlaylist(this);
         		setStatus(PlaylistStatus.FRESH);
    			// AudioService hears only about fresh, fully loaded playlists.
    			AudioService.onPlaylistLoaded(playlist);
	        } 
    		catch (FileNotFoundException e) {
	        	// FileNotFoundException extends IOException, so it must be caught first to report
	        	// NOT_FOUND rather than ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
        return playlist;
    }
    
    /**
     * Replaces playlistLoader with one wrapping the playlist; on success it broadcasts SAVED and
     * returns, while bad input or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader != null) {
    			try {
		    		playlistLoader.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
		        	
		        	final Intent broadcast = new Intent();
		            broadcast.setAction(ACTION_PLAYLIST_SAVED_B);
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcast.putExtra(EXTRA_FILENAME, filename);
		        	broadcaster.sendBroadcast(broadcast);
		        	return;
    			} 
    			catch (IOException e) {
    		        e.printStackTrace();
    		    }
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * Reads the persisted status and returns UNKNOWN if none was ever stored; valueOf throws
     * IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;

    	SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME_B, Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains(STATUS)) {
    		result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return result;
    }
    
    /**
     * The field is updated first, then commit() writes the preference synchronously on the calling
     * thread, so a following getStatus reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences preferences = getSharedPreferences(PREFS_NAME_B, Context.MODE_PRIVATE);
    	if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString(STATUS, status.name());
        		editor.commit();
        	}
        }
    }

    /**
     * These checks read preferences, not the field, so they work from any context without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use without running a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
	/**
	 * Sends the current status name, and adds the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
    	final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR_B);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    	broadcaster.sendBroadcast(broadcast);
    }
}
