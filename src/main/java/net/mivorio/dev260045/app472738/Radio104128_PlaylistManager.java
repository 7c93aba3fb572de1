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

/**
 * Intent service that loads, expands and saves the current playlist on a worker thread.
 * The last status is stored in shared preferences and results are reported through local broadcasts.
 */
public class Radio104128_PlaylistManager extends IntentService {

    /**
     * Also passed to the IntentService constructor, where it names the worker thread.
     */
    private static final String TAG = "Radio104128_PlaylistManager";

    /** Name of the shared preferences file holding the last status */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app472738.Radio104128.PlaylistManager";

    /**
     * Every action and broadcast name is built on this prefix, so a receiver must match the full
     * prefixed string.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.";
    }

    /** Action to load a new playlist. Extra values must include EXTRA_FILENAME and may include EXTRA_MAX_AGE_MILLISECS */
    private static final String ACTION_LOAD = Radio104128_PlaylistManager.getActionPrefix() + "action.LOAD";
    /** Action to expand the current playlist. Optional extra values include EXTRA_FILENAME, EXTRA_SAVE_AFTER_EXPANDING, EXTRA_XXX_RES_ID */
    private static final String ACTION_EXPAND = Radio104128_PlaylistManager.getActionPrefix() + "action.EXPAND";
    /** Action to save the current playlist to a specific destination. Extra values must include EXTRA_FILENAME. */
    private static final String ACTION_SAVE = Radio104128_PlaylistManager.getActionPrefix() + "action.SAVE";
    /** Action to cancel any loading or expanding currently being run in the IntentService */
    private static final String ACTION_CANCEL = Radio104128_PlaylistManager.getActionPrefix() + "action.CANCEL";

    /** Broadcast action tag signifying the current playlist was loaded. Extra values will include FILENAME and PLAYLIST_ID. */
    private static final String BROADCAST_PLAYLIST_LOADED = Radio104128_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** Broadcast action tag signifying the current playlist was NOT loaded. Extra values will include STATUS and FILENAME. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio104128_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast action tag signifying the current playlist was expanded. Extra values will include PLAYLIST_ID. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = Radio104128_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast action tag signifying the current playlist was saved. Extra values will include FILENAME */
    private static final String BROADCAST_PLAYLIST_SAVED = Radio104128_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /** Broadcast action tag signifying an error during one of the IntentService actions. Extra values will include STATUS and PLAYLIST_ID and/or FILENAME of failed operation, if any. */
    private static final String BROADCAST_ERROR = Radio104128_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    /** Returns a ready-to-run intent for requesting that a new Playlist be loaded. */
    static Intent createLoadIntent(Context context, String playlistFileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio104128_PlaylistManager.class);
        intent.putExtra(Radio104128_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        // 0 turns off the age check in loadPlaylist, so a load started here accepts a file of any
        // age.
        intent.putExtra(Radio104128_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    
    /** Filename of the playlist file */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME";
    /** Unique identifier of the playlist */
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID";
    /** Name of the current status */
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS";
    /** Maximum age in milliseconds of a playlist that is allowed to be loaded */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** String-array resource id of the track files used when expanding */
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID";
    /** String-array resource id of the track titles used when expanding */
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID";
    /** String-array resource id of the track descriptions used when expanding */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** String-array resource id of the track types used when expanding */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** [Optional] Boolean value signifying that the expanded playlist should be saved after expanding. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    
    /** Current playlist used across the application, set whenever a playlist is loaded or expanded. */
    private static Playlist currentPlaylist;
    /** Current status, continually set during load, expand and save actions */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Playlist I/O used for loading and saving a Playlist. Kept as an instance variable so it can be cancelled. */
    private volatile Playlist.PlaylistLoader playlistIo;
    /** Playlist builder used for expanding the current playlist. Kept as an instance variable so it can be cancelled. */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /** Flag signifying that the load or expand action was actively cancelled through an intent with the ACTION_CANCEL tag */
    private volatile boolean cancelled;
    /** Local broadcast manager used for posting results to the rest of the app. */
    private LocalBroadcastManager broadcastManager;
    

    // -------------------------------------------------------------------
    // Constructor and lifecycle methods
    // -------------------------------------------------------------------
    
    public Radio104128_PlaylistManager() {
        super(Radio104128_PlaylistManager.TAG);
    }
    
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	// Results go only to receivers in this process, through LocalBroadcastManager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy()
    {
    	// The loader is not cancelled while the status is SAVING, so a write in progress is left
    	// to finish when the service is destroyed.
    	if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning()))
    		playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    		playlistExpander.cancel();
    	
    	super.onDestroy();
    }
    
    
    // -------------------------------------------------------------------
    // Generic getter/setter methods
    // -------------------------------------------------------------------
    
    /** Records the given status and stores it in the shared preferences. */
    private void setStatus(PlaylistStatus newStatus)
    {
    	this.status = newStatus;
    	// The status is written with a synchronous commit so the static helpers below see it from
    	// any context, even after this service has stopped.
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null)
    	{
    		final SharedPreferences.Editor saver = settings.edit();
    		if (saver != null)
    		{
    			saver.putString("STATUS", newStatus.name());
    			saver.commit();
    		}
    	}
    }
    
    
    /** Returns the last stored status, or UNKNOWN if none was stored. */
    static PlaylistStatus loadStatus(ContextWrapper wrapper)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null && settings.contains("STATUS"))
    	{
        	final String text = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        	// The stored text must be the exact name of a PlaylistStatus constant, or valueOf
        	// throws IllegalArgumentException.
        	result = PlaylistStatus.valueOf(text);
    	}
    	return result;
    }
    
    
    /** Returns the most recent loaded or expanded Playlist. */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    
    /**
     * Replaces the playlist shared by every instance, without any synchronization with the worker
     * thread.
     */
    static void setCurrentPlaylist(Playlist newPlaylist)
    {
    	currentPlaylist = newPlaylist;
    }
    

    /** Returns true if the service thread is currently in the process of expanding a playlist */
    static boolean isExpanding(ContextWrapper wrapper)
    {
    	// These helpers read the last stored status, not the live state of the worker thread, so
    	// they report whatever was written last.
    	return loadStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    
    /** Returns true if the service thread is currently in the process of loading or expanding a playlist */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
    	final PlaylistStatus status = loadStatus(wrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    
    /** Returns true if the service thread is currently in the process of saving or expanding a playlist */
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
    	final PlaylistStatus status = loadStatus(wrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    
    // -------------------------------------------------------------------
    // IntentService Overrides
    // -------------------------------------------------------------------
    
    @Override
    /** Loads, expands or saves a playlist depending on the intent action and extras, and broadcasts the result. */
    protected void onHandleIntent(Intent intent) 
    {    	
    	if (intent == null) 
    		return;
    	
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default (86400000 ms) applies only when the extra is absent. A value of
			// 0 or less disables the age check.
			final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename != null && ! "".equals(filename))
			{
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMs);
				
				// Cancellation is checked before the result is used, because onStartCommand can
				// set these flags from the main thread while loadPlaylist runs.
				if (cancelled || playlistIo != null && playlistIo.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (newPlaylist != null)
				{
					if (newPlaylist != null)
					{
				    	// Broadcast the fact that the playlist has been loaded and include the playlist's unique ID
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(Radio104128_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The shared playlist is replaced before the broadcast is sent, so
				    	// receivers can read it at once.
				    	currentPlaylist = newPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					// Let the app know that the playlist load failed
					final Intent failIntent = new Intent();
					failIntent.setAction(Radio104128_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					failIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					// It stays LOADING when the loader itself failed.
					failIntent.putExtra(EXTRA_STATUS, status.name());
					failIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(failIntent);
				}
			}
			else // Not a valid file name
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// The static field is copied once, so a concurrent setCurrentPlaylist cannot change
			// the source halfway through expanding.
			Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist == null)
			{
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist updatedPlaylist = null;
			String playlistId = originalPlaylist.id;
			
			// All four ids must be supplied. 0 is not a valid resource id, and getStringArray
			// throws Resources.NotFoundException for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int mediaTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving. A null filename passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			boolean savePlaylist = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			else if (originalPlaylist != null)
			{
				final Resources res = getResources();
				if (res != null)
				{
					// Create a builder that can be cancelled by this service if needed
					playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.folder);
					if (playlistExpander != null)
					{
						// Retrieve lists of file paths and track descriptions
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descs = res.getStringArray(descriptionsResId);
						final String[] mediaTypes = res.getStringArray(mediaTypesResId);
						
						// Carry the settings of the original playlist over to the builder
						playlistExpander.currentPosition = originalPlaylist.currentPosition;
						playlistExpander.lastPosition = originalPlaylist.lastPosition;
						playlistExpander.publicUrl = originalPlaylist.publicUrl;
						playlistExpander.sourceUrl = originalPlaylist.sourceUrl;

						updatedPlaylist = playlistExpander.addTracks(files, titles, descs, mediaTypes).build();
					}
				}
			}
			
			// Check if the expander was cancelled while expanding
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (updatedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the original playlist, before currentPlaylist is replaced
				// with the expanded one.
				AudioService.onPlaylistExpanded(originalPlaylist);
				
				if (updatedPlaylist != null)
				{
			    	// Broadcast the fact that the playlist has been expanded and include the playlist's unique ID
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(Radio104128_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = updatedPlaylist;
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				if (savePlaylist)
				{
					savePlaylist(updatedPlaylist, filename);
				}
			}
			else // Expanding failed or was cancelled
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If currentPlaylist is null or the filename is null or empty, savePlaylist broadcasts
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
    }


	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread, while onHandleIntent handles intents one at a
    	// time on the worker. A queued CANCEL would only run after the current load finished, so
    	// the flags are set here. They are volatile so the worker sees them.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelled = true;
    		if (playlistIo != null)
    			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (playlistExpander != null)
    			playlistExpander.cancel();
    		// stopSelf() with no start id stops the service even with intents still queued, and
    		// onDestroy follows.
    		stopSelf();
    	}
	    // The CANCEL intent is still queued, and onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
    }

    
    /** Loads the playlist from the given file. Returns null if loading failed, was cancelled, or the file is older than maxAgeMs (when maxAgeMs is positive). */
    private Playlist loadPlaylist(String filename, long maxAgeMs) 
    {
    	Playlist result = null;
    	playlistIo = new Playlist.PlaylistLoader();
    	if (playlistIo != null)
    	{
	    	try
	    	{
	    		// The time is taken before reading, so the time spent loading does not count
	    		// toward the file's age.
	    		final long now = System.currentTimeMillis();
	    		playlistIo.load(this, filename);
	    		
		        // This returns null without changing the status, so the caller's cancellation
		        // check decides what gets reported.
		        if (playlistIo.isCancelled() || playlistIo.hasFailed())
		        	return result;
		        
		        // Return null if the file is too old to be used
		        final long fileAge = now - playlistIo.timestamp;
		        // A negative age means the timestamp lies in the future, and it is treated as
		        // stale. Example: with maxAgeMs 86400000, a file written 25 hours earlier has age
		        // 90000000 and is rejected.
		        if (maxAgeMs > 0L && (fileAge < 0 || fileAge > maxAgeMs))
		        {
		        	setStatus(PlaylistStatus.STALE);
		        	return result;
		        }
		        else
		        {
		        	result = playlistIo.getPlaylist(this);
		        	setStatus(PlaylistStatus.FRESH);
		        	AudioService.onPlaylistLoaded(result);
		        }
	    	}
	    	catch (FileNotFoundException fNFE)
	    	{	        	
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	return result;
    }
    
        
    /** Writes the playlist to the given file and broadcasts the result. */
	private void savePlaylist(Playlist updatedPlaylist, String filename)
	{
		if (updatedPlaylist != null && filename != null && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The saver replaces playlistIo so a cancel reaches it. onDestroy skips it while the
			// status is SAVING.
			playlistIo = new Playlist.PlaylistLoader(updatedPlaylist);
			if (playlistIo == null)
				return;
	    	try 
	    	{
	    		playlistIo.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		
	    		// Let the app know that the new file has been saved
				Intent intentSaved = new Intent();
				intentSaved.setAction(Radio104128_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
				intentSaved.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentSaved);
	    		
	    		return;
	    	}
	    	catch (IOException e) 
	    	{
	    		e.printStackTrace();
	    	}
		}
		
		// This is reached on a null playlist, a null or empty filename, or an IOException while
		// writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
    private void broadcastError(String filename, String playlistId)
    {
        Intent intentError = new Intent();
        intentError.setAction(Radio104128_PlaylistManager.BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the status as it stands now, so callers set the failure status before
        // calling.
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intentError.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intentError);
    }
}
