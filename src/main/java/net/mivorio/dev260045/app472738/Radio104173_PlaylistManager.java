/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a local broadcast. Callers send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents. A
 * load stores its result in the static loadedPlaylist; a later expand rebuilds that playlist with
 * tracks from string-array resources, and a save writes it to a file. Each step records a
 * PlaylistStatus in a field and in private shared preferences, so other components can poll it
 * through readStatus. ACTION_CANCEL is caught in onStartCommand on the main thread, so it can flag
 * the loader or builder that the worker thread is running.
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

public class Radio104173_PlaylistManager extends IntentService
{
	// helper methods for activities to post intents
	static Intent loadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
				ACTION_LOAD, null, context,
				Radio104173_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	public static String getPrefix()
	{
		return "net.mivorio.dev260045.app472738.Radio104173.PlaylistManager.";
	}

	public static final String ACTION_BASE =
			getPrefix();

	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_BASE = "net.mivorio.dev260045.app472738.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_BASE+"action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE+"action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE+"action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE+"action.CANCEL";

	public static final String BROADCAST_ERROR = ACTION_BASE+"broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE+"broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = EXTRA_BASE+"extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE+"extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE+"extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE+"extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE+"extra.MAX_AGE_MILLISECS";

	/**
	 * The status is persisted in this private preferences file under PREFS_STATUS, so the static
	 * readStatus can report it from any ContextWrapper without a service instance.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app472738.Radio104173.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread; savePlaylist also reuses the loader field
	 * for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the last loaded or expanded playlist is shared by every instance of the service
	 * and by other classes in the package through the accessors below.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set by ACTION_CANCEL on the main thread and read by the worker after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;

	public Radio104173_PlaylistManager()
	{
		super("Radio104173_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job already
	 * running instead of waiting behind it; other actions fall straight through to the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
				// stopSelf() with no start id stops the service even if other intents are still
				// queued, and onDestroy then cancels any loader or builder that is still active.
				stopSelf();
			}
		}

		// The cancel intent is still passed to the superclass and queued; onHandleIntent does
		// nothing with it when its turn comes.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs each queued intent in turn on one worker thread; each branch first sets an in-progress
	 * status and then reports the outcome through a local broadcast.
	 */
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

				// Without the extra, the default max age is one day, 1000*60*60*24 = 86,400,000
				// ms, which still fits in an int before it is widened to long; loadIntent passes 0
				// instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000*60*60*24));
				// A null or empty filename is rejected before any file access, and the error
				// broadcast carries ERROR_LOADING.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
				// Cancellation is checked before the null test, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back, and loadedPlaylist is left
				// unchanged.
				if ((this.cancelled) || ((this.loader != null) && this.loader.isCancelled())
						|| ((this.builder != null) && this.builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					handlePlaylistLoaded(intent, playlist);
				}
				else
				{
					// A null result without cancellation is reported as not loaded, carrying
					// whatever status loadPlaylistFile left (such as STALE or NOT_FOUND), so
					// receivers can tell the cases apart.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the static playlist from an earlier load; if there is none,
				// it ends with ERROR_EXPANDING and an error broadcast that has neither a filename
				// nor an id.
				Playlist currentPlaylist = loadedPlaylist;
				Playlist resultPlaylist = null;
				String playlistId = null;
				int fileResId = 0;
				int titleResId = 0;
				int descResId = 0;
				int trackTypesId = 0;
				String filename = null;
				boolean saveLoadedPlaylist = false;
				if (currentPlaylist != null)
				{
					playlistId = currentPlaylist.id;
					// Each of these four ids names a string array (files, titles, descriptions,
					// track types) that the builder combines into tracks; each defaults to 0 when
					// its extra is missing.
					fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a filename other than the
					// empty string.
					saveLoadedPlaylist = !"".equals(filename)	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlistId = currentPlaylist.id;
						broadcastError(null, playlistId);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The new builder is stored in the field before it is used, so a
							// concurrent ACTION_CANCEL or onDestroy can cancel it partway through
							// the build.
							this.builder = new Playlist.PlaylistBuilder(
									currentPlaylist.id,
									currentPlaylist.folder);
							if (this.builder != null)
							{
								String[] items = res.getStringArray(fileResId);
								String[] titles = res.getStringArray(titleResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// The base URL, logo, stream and website settings are copied from
								// the loaded playlist, so the expanded one keeps them; only the
								// tracks come from the resources.
								builder.baseUrl = currentPlaylist.baseUrl;
								builder.logoFile = currentPlaylist.logoFile;
								builder.streamUrl = currentPlaylist
										.streamUrl;
								builder.websiteUrl = currentPlaylist.websiteUrl;
								resultPlaylist = builder.addTracks(items, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during addTracks or build takes precedence over any result, so this
					// branch returns before the built playlist is published.
					if ((this.builder != null) && (this.builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (resultPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						handlePlaylistExpanded(intent, resultPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Saving happens after the expanded broadcast, so receivers first get
					// PLAYLIST_EXPANDED and then either PLAYLIST_SAVED or an error.
					if (saveLoadedPlaylist)
					{
						savePlaylist(resultPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever loadedPlaylist holds at this moment; savePlaylist turns a null
				// playlist or filename into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING, because savePlaylist reuses the
		// loader field for writing; an active builder is cancelled in every case.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}

	private void handlePlaylistLoaded(Intent intent, Playlist playlist)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The loaded playlist becomes the shared one that later ACTION_EXPAND and ACTION_SAVE
		// requests work on.
		Radio104173_PlaylistManager.loadedPlaylist = playlist;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Package access to the shared playlist; setLoadedPlaylist below lets other classes replace it
	 * without running a load.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Returns the parsed playlist only when the load succeeds and the file is fresh enough.
	 * Otherwise it returns null, and the status says why, except that a cancelled or failed loader
	 * leaves the status unchanged.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// The time is taken before loading, so the load's own duration does not count
				// toward the file's age.
				final long nowMillis = System.currentTimeMillis();
				this.loader.load(this, filename);

				if ((this.loader.isCancelled()) ||
						(this.loader.hasFailed()))
				{
				}
				else
				{
					final long timeMillis = this.loader.timestamp;
					final long ageMillis = nowMillis - timeMillis;
					// With maxAgeMillis of 86,400,000, a file stamped 90,000,000 ms ago is stale;
					// a stamp in the future (negative age) is stale too, and a max age of 0 or
					// less skips this test.
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);

						// Too old: report it as stale without parsing it.
						return null;
					}
					else
					{
						// The playlist is parsed only after the age check passes, and AudioService
						// is told about it before the load broadcast goes out.
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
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

	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * they are non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes the playlist through a PlaylistLoader that wraps it; a null playlist, or a null or
	 * empty filename, skips the write and falls through to the ERROR_SAVING branch.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;

		if ((playlist != null) &&
				(filename != null) &&(!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			try
			{
				this.loader.save(this, filename);
				success = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				success = false;
			}
		}

		if (success)
		{
			setStatus(PlaylistStatus.SAVED);

			// Send Broadcast Intent after saving a playlist
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (filename != null)
			{
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void handlePlaylistExpanded(Intent intent, Playlist playlist)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Radio104173_PlaylistManager.loadedPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Updates the field first, then persists the name with commit, which writes synchronously, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field must be set here, before the local SharedPreferences variable with the same
		// name hides it.
		status = newStatus;
		// Save status into shared preference
		SharedPreferences status = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (status != null)
		{
			SharedPreferences.Editor editor = status.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise the stored name must match a
	 * PlaylistStatus constant, as setStatus writes it, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences savedStatus = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (savedStatus != null)
		{
			if (savedStatus.contains(PREFS_STATUS))
			{
				status = PlaylistStatus.valueOf(savedStatus.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * The last status passed to setStatus, mirrored in preferences; it starts as UNKNOWN, so
	 * status.name() in the broadcasts never meets null.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
