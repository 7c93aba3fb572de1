/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Progress is kept both in a volatile field and
 * in private shared preferences, so other components can query it through the static getStatus and
 * isLoading-style helpers even when no instance exists. The static currentPlaylist is the shared
 * state: LOAD replaces it on success, EXPAND builds a new playlist from it and replaces it, and
 * SAVE writes it out. A CANCEL request is acted on in onStartCommand on the main thread. There it
 * raises the cancelled flag and cancels the active loader or builder, which the worker checks once
 * each step returns.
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

public class Radio104169_PlaylistManager extends IntentService {
	/**
	 * PKG plus CLS forms both the action prefix and the shared-preferences file name, so changing
	 * either renames every action and the file holding the stored status.
	 */
	private final static String PKG = "net.mivorio.dev260045.app472738.Radio104169.";
	private final static String CLS = "PlaylistManager";

	/**
	 * Zero means no age limit, because loadPlaylist only checks staleness when the maximum is
	 * positive; loads started by createLoadIntent therefore never end STALE.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 0;

	/**
	 * Mirrors the last value passed to setStatus; broadcasts read this field rather than the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request in onStartCommand and never cleared here; LOAD and EXPAND
	 * handling check it.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/** The current playlist */
	private static Playlist currentPlaylist;

	/** For sending local broadcasts about progress */
	private LocalBroadcastManager broadcastManager;

	/** Convenience method for creating a request to load the specified file */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio104169_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Because this extra is always present here, the one-day fallback in onHandleIntent
		// applies only to intents built without it.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		return intent;
	}

	/**
	 * Get the prefix of this service's action names.
	 * @return The prefix, ending with a dot.
	 */
	public static String getActionPrefix() {
		// Gives "net.mivorio.dev260045.app472738.Radio104169.PlaylistManager." as the prefix for
		// every action and broadcast name below.
		return PKG + CLS + ".";
	}

	/** Actions */
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/** Intent extras */
	private final static String EXTRA_PREFIX                 = "net.mivorio.dev260045.app472738." + CLS + ".extra.";
	/**
	 * Unlike the actions, the extra prefix leaves out the Radio104169 segment.
	 */
	private final static String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_STATUS                 = EXTRA_PREFIX + "STATUS";

	/** Receive these broadcasts */
	final static String ACTION_BROADCAST_PLAYLIST_LOADED     = getActionPrefix()
		+ "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
		+ "broadcast.PLAYLIST_NOT_LOADED";
	final static String ACTION_BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix()
		+ "broadcast.PLAYLIST_EXPANDED";
	final static String ACTION_BROADCAST_PLAYLIST_SAVED      = getActionPrefix()
		+ "broadcast.PLAYLIST_SAVED";
	final static String ACTION_BROADCAST_ERROR               = getActionPrefix()
		+ "broadcast.ERROR";

	/**
	 * Set the current playlist to an externally loaded one.
	 * @param newPlaylist The new playlist to use.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		// Static and unsynchronised, so it is shared between service instances and callers on any
		// thread.
		currentPlaylist = newPlaylist;
	}
	
	/** Return the current playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Return true if the Playlist Manager is currently expanding a built-in playlist */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the preferences, not the instance field, so it reflects the last stored status
		// even after the service has stopped.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Return true if the Playlist Manager is currently loading or expanding a playlist */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand request can
		// end by saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Return true if the Playlist Manager is currently saving or expanding a playlist */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Return the status stored in the shared preferences, or UNKNOWN */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// With nothing stored yet, for example before the first request, this stays UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/* Load the status from our shared preferences */
		SharedPreferences settings = context.getSharedPreferences(PKG+CLS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	/** Save status to the shared preferences */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first so broadcasts sent right after this call carry the new
		// status; commit writes synchronously, so getStatus sees the value once this returns.
		status = newStatus;

		/* Save the status in our shared preferences */
		SharedPreferences settings = getSharedPreferences(PKG+CLS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	public Radio104169_PlaylistManager() {
		super("Radio104169_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before the first onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader left pending or running is cancelled on destroy unless a save is in progress,
		// which is left alone; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING
			&& playlistLoader != null
			&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Every branch stores its working status first, so isLoading and isSaving report
				// the request while it runs.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				/* Default maximum age is one day */
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				// A null or empty name ends with ERROR_LOADING; with null, the error broadcast
				// carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist stores FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. A null
				// result means stale, not found, an IO error, or a loader that failed or was
				// cancelled.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Any cancel signal outweighs a loaded playlist, so currentPlaylist stays
				// unchanged and CANCELLED_LOADING is reported instead.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					/* Send a success broadcast */
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					/* Send a failure broadcast */
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist. For example, a file older than
					// maxAgeMillis yields STALE, while a loader that failed without an exception
					// leaves LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// Expansion needs a playlist that was already loaded or set; without one, the
				// error broadcast has neither filename nor id.
				Playlist preExpandPlaylist = currentPlaylist != null ? currentPlaylist : null;
				if (preExpandPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set, savePlaylist receives
				// null and ends in ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, preExpandPlaylist.id);
					return;
				} else if (preExpandPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder keeps the original id and folder and copies creator, info,
						// annotation and image, so only the tracks differ; the four resource
						// arrays go to addTracks side by side.
						playlistExpander = new Playlist.PlaylistBuilder(preExpandPlaylist.id, preExpandPlaylist.folder);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.creator = preExpandPlaylist.creator;
							playlistExpander.info = preExpandPlaylist.info;
							playlistExpander.annotation = preExpandPlaylist.annotation;
							playlistExpander.image = preExpandPlaylist.image;
							playlist = playlistExpander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}

				// A cancel during building is honoured even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, preExpandPlaylist.id);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expansion, and is told
					// before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(preExpandPlaylist);

					/* Send a success broadcast */
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);

					// When saving, status moves on to SAVING and then to SAVED or ERROR_SAVING,
					// and a second broadcast follows the expanded one.
					if (savePlaylist) {
						savePlaylist(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, preExpandPlaylist.id);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; null is rejected in savePlaylist with
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* Cancelling is handled in onStartCommand */
			}
		}
	}

	/**
	 * Loads a playlist from local storage into a Playlist object
	 * @param source The filename in local storage
	 * @param maxAgeMillis The maximum permitted age, or 0 for no limit
	 * @return A playlist object
	 */
	private Playlist loadPlaylist(String source, long maxAgeMillis) {
		PlaylistStatus nextStatus = null;
		Playlist fileplaylist = null;
		// Kept in the field so a CANCEL handled in onStartCommand can reach the loader during
		// load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, and age is that time minus the file timestamp.
				// For example, with a one-day maximum of 86,400,000 ms and a timestamp 90,000,000
				// ms old, the age exceeds the maximum and STALE is returned; a timestamp in the
				// future gives a negative age, which is also stale.
				long playlistFileTime = System.currentTimeMillis();
				playlistLoader.load(this, source);
				// Returns null without changing status, so LOADING stays stored.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return fileplaylist;

				/* With a maximum age set, the playlist is stale if its timestamp is in the future ... */
				long playlistAge = playlistFileTime - playlistLoader.timestamp;
				if (maxAgeMillis > 0 &&
					(playlistAge < 0
				// ... or it's older than the maximum permitted age
					|| playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// The playlist is only built after the age check passes, so a stale file never
				// becomes currentPlaylist.
				fileplaylist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(fileplaylist);

				return fileplaylist;

			} catch (FileNotFoundException e) {
				// Must precede the IOException catch, since FileNotFoundException is a subclass;
				// not-found is reported without a stack trace.
				nextStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				nextStatus = PlaylistStatus.ERROR_LOADING;
			}
			// nextStatus is only non-null after one of the exceptions.
			if (nextStatus != null) setStatus(nextStatus);
		}
		return fileplaylist;
	}

	/**
	 * Saves a playlist from a Playlist object to local storage.
	 * @param savePlaylist The playlist to save
	 * @param filename The filename in local storage
	 */
	private void savePlaylist(Playlist savePlaylist, String filename) {
		if (savePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the loader field means onDestroy, seeing SAVING, leaves this save running.
		playlistLoader = new Playlist.PlaylistLoader(savePlaylist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				/* Broadcast that the playlist was saved */
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached only after save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancelling takes effect while
		// the worker is busy. super still queues the CANCEL intent, which onHandleIntent ignores.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** Send an error broadcast */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is whatever was stored last, so every caller stores its error status
		// before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
