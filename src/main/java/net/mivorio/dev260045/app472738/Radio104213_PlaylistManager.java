/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step also writes a PlaylistStatus to shared
 * preferences, so other components can poll progress through readStatus and the is... helpers. A
 * load stores its result in the static loadedPlaylist. An expand rebuilds that playlist from four
 * string-array resources and can then save it, and a save writes loadedPlaylist to a named file. A
 * cancel intent is handled on the main thread in onStartCommand, and the worker checks the shared
 * volatile flags after each long step.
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

public class Radio104213_PlaylistManager extends IntentService {

	private static final String PLAYLIST_MANAGER_PREFS_NAME = "net.mivorio.dev260045.app472738.Radio104213.PlaylistManager";

	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Every action and broadcast name is built from this prefix; a method call works in static
	 * initializers whatever their order of declaration.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app472738.Radio104213.PlaylistManager.";
	}
	
	// sent if the requested playlist could not be loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED_INTENT =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	// name of the current PlaylistStatus
	public static final String STATUS_EXTRA =
			"net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS";
			
	/**
	 * Builds an explicit intent for this service, so it reaches this class without intent filters.
	 */
	static Intent createLoadIntent(Context _context, String _filename) {
		Intent _intent = new Intent(ACTION_LOAD, null, _context, Radio104213_PlaylistManager.class);
		_intent.putExtra(FILENAME_EXTRA, _filename);
		// a max age of 0 disables the staleness check when loading
		_intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return _intent;
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	// default max age of a loaded playlist
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; //24h

	/**
	 * Long value in milliseconds; only values above zero turn the staleness check on, and
	 * onHandleIntent uses 24h (86,400,000 ms) when the extra is absent.
	 */
	public static final String MAX_AGE_MILLISECS_EXTRA =
			"net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public Radio104213_PlaylistManager() {
		super("Radio104213_PlaylistManager");
	}

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread; savePlaylist reuses it for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value written by setStatus and supplies the STATUS_EXTRA of error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the data is fresh
	 * enough; otherwise it returns null. STALE, NOT_FOUND or ERROR_LOADING is set where those
	 * cases apply, and a cancel or a failure without an exception leaves the status as it was.
	 */
	private Playlist loadPlaylist(String _url, long _maxAgeMillis) {
		Playlist _pls = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// request.
				long _now = System.currentTimeMillis(); 
				loader.load(this, _url);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long _ageMillis = _now - loader.timestamp;
					// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit and the playlist is STALE; a timestamp
					// in the future gives a negative age and is also STALE.
					if (_maxAgeMillis > 0 && (_ageMillis < 0 || _ageMillis > _maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						_pls = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(_pls);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				// it really failed (not just not found)
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return _pls;
	}
	

	static PlaylistStatus readStatus(ContextWrapper _context) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN if no status was ever stored; a stored name that is not an enum constant
		// makes valueOf throw.
		SharedPreferences prefs = _context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null  && prefs.contains(STATUS_PREF_KEY)) {
			_status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return _status;
	}
	
	/**
	 * Static, so it outlives each service instance; load and expand replace it, and it is the
	 * input to expand and save.
	 */
	private static Playlist loadedPlaylist;

	static boolean isLoadingOrExpanding(ContextWrapper _context) {
		PlaylistStatus _status = readStatus(_context);
		return _status == PlaylistStatus.LOADING
				|| _status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper _context) {
		PlaylistStatus _status = readStatus(_context);
		return _status == PlaylistStatus.SAVING
				|| _status == PlaylistStatus.EXPANDING; 
	}

	static boolean isExpanding(ContextWrapper _context) {
		PlaylistStatus _status = readStatus(_context);
		return _status == PlaylistStatus.EXPANDING; 
	}

	private void setStatus(PlaylistStatus _newStatus) {
		status = _newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(STATUS_PREF_KEY, _newStatus.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value; this blocks only the worker thread.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Needs broadcastManager from onCreate; the filename and playlist-id extras are added only
	 * when non-null.
	 */
	private void broadcastError(String _filename, String _playlistId) {
		Intent _intent = new Intent();
		_intent.setAction(BROADCAST_ERROR_INTENT);
		_intent.addCategory(Intent.CATEGORY_DEFAULT);
		_intent.putExtra(STATUS_EXTRA, status.name());
		if (_filename != null)
			_intent.putExtra(FILENAME_EXTRA, _filename);
		if (_playlistId != null)
			_intent.putExtra(PLAYLIST_ID_EXTRA, _playlistId);
		broadcastManager.sendBroadcast(_intent);
		
	}

	public static final String BROADCAST_ERROR_INTENT =
			getActionPrefix() + "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_EXPANDED_INTENT =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	public static final String FILES_RES_ID_EXTRA =
			"net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String TITLES_RES_ID_EXTRA =
			"net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID";

	public static final String DESCRIPTIONS_RES_ID_EXTRA =
			"net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String TRACK_TYPES_RES_ID_EXTRA =
			"net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String FILENAME_EXTRA =
			"net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME";
	
	protected static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String PLAYLIST_ID_EXTRA =
			"net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED_INTENT =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	// carries FILENAME_EXTRA
	public static final String BROADCAST_PLAYLIST_SAVED_INTENT =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String SAVE_AFTER_EXPANDING_EXTRA =
			"net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static void setLoadedPlaylist(Playlist _pls) {
		loadedPlaylist = _pls;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because onCreate runs before any intent reaches onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish, while a pending or running load or expand is
		// cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// stop the loader when the service goes away during a load
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent _intent) {
		if (_intent != null) {
			String _action = _intent.getAction();
			if (ACTION_LOAD.equals(_action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String _filename = _intent.getStringExtra(FILENAME_EXTRA);
				final long _maxAgeMillis = _intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
				if (_filename == null || _filename.equals(""))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(_filename, null);
				}
				else {
					Playlist _pls = loadPlaylist(_filename, _maxAgeMillis);
					// Checked after the load because a cancel can arrive from onStartCommand
					// midway; a builder cancelled during an earlier expand in this instance also
					// counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(_filename, null);
					}
					else {
						if (_pls != null) {
							if (_pls != null) {
								Intent _intent2 = new Intent();
								_intent2.setAction(BROADCAST_PLAYLIST_LOADED_INTENT);
								_intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting, so a receiver calling
								// getLoadedPlaylist sees the new playlist.
								loadedPlaylist = _pls;
								_intent2.putExtra(FILENAME_EXTRA, _filename);
								_intent2.putExtra(PLAYLIST_ID_EXTRA, _pls.id);
								broadcastManager.sendBroadcast(_intent2);
							}
						}
						else {
							// Null without a cancel: STATUS_EXTRA carries the reason, such as
							// STALE, NOT_FOUND or ERROR_LOADING, or LOADING after a failure
							// without an exception.
							Intent _intent2 = new Intent();
							_intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED_INTENT);
							_intent2.addCategory(Intent.CATEGORY_DEFAULT);
							_intent2.putExtra(STATUS_EXTRA, status.name());
							_intent2.putExtra(FILENAME_EXTRA, _filename);
							broadcastManager.sendBroadcast(_intent2);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(_action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the static field, so later reassignment does not affect
				// this expand.
				final Playlist _currentPlaylist = loadedPlaylist;
				if (_currentPlaylist != null) {
					String _playlistId = _currentPlaylist.id;
					Playlist _pls = null;
					// rebuild the playlist from the string-array resources given in the intent
					final int _filesResId = _intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					// Missing extras default to 0, which is not a valid resource id, so
					// getStringArray would throw.
					final int _titlesResId = _intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int _descriptionsResId = _intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int _trackTypesResId = _intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String _filename = _intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename turns saving off; a null filename passes this check, and
					// savePlaylist then ends in ERROR_SAVING.
					boolean _saveAfterExpanding = !("".equals(_filename))
					&& _intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, _currentPlaylist.id);
						return;
					}
					else if (_currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// remember builder so that cancel works at this point
							expander = new Playlist.PlaylistBuilder(_currentPlaylist.id, _currentPlaylist.folder);
							if (expander != null) {
								String fileNames[] = res.getStringArray (_filesResId);
								String titles[] = res.getStringArray(_titlesResId);
								String descriptions[] = res.getStringArray(_descriptionsResId);
								String trackTypes[] = res.getStringArray(_trackTypesResId);
								expander.creator = _currentPlaylist.creator;
								expander.info = _currentPlaylist.info;
								expander.annotation = _currentPlaylist.annotation;
								expander.image = _currentPlaylist.image;
								_pls = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder can be cancelled from onStartCommand while addTracks or build is
					// running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, _playlistId);
					}
					else {
						if (_pls != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expanding, not
							// the rebuilt one.
							AudioService.onPlaylistExpanded(_currentPlaylist);
							if (_pls != null) {
								Intent _intent2 = new Intent();
								_intent2.setAction(BROADCAST_PLAYLIST_EXPANDED_INTENT);
								_intent2.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = _pls;
								_intent2.putExtra(PLAYLIST_ID_EXTRA, _pls.id);
								broadcastManager.sendBroadcast(_intent2);
							}
							// Saving starts only after the expanded broadcast, so the status goes
							// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (_saveAfterExpanding) {
								savePlaylist(_pls, _filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, _playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(_action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null loadedPlaylist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(loadedPlaylist, _intent.getStringExtra(FILENAME_EXTRA));
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent _intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
		// instead of queueing behind the running work. The intent still goes to super, which
		// queues it, and onHandleIntent ignores it because it matches no action.
		if (_intent != null) {
			String _action = _intent.getAction();
			if (ACTION_CANCEL.equals(_action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}	
		}
		
		return super.onStartCommand(_intent, flags, startId);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
	 * and an error broadcast; success returns early after the saved broadcast.
	 */
	private void savePlaylist(Playlist _pls, String _filename) {
		// save the playlist to the named file
		if (_pls != null
				&& _filename != null
				&& !"".equals(_filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later onDestroy or cancel sees this save loader.
			loader = new Playlist.PlaylistLoader(_pls);
			if (loader != null) {
				try {
					loader.save(Radio104213_PlaylistManager.this, _filename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast
					Intent _intent1 = new Intent();
					_intent1.setAction(BROADCAST_PLAYLIST_SAVED_INTENT);
					_intent1.addCategory(Intent.CATEGORY_DEFAULT);
					_intent1.putExtra(FILENAME_EXTRA, _filename);
					broadcastManager.sendBroadcast(_intent1);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(_filename, null);
	}

}
