/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it back to a file. Each
 * step records its progress with setStatus, which keeps the status in a field for the broadcast
 * extras and also commits it to shared preferences so that other components can poll it through
 * getStatus and the is… helpers. Results go out as local broadcasts. A loaded or expanded playlist
 * becomes the static currentPlaylist before its broadcast is sent. A cancel request is handled in
 * onStartCommand on the main thread by flagging the running loader or builder.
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

/**
 * Background service that loads, expands and saves playlists and broadcasts the results.
 */
public class Radio104132_PlaylistManager extends IntentService
{
	/**
	 * Action strings are built from getActionPrefix, so intents for this service must use these
	 * exact values; ACTION_CANCEL is acted on in onStartCommand, not in onHandleIntent.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * The prefix without its trailing dot, i.e.
	 * "net.mivorio.dev260045.app472738.Radio104132.PlaylistManager", names the preferences file
	 * holding the status.
	 */
	private static final String PREFS_FILE_NAME = getActionPrefix().substring(0,getActionPrefix().length()-1);
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Extra keys are fixed literals and are not built from getActionPrefix, so senders and
	 * receivers must use these strings exactly.
	 */
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 1000*60*60*24 = 86,400,000, which fits in an int before it is widened to long.
	 */
	private static final long ONE_DAY_MILLISECS = 1000*60*60*24;

	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist and setCurrentPlaylist, and it outlives a single service run.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Hold the loader or builder in use so that onStartCommand and onDestroy can cancel it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	public Radio104132_PlaylistManager()
	{
		super("Radio104132_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which makes loadPlaylist skip the freshness check and accept a file
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Radio104132_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * A static method, so the static field initialisers above can call it during class
	 * initialisation.
	 */
	public static String getActionPrefix()
	{
		return "net.mivorio.dev260045.app472738.Radio104132.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is absent, which never happens for
				// intents from createLoadIntent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after the load returns, because a cancel from
					// onStartCommand only marks the loader, and loadPlaylist then returns null
					// like a failure would.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// A null result carries the status that loadPlaylist left behind, for example
					// STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
					if (playlist == null)
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Add data status.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

						// Add data filename.
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						// Broadcasts the Intent.
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
					else
					{
						broadcastPlaylistLoaded(playlist, filename);
					}
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the static currentPlaylist, so a load or
				// setCurrentPlaylist must come first, or the request ends in ERROR_EXPANDING.
				Playlist firstPassPlaylist = currentPlaylist;

				if (firstPassPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String firstPassPlaylistId = firstPassPlaylist.id;

					Playlist newPlaylist = null;

					// All four resource IDs must be supplied, because a missing extra defaults to
					// 0 and that 0 is passed unchanged to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename turns saving off. A null filename with the flag set still
					// reaches savePlaylist, which rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, firstPassPlaylist.id);
						return;
					}
					else
					{
						if (firstPassPlaylist != null)
						{
							Resources resources = getResources();

							if (resources != null)
							{

								// The new playlist keeps the first pass's id and folder and copies
								// its description, author, image URL and link, so that only the
								// track list changes.
								playlistBuilder = new Playlist.PlaylistBuilder(firstPassPlaylist.id, firstPassPlaylist.folder);
								if (playlistBuilder != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									playlistBuilder.description = firstPassPlaylist.description;
									playlistBuilder.author = firstPassPlaylist.author;
									playlistBuilder.imageUrl = firstPassPlaylist.imageUrl;
									playlistBuilder.link = firstPassPlaylist.link;

									newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after build because a cancel from onStartCommand flags the builder
					// while addTracks or build is running.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, firstPassPlaylistId);
						return;
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is handed the first-pass playlist here, before
						// broadcastPlaylistExpanded replaces currentPlaylist with newPlaylist.
						AudioService.onPlaylistExpanded(firstPassPlaylist);

						// Broadcast success.
						broadcastPlaylistExpanded(newPlaylist);

						if (saveAfterExpanding)
						{
							// Save the newly expanded playlist.
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, firstPassPlaylistId);
					}
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds at this moment; savePlaylist reports
				// ERROR_SAVING if that is null.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before the load so that the time spent loading does not add to
				// the computed age.
				long curTimeMillisecs = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// Make sure loader actually loaded the playlist.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return playlist;

				// Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms before
				// the start time, the age exceeds the maximum and the result is STALE. A timestamp
				// later than the start time gives a negative age, which is also treated as stale.
				long ageMillisecs = curTimeMillisecs - playlistLoader.timestamp;

				// Ignore actual age of playlist if maximum age is not set.
				if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
				{
					// Playlist is no longer fresh.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else
				{
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch sits ahead of IOException, its superclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Needs a non-null playlist and a non-empty filename; otherwise the code falls through to
		// the ERROR_SAVING broadcast at the end.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the shared loader field, so that during a save, cancel and onDestroy see
			// the saving loader and not an earlier loading one.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Add data filename.
					savedIntent.putExtra(EXTRA_FILENAME, filename);

					// Broadcasts the Intent.
					broadcastManager.sendBroadcast(savedIntent);

					// Returning here is the only way to skip the error path; an IOException falls
					// through to it.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy.
		// super still queues the intent, and onHandleIntent later ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistBuilder != null)
			{
				playlistBuilder.cancel();
			}

			// Stopping leads to onDestroy, which also cancels a pending or running builder and,
			// unless saving, a pending or running loader.
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any ongoing playlist loads or builds before destroying.
		// Don't allow a playlist save to be cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// commit writes synchronously, so the status is stored before the next step begins, and
		// getStatus in another component reads the latest value.
		SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// If no status has ever been stored, the result is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREFS_KEY_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work without
	 * a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add data status.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		// Add data filename.
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		// Add data playlistId.
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcasts the Intent.
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist is set before sending, and LocalBroadcastManager delivers
			// asynchronously, so a receiver calling getCurrentPlaylist gets the new playlist.
			currentPlaylist = playlist;
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			// Broadcasts the Intent.
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before the broadcast for the same reason, so receivers reading
			// getCurrentPlaylist see the loaded playlist.
			currentPlaylist = playlist;

			// Add the filename of the playlist.
			loadedIntent.putExtra(EXTRA_FILENAME, filename);

			// Add the playlist ID.
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			// Broadcasts the Intent.
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}
}
