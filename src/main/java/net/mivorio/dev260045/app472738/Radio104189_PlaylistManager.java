/*
 * An IntentService that loads, saves and expands playlists on its worker thread and tracks
 * progress as a PlaylistStatus, kept both in a volatile field and in private SharedPreferences so
 * the static helpers can query it without a service instance. onHandleIntent sets a starting
 * status for each action, calls loadPlaylist or savePlaylist or builds an expanded playlist, then
 * reports the outcome through local broadcasts that carry filename, playlist id or status extras.
 * A successful load or expand replaces the static current playlist, which SAVE and EXPAND read as
 * their input. Cancellation arrives through onStartCommand on the main thread, which flags the
 * loader, the builder and the cancelled field that the worker checks after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous tasks requests in
 * a service on a separate handler thread.
 */
public class Radio104189_PlaylistManager extends IntentService {
	
	private static final String PREFS_NAME = "net.mivorio.dev260045.app472738.Radio104189.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	private static final String BROADCAST_ACTION_PREFIX = "net.mivorio.dev260045.app472738.Radio104189.PlaylistManager.";
	/**
	 * Actions share the broadcast prefix, so intents sent to the service and broadcasts sent from
	 * it start with the same string.
	 */
	private static final String ACTION_PREFIX = BROADCAST_ACTION_PREFIX;
	// extras use a prefix without the "Radio104189." part
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472738.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Static, so it outlives each service instance; it is set on a successful load or expand, or
	 * through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These three are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus; broadcastError sends this field, so callers set
	 * it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio104189_PlaylistManager() {
		super("Radio104189_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test runs only
	 * when maxAgeMillis is above zero.
	 */
	static Intent createLoadIntent(Context from, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, from, Radio104189_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't check age
		return result;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, or when an
	 * exception is caught, and sets a status in every case except the first.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is captured before the load, so age is measured from the start of this
				// call.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Status is left as the caller set it, so onHandleIntent still reports LOADING for
				// this case.
				if (loader.isCancelled() || loader.hasFailed()) // we were aborted or there was an error
					return result; // we obviously don't have a playlist to use
				long age = now - loader.timestamp;
				// Example: with a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms old is
				// STALE; a timestamp in the future gives a negative age and is STALE too.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) { // check last modified date if desired
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent checks for cancellation and publishes
				// currentPlaylist.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null)
				setStatus(errorStatus);
		}
		return result;
	}
	/**
	 * Returns UNKNOWN when no status has been stored; stored values always come from setStatus
	 * using name(), so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// read status directly from preferences
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
			result = PlaylistStatus.valueOf( prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null or empty filename or a null playlist ends with ERROR_SAVING and an error broadcast;
	 * otherwise the playlist is wrapped in a loader that writes it.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean valid = playlistToSave != null &&
				filename != null && !"".equals(filename);
		if (!valid) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field, so onStartCommand can still cancel it, while
		// onDestroy leaves it alone because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent); // broadcast playlist as saved
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			e.printStackTrace();
			broadcastError(filename, null);
		}
	}
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				editor.commit();
			}
		}
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast from this service goes through this local manager, so it reaches only
		// receivers inside the app process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// don't cancel the loader while a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	/**
	 * IntentService calls this on its worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day; createLoadIntent always passes 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000); // one day
				boolean filenameOK = filename != null && !"".equals(filename);
				if (!filenameOK) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Only complete the task if it hasn't been cancelled
				if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
					if (newPlaylist != null) {
						Intent broadcastIntent;
						if (newPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist; // and take it for our own use
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent); // broadcast that the playlist has loaded
						}
					} else { // the load failed
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
						// the loader failed or was cancelled.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent); // broadcast that the playlist has not loaded
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				Playlist newPlaylist;
				boolean saveAfterExpanding;
				if (playlistToExpand != null) {
					String oldPlaylistId = playlistToExpand.id;
					// The four resource ids name parallel string arrays passed together to
					// addTracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					newPlaylist = null;
					// The cancelled flag is never reset once set, so it also stops any later
					// expand handled by the same instance.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources r = getResources();
						if (r != null) {
							// Prepare builder from current playlist
							expander =
									new Playlist.PlaylistBuilder(playlistToExpand.id,
											playlistToExpand.folder);
							newPlaylist = null;
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] types = r.getStringArray(trackTypesResId);
								expander.author = playlistToExpand.author;
								expander.description = playlistToExpand.description;
								expander.genre = playlistToExpand.genre;
								expander.artworkUrl = playlistToExpand.artworkUrl;
								newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// Only complete the task if it hasn't been cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent); // broadcast playlist as expanded
						}
						// if requested then save the playlist to disk
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again after its own checks.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
    }
	/**
	 * Runs on the main thread, so a cancel takes effect while the worker is still busy; the intent
	 * is still passed to super, which queues it for onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
