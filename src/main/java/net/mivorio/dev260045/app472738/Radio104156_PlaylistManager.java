/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast carrying the filename, playlist id or status name.
 * Each step goes through setStatus, which keeps the status in a field for the broadcasts and also
 * in private SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving can
 * be asked from any Context without the service instance. The static currentPlaylist ties the jobs
 * together: a successful LOAD sets it, EXPAND reads it and replaces it with the built playlist,
 * and SAVE writes it out. CANCEL is acted on in onStartCommand on the main thread as soon as it
 * arrives, by flagging the service and the running loader or builder, which the worker checks.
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

public class Radio104156_PlaylistManager extends IntentService {

	public static final String PREFERENCES_NAME = "net.mivorio.dev260045.app472738.Radio104156.PlaylistManager";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS = "STATUS";
	/**
	 * Used when a LOAD intent has no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms, small
	 * enough for the int multiplication before it widens to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile; loader and expander sit in fields so that cancellation can reach the job in
	 * progress.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so the playlist outlives this service instance and is shared with getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio104156_PlaylistManager() {
		// The name is used for the worker thread; the UNKNOWN status set next lives only in memory
		// until the first setStatus writes to preferences.
		super("Radio104156_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the playlist only when the loader is neither cancelled nor failed and the data is
	 * young enough, otherwise null. A cancelled or failed loader leaves the status unchanged,
	 * which is LOADING when called from onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long started = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) { // cancelled or error
					// Age of the saved data when loading began. With maxAgeMillisecs 86,400,000
					// and data saved 25 hours earlier, the age is 90,000,000 and the result is
					// STALE; a negative age is also STALE, and maxAgeMillisecs 0 accepts any age.
					long loadDuration = started - loader.timestamp;
					if (maxAgeMillisecs > 0 && (loadDuration < 0 || loadDuration > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; success broadcasts PLAYLIST_SAVED and returns early to
	 * skip that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing this loader in the field lets a CANCEL mark the save cancelled, while
			// onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The error kind is the current status field, so every caller sets the status first; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Reads the name written by setStatus as status.name() and turns it back into the enum,
	 * defaulting to UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			String status = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Updates the field read by the broadcasts and commits synchronously, so a getStatus call
	 * right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled, because every branch of onHandleIntent may
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so CANCEL reaches a loader or builder
		// already busy on the worker thread. The CANCEL intent is still queued by super, and
		// onHandleIntent does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending load is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// ********************************************* LOAD **********************************************************
				setStatus(PlaylistStatus.LOADING);

				// The status is already LOADING, so isLoading is true for the whole job;
				// createLoadIntent passes a max age of 0, which accepts any age.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked on the service flag, the loader and any builder left
					// from an earlier expand, and it overrides a loaded result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {

							// Successfully loaded the playlist
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting, so receivers can fetch it with
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING,
							// or still LOADING when the loader failed without throwing.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// ********************************************* EXPAND **********************************************************
				setStatus(PlaylistStatus.EXPANDING);

				// Works on the playlist left by an earlier LOAD or setCurrentPlaylist; with none
				// it fails at once with ERROR_EXPANDING.
				Playlist collapsedPlaylist = currentPlaylist;

				if (collapsedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist playlist = null;
					String collapsedPlaylistId = collapsedPlaylist.id;
					// Each resource id defaults to 0 when absent; the four arrays are read as
					// parallel track data.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the collapsed playlist's id and folder and copies
							// its description, category, author and artwork, so only the tracks
							// come from the resources.
							expander = new Playlist.PlaylistBuilder(collapsedPlaylist.id, collapsedPlaylist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = collapsedPlaylist.description;
								expander.category = collapsedPlaylist.category;
								expander.author = collapsedPlaylist.author;
								expander.artwork = collapsedPlaylist.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during building overrides a playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the collapsed playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(collapsedPlaylist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
						// first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// ********************************************* SAVE **********************************************************
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, whether it was loaded or expanded.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// ********************************************* CANCEL **********************************************************
			}
		}
	}

	/**
	 * A static method, so the static field initializers can call it regardless of declaration
	 * order.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app472738.Radio104156.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio104156_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio104156_PlaylistManager.currentPlaylist = playlist;
	}

}
