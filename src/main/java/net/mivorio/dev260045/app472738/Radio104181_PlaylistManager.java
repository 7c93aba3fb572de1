package net.mivorio.dev260045.app472738;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
* IntentService that is used to let an activity/service load/expand/save a playlist without blocking the app when input/output is involved. The service
* gives the client activity/service the option of expanding a playlist. All instructions are given to the service via Intents. Only one request is
* processed at a given time.<br>
* <br>
* <br>
* <b>Service Intent actions:</b><br>
* <br>
* <ul>
* <li><b>ACTION_LOAD_PLAYLIST:</b> Load a playlist.
* <ul>
* <li><b>EXTRA_FILENAME:</b> Filename
* <li><b>EXTRA_MAX_AGE_MS:</b> Max stale age - if the playlist is older won't load (0 loads regardless of age)
* </ul>
* <li><b>ACTION_EXPAND_PLAYLIST:</b> Expand a playlist.
* <ul>
* <li><b>EXTRA_FILES_RES_ID:</b> String resource ID for the new expanded files
* <li><b>EXTRA_TITLES_RES_ID:</b> String resource ID for the new expanded titles
* <li><b>EXTRA_DESCRIPTIONS_RES_ID:</b> String resource ID for the new expanded descriptions
* <li><b>EXTRA_TRACK_TYPES_RES_ID:</b> String resource ID for the new expanded track types
* <li><b>EXTRA_FILENAME:</b> Filename to use in case save-after-expansion was requested
* <li><b>EXTRA_SAVE_AFTER_EXPANDING:</b> A Boolean for indicating whether to save the expanded playlist
* </ul>
* <li><b>ACTION_SAVE_PLAYLIST:</b> Save the current playlist.
* <ul>
* <li><b>EXTRA_FILENAME (required):</b> Filename
* </ul>
* <li><b>ACTION_CANCEL:</b> Cancel any of the above. No extras needed.
* </ul>
*/
public class Radio104181_PlaylistManager extends IntentService {
	// Actions for intents
	//

	private static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.action.CANCEL";

	// Broadcast actions
	//

	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Extras for intents
	//

	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME";
	/**
	 * Read with getLongExtra, so a value put as an int is not found and the one-day default
	 * applies instead.
	 */
	private static final String EXTRA_MAX_AGE_MS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Save the playlist after expanding it - boolean */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Shared preferences
	//

	/** The Android shared preferences name */
	private static final String PREFS = "net.mivorio.dev260045.app472738.Radio104181.PlaylistManager";
	/** The Android shared preferences key for the playlist processing status */
	private static final String STATUS = "STATUS";

	/** The current playlist, shared between requests */
	private static Playlist currentPlaylist;
	
	/** Sends local broadcasts to the clients */
	private LocalBroadcastManager broadcaster;
	
	/** Indication whether processing of a request should be cancelled */
	private volatile boolean cancelled;
	
	/** The current playlist processing status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Loader for the playlist - volatile in case of cancellation */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Builder for expanding a playlist - volatile in case of cancellation */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	* Create a new IntentService
	*/
	public Radio104181_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent.
		super("Radio104181_PlaylistManager");
	}

	/**
	* Creates an Intent for loading a playlist
	* 
	* @param context The context
	* @param filename Filename to load
	* @return The Intent
	*/
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio104181_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 loads the playlist whatever its age. Without this extra, onHandleIntent
		// would fall back to a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	/**
	* Gets the service action prefix
	* 
	* @return The service action prefix
	*/
	public static String getActionPrefix() {
		// Every ACTION_ and BROADCAST_ string starts with this prefix. The EXTRA_ keys do not,
		// since they lack the Radio104181 segment.
		return "net.mivorio.dev260045.app472738.Radio104181.PlaylistManager.";
	}

	/**
	* Loads a playlist.
	* 
	* @param filename The file to load from
	* @param maxAgeMs Maximum allowable stale age of the playlist in milliseconds
	* @return The playlist or null if not found or an error occurred
	*/
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so a slow load does not count against the
				// playlist's age.
				long nowMs = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves both status and playlist untouched. The caller
				// then reports it as cancelled, or as not loaded with status LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = nowMs - loader.timestamp;
					// Example: saved at 1,000 ms and now 86,401,000 ms gives an age of 86,400,000,
					// exactly one day, which still passes a one-day limit. A timestamp in the
					// future gives a negative age, which counts as stale unless maxAgeMs is 0 or
					// less.
					if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is not printed. It is an expected outcome, reported only through
				// the status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	* Gets the playlist processing status stored in the Android shared preferences.
	*
	* @param context The context
	* @return The status
	*/
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Any context can read this, so activities see the status the service wrote without
		// binding to it.
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusMarking = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// The default applies only when the key is absent. A stored name that matches no
			// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusMarking);
		}
		return status;
	}

	/**
	* Broadcast an error message in response to a load, expand or save request.
	* 
	* @param filename The filename when an error was encountered while processing the ACTION_LOAD_PLAYLIST or ACTION_SAVE_PLAYLIST request or null
	* @param playlistId The playlist ID when an error was encountered while processing the ACTION_EXPAND_PLAYLIST request or null
	*/
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it stands, so setStatus must run first for the right reason to
		// be reported.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	/**
	* Sets the current playlist.
	*
	* @param playlist The playlist
	*/
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	* Save the playlist.
	* 
	* @param playlist The playlist
	* @param filename The filename to use
	*/
	private void savePlaylist(Playlist playlist, String filename) {
		// Missing input still gets an ERROR_SAVING broadcast, so a client waiting on the save gets
		// a reply.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The shared loader field is replaced with one wrapping this playlist. onDestroy checks
		// for SAVING so that it does not cancel this loader mid-write.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, filename);
			// The status is committed before the broadcast, so a receiver calling getStoredStatus
			// sees SAVED.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	* Set the current playlist processing status and store it in the shared preferences
	* 
	* @param newStatus The new status
	*/
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(STATUS, newStatus.name());
				// commit() blocks until the value is written, which is acceptable because every
				// caller runs on the worker thread.
				ed.commit();
			}
		}
	}

	/**
	* Gets the current playlist.
	*
	* @return playlist The playlist
	*/
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	* Determines if the stored status shows a playlist expansion in progress.
	* 
	* @param ctx Android context
	* @return True if expanding a playlist
	*/
	static boolean isExpanding(ContextWrapper ctx) {
		return getStoredStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	* Determines if the stored status shows a playlist loading or expansion in progress.
	* 
	* @param ctx Android context
	* @return True if loading or expanding a playlist
	*/
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	* Determines if the stored status shows a playlist save or expansion in progress.
	* 
	* @param ctx Android context
	* @return True if saving or expanding a playlist
	*/
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	* Handles any activity that needs to be processed once only when the service is first created. 
	*/
	@Override
	public void onCreate() {
		super.onCreate();
		// Get the LocalBroadcastManager instance
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	* Cancels any loading or expansion still in progress before the service is destroyed
	*/
	@Override
	public void onDestroy() {
		// A running save is left to finish. Only a load or an expansion is cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	* This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing happens on a
	* worker thread that runs independently from other application logic. So, if this code takes a long time, it will hold up other requests.
	* 
	* @param intent The value passed to {@link android.content.Context#startService(Intent)}. This may be null if the service is being restarted after
	*            its process has gone away; see {@link android.app.Service#onStartCommand} for details.
	*/
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the extras are checked, so isLoadingOrExpanding turns
				// true as soon as the request starts.
				setStatus(PlaylistStatus.LOADING);
				String path = intent.getStringExtra(EXTRA_FILENAME);
				// Intents built without a max age get a one-day limit. createLoadIntent puts 0 to
				// skip the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
				if (path == null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
					return;
				}
				Playlist playlist = loadPlaylist(path, maxAge);
				// Any of the three cancel signals, set from onStartCommand on the main thread,
				// turns the result into CANCELLED_LOADING even when a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(path, null);
					return;
				}

				// Broadcast PLAYLIST_LOADED if there is a playlist, PLAYLIST_NOT_LOADED otherwise
				//
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Remember for the expand and save actions
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, path);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
					// when the loader failed without an exception.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, path);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				// Expansion needs a playlist from an earlier load, expansion or
				// setCurrentPlaylist. With none, ERROR_EXPANDING is broadcast without a playlist
				// ID.
				if (currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.id;

					// A missing resource ID defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
							if (expander != null) {
								// Expand into a new playlist
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the remaining properties of the source playlist
								expander.settings = currentPlaylist.settings;
								expander.options = currentPlaylist.options;
								expander.attributes = currentPlaylist.attributes;
								expander.extras = currentPlaylist.extras;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation wins over a built playlist, so a cancel arriving during
					// addTracks discards the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Remember for the save action
							Radio104181_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast on the same thread, so
							// clients see EXPANDED before SAVED or the save error.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	* This method is called by the framework when a new Intent request is received.
	* <p>
	* A cancel request is handled here at once, before it is queued: the running request is flagged as cancelled and the service is stopped.
	* </p>
	* {@inheritDoc}
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Flag the request currently processed as cancelled
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service also runs onDestroy, which cancels a pending or running
				// loader and expander.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
