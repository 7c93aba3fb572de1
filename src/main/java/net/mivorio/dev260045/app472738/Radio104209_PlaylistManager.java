/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording progress as a PlaylistStatus. The
 * status is kept both in a volatile field and in shared preferences, so static helpers can read it
 * from any context without a service instance. The current playlist lives in a static field that
 * outlives each service instance: LOAD fills it, EXPAND reads it and replaces it with the expanded
 * version, and SAVE writes whatever it holds. A CANCEL request is acted on in onStartCommand on
 * the main thread, setting flags that the worker checks after loading and around expansion.
 */
package net.mivorio.dev260045.app472738;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio104209_PlaylistManager extends IntentService {
	/**
	 * Request actions handled in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	public static final String ACTION_LOAD = "net.mivorio.dev260045.app472738.Radio104209.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "net.mivorio.dev260045.app472738.Radio104209.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.mivorio.dev260045.app472738.Radio104209.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.mivorio.dev260045.app472738.Radio104209.PlaylistManager.action.CANCEL";

    /**
     * One day, 24*3600*1000 = 86,400,000 ms, small enough for int arithmetic; used only when a
     * LOAD intent carries no max-age extra.
     */
    public static final long MAX_AGE_MILLISECS = 24*3600*1000;

	/**
	 * Outcome broadcasts go through LocalBroadcastManager, so only receivers in this process get
	 * them; SAVING_ERROR is sent for every failure or cancellation, with EXTRA_STATUS telling
	 * which.
	 */
	public static final String PLAYLIST_LOADED = "net.mivorio.dev260045.app472738.Radio104209.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app472738.Radio104209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "net.mivorio.dev260045.app472738.Radio104209.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "net.mivorio.dev260045.app472738.Radio104209.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String SAVING_ERROR = "net.mivorio.dev260045.app472738.Radio104209.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Shared-preferences file and key holding the enum name of the last status, parsed back with
	 * valueOf in getStatus.
	 */
	public static final String PREFS_NAME = "net.mivorio.dev260045.app472738.Radio104209.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the four string arrays that EXPAND turns into tracks; each defaults to 0
	 * when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist stays available across intents and service instances in the same
	 * process, and to other classes through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile so onStartCommand and onDestroy, on the main thread, see the loader or builder the
	 * worker thread is using and can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL request and never cleared, so later LOAD and EXPAND intents handled by
	 * this instance end as cancelled.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager; 
	
	public Radio104209_PlaylistManager() {
		super("Radio104209_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent with max age 0, which turns off the staleness check because
	 * loadPlaylist applies it only to a positive age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(
	            Radio104209_PlaylistManager.ACTION_LOAD, null
	            , context, Radio104209_PlaylistManager.class);
	    intent.putExtra(Radio104209_PlaylistManager.EXTRA_FILENAME, filename);
	    intent.putExtra(Radio104209_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}

	/**
	 * Common prefix of the action and broadcast names above; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app472738.Radio104209.PlaylistManager.";
	}

	/**
	 * Returns the loaded playlist, or null when loading is cancelled, fails, finds the file stale,
	 * or throws; a FRESH result is also passed to AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load that did not throw leaves the status as the caller
				// set it and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A positive maximum age rejects files that are too old or dated in the future
					long fileAge = loadTime - loader.timestamp;
					// Example: with the one-day limit of 86,400,000 ms, a file stamped 100,000,000
					// ms before loadTime gives fileAge 100,000,000 and is STALE.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet; a stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Carries the current status name, so callers set the status first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(SAVING_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio104209_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio104209_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio104209_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING, otherwise wraps the
	 * playlist in a loader to write it and reports PLAYLIST_SAVED or SAVING_ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the loader field is replaced, so onDestroy, which skips cancelling
		// while saving, leaves this write alone.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a static status query made right after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status, so they answer from any context even when no
	 * service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every handler broadcasts through this manager; onCreate runs before any intent reaches
		// onHandleIntent.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish, while a pending or running load is marked CANCELLED
		// and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Intents are handled one after another on one worker thread, so an EXPAND queued behind a
	 * LOAD uses the playlist that LOAD stored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when no max-age extra is present.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// The flag or the loader may have been cancelled from the main thread during loading;
			// the expander check covers a builder left from an earlier EXPAND on this instance.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// Report playlist loading
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting so receivers that call getLoadedPlaylist see the new
				// playlist.
				loadedPlaylist = playlist;
				loadedIntent.putExtra(Radio104209_PlaylistManager.EXTRA_FILENAME, filename);
				loadedIntent.putExtra(Radio104209_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			} else {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
				// loader failed without throwing.
				notLoadedIntent.putExtra(Radio104209_PlaylistManager.EXTRA_STATUS, this.status.name());
				notLoadedIntent.putExtra(Radio104209_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local so the whole expansion works on one playlist even if the
			// static field changes.
			final Playlist shell = loadedPlaylist;
			if (shell == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = shell.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename with the flag set still reaches
			// savePlaylist, which reports ERROR_SAVING.
			final boolean saveAfterExpanding =
					("".equals(filename)) ? false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, shell.id);
				return;
			} else if (shell != null) {
				Resources res = getResources();
				if (res != null) {
					// The builder takes its id and folder from the loaded playlist and its four
					// base values, then adds tracks from the four resource arrays and builds the
					// expanded playlist.
					expander = new Playlist.PlaylistBuilder(shell.id, shell.folder);
					if (expander != null) {
						String[] resFiles = res.getStringArray(filesResId);
						String[] resTitles = res.getStringArray(titlesResId);
						String[] resDescriptions = res.getStringArray(descriptionsResId);
						String[] resTypes = res.getStringArray(typesResId);
						expander.filenameBase = shell.filesBase;
						expander.titleBase = shell.titlesBase;
						expander.descriptionBase = shell.descriptionsBase;
						expander.typeBase = shell.trackTypesBase;
						expandedPlaylist = expander.addTracks(resFiles, resTitles, resDescriptions, resTypes).build();
					}
				}
			}
			// The expander can be cancelled from the main thread during addTracks or build; that
			// outcome wins over a built playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(shell);				
					
					if (expandedPlaylist != null) {
						// Report the expanded playlist
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the static playlist so a later SAVE writes the expanded
						// version.
						loadedPlaylist = expandedPlaylist;
						expandedIntent.putExtra(Radio104209_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving runs after the EXPANDED broadcast, moving the status on to SAVING and
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist LOAD or EXPAND last stored; when there is none, savePlaylist
			// reports ERROR_SAVING.
			Playlist playlist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand()
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while a worker
	 * job is still running instead of waiting in the queue; the intent still goes to super and is
	 * then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = (intent == null) ? null : intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
