/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts, and a status name is written to private
 * SharedPreferences so that other components can poll it through readStatus and the is... helpers.
 * onHandleIntent dispatches on the intent action. Load reads a file with Playlist.PlaylistLoader
 * and applies an age check. Expand rebuilds the static currentPlaylist with tracks from
 * string-array resources through Playlist.PlaylistBuilder, and can save the result afterwards.
 * Save writes currentPlaylist to a file. Cancel is handled in onStartCommand on the main thread,
 * which flags the service and cancels any live loader or expander so the worker thread sees it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio104193_PlaylistManager extends IntentService {
    // Action names...
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472738.Radio104193.PlaylistManager.";
    /**
     * onHandleIntent and onStartCommand match these action strings exactly, and all of them share
     * ACTION_PREFIX. Of these actions, only ACTION_LOAD has a factory method in this class.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Parameter names
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This flag is honoured only when the filename extra is not the empty string; see the
     * saveAfterExpanding computation in onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less disables the staleness check in loadPlaylist. When the extra is
     * absent, onHandleIntent falls back to 86400000 ms, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Broadcast Action names...
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    // Preferences names
    public static final String PREF_FILE_AND_MODE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    public static final String PREF_STATUS = "STATUS";
    // Broadcast extra data
    public static final String DATA_STATUS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS";
    public static final String DATA_PLAYLIST_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * DATA_FILENAME reuses the request extra key, so receivers read the filename with the same key
     * the request used.
     */
    public static final String DATA_FILENAME = EXTRA_FILENAME;
    /**
     * This field is static, so the playlist outlives each short-lived service instance. It is set
     * after a successful load or expand, and the expand and save actions read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * The in-memory copy of the status is what the broadcasts report. setStatus keeps it in step
     * with the persisted preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio104193_PlaylistManager() {
        super("Radio104193_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check, so a load started through this intent accepts the
     * file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio104193_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, stale, cancelled
     * or failed. On cancel or failure it returns early without touching the status, so the
     * caller's LOADING status stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loader = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed())
                    return loader;
                long ageMillisecs = now - this.loader.timestamp;
                // The file is stale when its age exceeds the limit, or when its age is negative
                // because the timestamp lies in the future. For example, with the 86400000 default
                // and a file saved 90000000 ms ago, 90000000 > 86400000, so STALE is set and null
                // is returned.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                loader = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(loader);
            } catch (FileNotFoundException ex) {
                // A missing file gets its own status, so the PLAYLIST_NOT_LOADED broadcast can
                // tell it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loader;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. A stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREF_FILE_AND_MODE, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The broadcast takes its status from the field, so callers call setStatus before this method.
     * Null filename or playlist id extras are left out of the intent rather than sent as null.
     */
    private void broadcastError(String szFilename, String szPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(DATA_STATUS, status.name());
        if (szFilename != null)
            intent.putExtra(DATA_FILENAME, szFilename);
        if (szPlaylistId != null)
            intent.putExtra(DATA_PLAYLIST_ID, szPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
     * broadcast. Otherwise this.loader is replaced with a loader wrapping the playlist. While the
     * status is SAVING, onDestroy does not cancel that loader.
     */
    private void savePlaylist(Playlist playlist, String szFilename) {
        if (playlist == null || szFilename == null || "".equals(szFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(szFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try {
                this.loader.save(this, szFilename);
                setStatus(PlaylistStatus.SAVED);
                // Send a Broadcast with extra data
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(DATA_FILENAME, szFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(szFilename, null);
            }
        }
    }

    /**
     * The field is assigned before the preference write, so a broadcast sent right after this call
     * reports the new status. commit() writes synchronously, so readStatus in other components
     * sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREF_FILE_AND_MODE, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString(PREF_STATUS, status.name());
                spEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field. They therefore reflect the last
     * status any instance wrote, even after that service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is set before
        // onHandleIntent uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress load is marked cancelled on shutdown, except while saving, so that a file
        // write is left to finish. A pending or running expander is cancelled as well.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action, szFilename, szPlaylistId;
        long maxAgeMillisecs;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        Intent broadcastIntent;
        boolean saveAfterExpanding;
        String[] saFiles, saTitles, saDescriptions, saTrackTypes;
        Playlist loadedPlaylist, expandedPlaylist;
        loadedPlaylist = null;
        expandedPlaylist = null;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                szFilename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (szFilename == null || "".equals(szFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(szFilename, null);
                } else {
                    loadedPlaylist = loadPlaylist(szFilename, maxAgeMillisecs);
                    // Cancellation is checked before the result. A playlist that finished loading
                    // is still discarded and reported as CANCELLED_LOADING if a cancel arrived.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(szFilename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Send a Broadcast with extra data
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load. A failed or stale
                            // load keeps the previous playlist.
                            currentPlaylist = loadedPlaylist;
                            // Set extra data
                            broadcastIntent.putExtra(DATA_FILENAME, szFilename);
                            broadcastIntent.putExtra(DATA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Send a Broadcast with extra data
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set extra data
                        broadcastIntent.putExtra(DATA_STATUS, status.name());
                        broadcastIntent.putExtra(DATA_FILENAME, szFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already in currentPlaylist, from an earlier load or
                // from setCurrentPlaylist.
                loadedPlaylist = Radio104193_PlaylistManager.currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                szPlaylistId = loadedPlaylist.id;
                // The four resource ids default to 0. The caller must supply all of them, because
                // each one is passed to getStringArray.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                szFilename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename does not clear the flag.
                // savePlaylist later rejects the null filename with ERROR_SAVING.
                saveAfterExpanding = !"".equals(szFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources rs = getResources();
                    if (rs != null) {
                        // The builder keeps the loaded playlist's id and folder and copies its
                        // descriptive fields. addTracks then takes the four resource arrays, which
                        // run parallel to each other.
                        expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.folder);
                        if (expander != null) {
                            saFiles = rs.getStringArray(filesResId);
                            saTitles = rs.getStringArray(titlesResId);
                            saDescriptions = rs.getStringArray(descriptionsResId);
                            saTrackTypes = rs.getStringArray(trackTypesResId);
                            expander.description = loadedPlaylist.description;
                            expander.author = loadedPlaylist.author;
                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expander.copyright = loadedPlaylist.copyright;
                            expandedPlaylist = expander.addTracks(saFiles, saTitles, saDescriptions, saTrackTypes).build();
                        }
                    }
                } else {
                    expandedPlaylist = null;
                }
                // A cancel delivered through onStartCommand while build() was running is detected
                // here, after the build returns.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, szPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    if (expandedPlaylist != null) {
                        // Send a Broadcast with extra data
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist, so a later save action
                        // writes the expanded version.
                        currentPlaylist = expandedPlaylist;
                        // Set extra data
                        broadcastIntent.putExtra(DATA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, szFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, szPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted before the input is checked, so isSavingOrExpanding reports
                // true at once. savePlaylist then sets the final status.
                setStatus(PlaylistStatus.SAVING);
                szFilename = intent.getStringExtra(EXTRA_FILENAME);
                loadedPlaylist = Radio104193_PlaylistManager.currentPlaylist;
                savePlaylist(loadedPlaylist, szFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread as soon as the cancel arrives, instead of waiting
     * behind queued work. The cancelled flag stays set for the rest of this instance's life, so
     * load or expand requests handled after it by the same instance report cancelled. The cancel
     * intent is still passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();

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

}
