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
 * This service loads, expands and saves playlists in the background and reports
 * its status through local broadcasts and shared preferences.
 */
public class Radio104219_PlaylistManager extends IntentService {

    /** Name of manager instance for getting shared preferences. */
    private static final String MANAGER_NAME = "net.mivorio.dev260045.app472738.Radio104219.PlaylistManager";

    /** Shared preferences key under which the status is stored. */
    private static final String STATUS_KEY = "STATUS";

    /** Prefix for local broadcast that can be received to monitor state. */
    private static final String BROADCAST_PREFIX = MANAGER_NAME + ".broadcast.";
    /** An error occurred while the playlist was loading, expanding or saving. */
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    /** Playlist was successfully loaded from a file. */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /** Playlist was not loaded from a file because it was not found, stale or had an error. */
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /** Playlist was successfully saved to a file. */
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /** Playlist was successfully expanded. */
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Returns the prefix used by PlaylistManager actions and local broadcasts.
     * 
     * @return Prefix used by actions and local broadcasts.
     */
    public static String getIntentPrefix() {
        // Action strings (LOAD, EXPAND, SAVE, CANCEL) and broadcast actions start with this
        // prefix. Extras use EXTRA_PREFIX, which does not, because it lacks the "Radio104219"
        // part.
        return MANAGER_NAME + ".";
    }

    /** A playlist loaded from a file. */
    private static Playlist currentPlaylist;

    /**
     * Returns the playlist last loaded or expanded by the PlaylistManager,
     * or last set with {@link #setCurrentPlaylist(Playlist)}.
     * 
     * @return A playlist, or null.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it is shared across service instances and persists between intents while the
        // process lives. LOAD and EXPAND replace it only on success.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist, which the EXPAND and SAVE actions work on.
     * 
     * @param playlist A playlist to be expanded or saved later.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status of the current or last-run PlaylistManager from preferences
     * and returns it.
     * 
     * @param context Used to get shared preferences.
     * @return The status of the most recent run of PlaylistManager, or UNKNOWN
     *         if the status was never set.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes, so other components can read the
        // last stored status even after the service has stopped.
        SharedPreferences prefs = context.getSharedPreferences(MANAGER_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant, for example after a constant is renamed.
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * Indicates whether a playlist is being loaded or expanded.
     * @param context Used to read shared preferences.
     * @return true if a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status, not a running instance's field.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    /**
     * Indicates whether the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether a playlist is being expanded.
     *
     * @param context Used to read shared preferences.
     * @return <b>true</b> if the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Used to track current status while running. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by CANCEL and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /** Used to broadcast new states visible to user interface. */
    private LocalBroadcastManager localBroadcastManager;

    public Radio104219_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio104219_PlaylistManager");
    }

    /**
     * When the service is created, it sets up a local broadcast manager for use
     * during data load.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before any
        // intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load or expansion when the service stops.
     */
    @Override
    public void onDestroy() {
        // While the stored status is SAVING, the loader is not cancelled, so a save in progress is
        // allowed to finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Processes PlaylistManager intents: LOAD, EXPAND and SAVE.
     *
     * @param intent A PlaylistManager intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so nothing is done and no status is written.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOAD loads the playlist from the file named in the intent extras.
        if (ACTION_LOAD.equals(action)) {
            // Stored first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra gives 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent always
            // puts 0, which turns the age check off.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

            Playlist playlist = null;
            // An empty name is passed to broadcastError and sent as an extra; a null name is left
            // out of the broadcast.
            if (null == fileName || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            } else {
                playlist = loadFile(fileName, maxAgeMillis);
            }
            // && binds tighter than ||, so any one of the three flags counts. This is checked
            // after loadFile, so a CANCEL that arrives mid-load overrides whatever loadFile
            // returned.
            if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            } else if (null == playlist) {
                // loadFile has already stored NOT_FOUND, STALE or ERROR_LOADING, or left LOADING
                // when the loader failed or was cancelled. The status extra tells receivers which.
                Intent loaded = new Intent();
                loaded.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                loaded.putExtra(EXTRA_STATUS, status.name());
                loaded.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(loaded);
                return;
            }

            if (playlist != null) {
                // Broadcast results to activity.
                Intent loaded = new Intent();
                loaded.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced only after a successful load. The status stays
                // FRESH, as set by loadFile.
                currentPlaylist = playlist;
                loaded.putExtra(EXTRA_FILENAME, fileName);
                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(loaded);
            }
        } else if (EXPAND.equals(action)) {
            // EXPAND expands the current playlist and optionally resaves.
            setStatus(PlaylistStatus.EXPANDING);
            // Get the current playlist.
            Playlist original = getCurrentPlaylist();
            // EXPAND needs a prior successful LOAD or a call to setCurrentPlaylist.
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = original.id;

            // Retrieve intent extras.
            int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a name other than "". A null name passes this check and is
            // rejected later by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) &&
                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);


            // Create a PlaylistBuilder and use it to expand the original playlist.
            Playlist expandedPlaylist = null;
            // A CANCEL received before this point skips building.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else if (null != original) {
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field so that CANCEL and onDestroy can cancel the build from
                    // the main thread.
                    builder = new Playlist.PlaylistBuilder(original.id, original.folder);
                    if (builder != null) {
                        // All four ids must name string arrays. A missing extra gives 0, which
                        // getStringArray rejects with Resources.NotFoundException.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descResId);
                        String[] types = res.getStringArray(typesResId);
                        // The builder starts from the original playlist's lists; setSources then
                        // adds the arrays read from resources.
                        builder.files = original.files;
                        builder.titles = original.titles;
                        builder.descriptions = original.descriptions;
                        builder.types = original.types;
                        expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }
            // Checked before the result, so a build cancelled from onStartCommand or onDestroy
            // reports CANCELLED_EXPANDING even if build returned a playlist.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                // Stored before the broadcast, so a receiver calling readStatus sees EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(original);
                if (expandedPlaylist != null) {
                    // Broadcast results to activity.
                    Intent expanded = new Intent();
                    expanded.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current, so a later SAVE writes it.
                    currentPlaylist = expandedPlaylist;
                    expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(expanded);
                }
                // Runs after the EXPANDED broadcast, and the status then moves on to SAVING, then
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    // Save result to storage.
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // May be null here; savePlaylist then stores ERROR_SAVING and broadcasts an error.
            Playlist playlist = getCurrentPlaylist();
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        } else if (CANCEL.equals(action)) {
            // Nothing to do here; onStartCommand() handles cancellation.
        }
    }

    /**
     * Handles a CANCEL intent immediately by cancelling the running loader
     * and builder and stopping the service.
     *
     * @param intent A PlaylistManager intent.
     * @param flags Passed to super.
     * @param startId Passed to super.
     * @return Inherited return value from super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, even while the worker is
            // busy with an earlier intent, so CANCEL acts at once instead of waiting in the queue.
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping runs onDestroy, which ends the worker's queue, so intents still queued
                // are not handled.
                stopSelf();
            }
        }
        // super still queues the CANCEL intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tries to load a playlist from the named file.
     *
     * @param fileName Name of the file to load.
     * @param maxAgeMillis Max age requested. <b>0</b> or less: no limit.
     *
     * @return A loaded playlist, or null.
     */
    private Playlist loadFile(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so that CANCEL and onDestroy can cancel the load from the main
        // thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the file's
                // age.
                long timestampMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                // Returns null without changing the status, which stays LOADING. onHandleIntent
                // tells a cancel apart by the loader state.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // Reject files older than the requested maximum age.
                long deltaMillis = timestampMillis - loader.timestamp;
                // With a 24 h limit (86,400,000 ms), a 25 h old file (delta 90,000,000) is STALE.
                // A timestamp in the future (delta < 0) is STALE too. A limit of 0 or less skips
                // the check.
                if (maxAgeMillis > 0 && (deltaMillis < 0 || deltaMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                // FRESH is stored only after build returns.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // Caught before its superclass IOException, so a missing file is stored as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends an ERROR broadcast intent to local user interface monitor receivers.
     * 
     * @param fileName The file concerned, or null.
     * @param id The playlist id concerned, or null.
     */
    private void broadcastError(String fileName, String id) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the instance's current status, so setStatus must be called before this method for
        // the broadcast to carry the right status.
        error.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers get null from getStringExtra.
        if (fileName != null) {
            error.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * Saves a playlist to a file and send local broadcasts about status.
     * Used by SAVE and EXPAND (option to save after expanding).
     *
     * @param playlist Playlist to save.
     * @param fileName Name of target storage file for saving the playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name is rejected before the loader field is replaced.
        if (playlist == null || null == fileName || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Save result to storage.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            // SAVED is stored only when save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            // Broadcast status.
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, fileName);
            localBroadcastManager.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the current status, then stores it to shared preferences.
     *
     * @param status An enum value representing the latest status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcasts from this thread read it; the preferences let other
        // components read it through readStatus.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(MANAGER_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(STATUS_KEY, status.name());
                // commit writes synchronously, unlike apply, so a readStatus call right after sees
                // the new value.
                prefsEdit.commit();
            }
        }
    }


    /** Action that loads a playlist. */
    private static final String ACTION_LOAD =  MANAGER_NAME + ".action.LOAD";
    /** Action that expands the current playlist. */
    private static final String EXPAND =  MANAGER_NAME + ".action.EXPAND";
    /** Action that saves the current playlist. */
    private static final String SAVE =  MANAGER_NAME + ".action.SAVE";
    /** Action that cancels the running work. */
    private static final String CANCEL =  MANAGER_NAME + ".action.CANCEL";

    /** Prefix of the intent extras. */
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472738.PlaylistManager.extra.";
    /** The name of the file to be loaded or saved, included in intent extras.  */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /** Maximum age of the file to be loaded. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** Status name sent with broadcasts. */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /** Playlist id sent with broadcasts. */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /** Resource ids of the string arrays used for expanding. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /** Flag indicating the newly expanded playlist should be saved. */
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** Max age used when a LOAD intent gives none. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * Creates an <code>Intent</code> that will be picked up by
     * PlaylistManager to load the playlist from a file, with no age limit.
     *
     * @param context     Context used to address this service.
     * @param fileName    Source from which to load the new playlist.
     * @return An <code>Intent</code> that can be sent to PlaylistManager.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio104219_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 turns off the age check in loadFile, overriding the 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
}
