/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static readStatus, isLoading, isExpanding and isSaving helpers
 * can report progress to other components. Each outcome is also announced through a
 * LocalBroadcastManager broadcast. The loaded or expanded result lives in a static field that
 * EXPAND and SAVE read, so EXPAND needs an earlier LOAD or a call to setCurrentPlaylist. CANCEL is
 * acted on in onStartCommand on the main thread, which flags the running loader or builder and
 * stops the service.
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

public class Radio104197_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist replaces it with a loader that wraps the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by EXPAND; CANCEL and onDestroy call cancel on it, and onHandleIntent checks
	 * isCancelled after build returns.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirror of the last status written by setStatus; broadcastError and the not-loaded broadcast
	 * send its name, and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset here, so once it is set, every later LOAD or EXPAND on
	 * this instance reports cancellation; a new service instance starts with false.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Builds a LOAD request with max age 0, which turns off the staleness check in loadPlaylist,
     * so any file that loads is accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(ctx, Radio104197_PlaylistManager.class);
        i.setAction("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.action.LOAD");
		i.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
    }

	public Radio104197_PlaylistManager() {
		super("Radio104197_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here, and isSaving also counts it as saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Updates the field first, then writes the name with commit, which blocks until the value is
	 * stored, so a readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While saving, loader holds the save in progress, so it is left alone; otherwise a load
    	// that is still pending or running is marked cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time; a null intent does
        // nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.action.LOAD".equals(action)) {
            	// Status becomes LOADING before the filename is checked, so readers see progress
            	// even for a request that fails at once.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME");
            	// A missing extra defaults to 86400000 ms, which is 24 hours; createLoadIntent
            	// always sends 0 instead.
            	long maxAge = intent.getLongExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	if (filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAge);
            		// Three cancellation sources are checked after the load returns: the CANCEL
            		// flag, a loader marked cancelled, or a builder left cancelled by an earlier
            		// EXPAND. Each ends with CANCELLED_LOADING and an error broadcast.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            			return;
            		} else if (this.loader != null && this.loader.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            			return;
            		} else if (this.expander != null && this.expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            			return;
            		}
            		if (playlist != null) {
            			if (playlist != null) {
            				Intent i = new Intent();
            				i.setAction("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            				i.addCategory(Intent.CATEGORY_DEFAULT);
            				// Stored before sending, so a receiver that calls getCurrentPlaylist
            				// sees the new playlist.
            				currentPlaylist = playlist;
            				i.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
            				i.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
           					broadcastManager.sendBroadcast(i);
            			}
            		} else {
            			Intent i = new Intent();
            			i.setAction("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            			i.addCategory(Intent.CATEGORY_DEFAULT);
            			// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
            			// ERROR_LOADING.
            			i.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS", status.name());
            			i.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
            			broadcastManager.sendBroadcast(i);
            		}
            	} else {
            		// Reached for a null or empty filename.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist;
            	// without one it ends in ERROR_EXPANDING, and the broadcast carries neither a
            	// filename nor an id.
            	Playlist srcPlaylist = currentPlaylist;
            	if (srcPlaylist != null) {
            		String srcId = srcPlaylist.id;
            		// All four ids are passed to getStringArray below, so a caller must supply
            		// each one; a missing extra gives 0.
            		int arrFilesResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", 0);
            		int arrTitlesResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int arrDescriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int arrTrackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		String filename = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME");
            		boolean saveAfterExpanding = false;
            		// A null filename passes this test, so the save flag is read and savePlaylist
            		// then ends in ERROR_SAVING; only an empty filename skips the save.
            		if (!"".equals(filename)) {
                		saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		}
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, srcPlaylist.id);
            			return;
            		} else if (srcPlaylist != null) {
                		Resources res = getResources();
                		if (res != null) {
                			String[] files = null;
                			String[] titles = null;
                			String[] descriptions = null;
                			String[] trackTypes = null;
                			// The new builder keeps the source id and folder and copies
                			// description, artwork, author and genre before the resource tracks
                			// are added.
                			this.expander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.folder);
                			if (this.expander != null) {
                				files = res.getStringArray(arrFilesResId);
                				titles = res.getStringArray(arrTitlesResId);
                				descriptions = res.getStringArray(arrDescriptionsResId);
                				trackTypes = res.getStringArray(arrTrackTypesResId);
                				this.expander.description = srcPlaylist.description;
                				this.expander.artwork = srcPlaylist.artwork;
                				this.expander.author = srcPlaylist.author;
                				this.expander.genre = srcPlaylist.genre;
            					playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                			}
                		}
            		}
                	// A CANCEL that arrives during build leaves the builder cancelled, and that
                	// takes precedence over any playlist build returned.
                	if (this.expander != null && this.expander.isCancelled()) {
    	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	            	broadcastError(null, srcId);
    	            	return;
                	}
                	if (playlist != null) {
    	            	setStatus(PlaylistStatus.EXPANDED);
    	    			// AudioService is told about the source playlist before currentPlaylist is
    	    			// replaced below.
    	    			AudioService.onPlaylistExpanded(srcPlaylist);
    					if (playlist != null) {
        	            	Intent i = new Intent();
        	            	i.setAction("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	            	i.addCategory(Intent.CATEGORY_DEFAULT);
        	            	currentPlaylist = playlist;
            				i.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        	            	broadcastManager.sendBroadcast(i);
    					}
    					// The EXPANDED broadcast has already been sent, so a save here moves the
    					// status on to SAVED or ERROR_SAVING, with its own broadcast.
    					if (saveAfterExpanding) {
    						savePlaylist(playlist, filename);
    					}
                	} else {
    	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
    	            	broadcastError(null, srcId);
                	}
            	} else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
            	}
            } else if ("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds; null ends in ERROR_SAVING.
            	Playlist srcPlaylist = currentPlaylist;
            	String filename = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME");
            	savePlaylist(srcPlaylist, filename);
            } else if ("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while an
        // earlier intent is still being handled on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
                // stopSelf without an id stops the service even with intents still queued, which
                // leads to onDestroy.
                stopSelf();
            }
        }
        
        // The intent is still passed to the superclass, so the CANCEL intent is also queued and
        // reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and is fresh
     * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the
     * status unchanged when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	PlaylistStatus error = null;
    		try {
    			// Taken before load, so the time spent reading does not add to the file's age.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (loader.isCancelled() || loader.hasFailed()) {
    				return null;
    			}
    			long fileAge = now - loader.timestamp;
    			// With maxAge 86400000 and a file written 25 hours earlier, fileAge is 90000000,
    			// so the file is STALE. A timestamp in the future gives a negative age and is
    			// STALE too, and a maxAge of 0 skips the test.
    			if (maxAge > 0 && (fileAge < 0L || fileAge > maxAge)) {
    				error = PlaylistStatus.STALE;
    			} else {
    				playlist = loader.getPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    				AudioService.onPlaylistLoaded(playlist);
    			}
    		} catch (FileNotFoundException e) {
    			error = PlaylistStatus.NOT_FOUND;
    		} catch (IOException e) {
    			e.printStackTrace();
    			error = PlaylistStatus.ERROR_LOADING;
    		}
    		if (error != null) {
    			setStatus(error);
    		}
    	}
    	return playlist;
    }

    /**
     * Checks the input, then saves through a loader that wraps the playlist, ending with SAVED
     * plus a PLAYLIST_SAVED broadcast or with ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// Replacing loader means onDestroy, which skips loader while SAVING, leaves this save
    	// running.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
    		return;
    	}
    	boolean error = false;
    	try {
    		loader.save(this, filename);
    	} catch (IOException e) {
    		e.printStackTrace();
    		error = true;
    	}
    	if (error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVED);
           	Intent i = new Intent();
        	i.setAction("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	i.addCategory(Intent.CATEGORY_DEFAULT);
        	i.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
        	broadcastManager.sendBroadcast(i);
    	}
    }

    /**
     * Reads the status field, so callers set the status first; filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String srcPlaylistId) {
    	Intent i = new Intent();
    	i.setAction("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.ERROR");
    	i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
		}
		if (srcPlaylistId != null) {
			i.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", srcPlaylistId);
		}
		broadcastManager.sendBroadcast(i);
    }

	/**
	 * @return prefix of this service's intent actions
	 */
	public static String getActionPrefix() {
		// Action and broadcast names in this class start with this prefix; the extra keys use a
		// different one.
		return "net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.";
	}


}
