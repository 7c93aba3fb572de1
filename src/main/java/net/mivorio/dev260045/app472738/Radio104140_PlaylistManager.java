/*
 * Runs playlist load, expand, save and cancel requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. Progress is kept in a volatile
 * status field and also written to private SharedPreferences under "STATUS", so other components
 * can read it through the static getStatus and is…Expanding helpers without binding to the
 * service. A successful load stores its result in the static currentPlaylist. An expand request
 * rebuilds that playlist from resource arrays and replaces it, and a save request writes it to a
 * file, so expand and save need a prior load or a setCurrentPlaylist call. Cancel requests are
 * caught in onStartCommand on the main thread, which sets flags that the worker checks between
 * steps.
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
public class Radio104140_PlaylistManager extends IntentService {
    /**
     * Shared prefix for the service's request actions and, through BROADCAST_ACTION_PREFIX, for
     * its broadcast actions.
     */
    private static final String ACTION_PREFIX =
            "net.mivorio.dev260045.app472738.Radio104140.PlaylistManager.";

    /**
     * Name of the private preferences file that setStatus writes and getStatus reads.
     */
    private static final String PREFS_NAME =
            "net.mivorio.dev260045.app472738.Radio104140.PlaylistManager";

    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    protected static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_FILENAME =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast action starts with ACTION_PREFIX + "broadcast.", so receivers can filter on
     * it without clashing with the request actions.
     */
    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_ERROR_LOADING =
            BROADCAST_ACTION_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * These four fields are volatile because onStartCommand and onDestroy change them on the main
     * thread while onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives any single service instance. It is set after a successful
     * load and after an expansion, and both save and expand read it.
     */
    private static Playlist currentPlaylist;

    public Radio104140_PlaylistManager() {
        super("Radio104140_PlaylistManager");
    }

    /**
     * Builds an intent that loads the given playlist file without checking its age.
     */
    static Intent createLoadIntent(Context context, String filename)  {
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would use its 24-hour default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio104140_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component; it returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * The broadcast carries the current status name so receivers can tell which failure happened;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR_LOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only when the load completes and is fresh enough. On cancel or loader
     * failure it returns null and leaves the status as the caller set it; STALE, NOT_FOUND and
     * ERROR_LOADING are set here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader l = loader;
            if (l != null) {
                try {
                    long startLoadMillis = System.currentTimeMillis();
                    loader.load(this, filename);
                    // stop here if loading was cancelled or failed
                    if (loader.isCancelled() || loader.hasFailed()) {
                        return result;
                    }
                    // Age is measured from when this load started. Example: with maxAgeMillis
                    // 86,400,000 and a timestamp 90,000,000 ms before the start, the age is
                    // 90,000,000, so the result is STALE. A negative age, meaning a timestamp
                    // after the start, is also STALE.
                    long loaderAge = startLoadMillis - loader.timestamp;
                    // maxAge 0 or less will not check age
                    if (maxAgeMillis > 0 && (loaderAge < 0 || loaderAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the new playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(result);
                } catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        return result;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a new loader that replaces the loader field; because
     * status is SAVING at that point, onDestroy does not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);
            return;
        }
        status = PlaylistStatus.SAVED;
        setStatus(status);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Uses commit rather than apply, so the status is written before this method returns and a
     * getStatus call made afterwards sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * The three helpers below test only the persisted status, so a value left behind by an
     * interrupted run is still reported.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        if (st == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        if (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        if (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it has to exist before any intent is
        // handled; IntentService calls onCreate before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-flight load is cancelled, but not while a save is running, so a save is allowed to
        // finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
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
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // one day.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel signals wins over the result: a playlist that was loaded
                // is dropped and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on this success path, so a failed or
                            // stale load keeps the previous playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // NOT_LOADED carries the reason, for example STALE or NOT_FOUND, as set by
                        // loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds on currentPlaylist; when there is none, ERROR_EXPANDING is
                // broadcast with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four resource ids default to 0, so callers must supply every one of them
                    // for the getStringArray calls below to find arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is true and the filename is not the empty
                    // string. A missing (null) filename still passes this test and is then
                    // rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!(cancelled)) {
                        if (playlist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // The builder keeps the current id, folder and metadata and adds
                                // tracks from the four parallel arrays.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.settings = playlist.settings;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                } else
                                    playlist = null;
                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // The expander can be cancelled from the main thread while it builds, so it is
                    // checked again here before the result is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion, because
                        // currentPlaylist is replaced only a few lines below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled, including an
                // expanded version.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, before super queues it, so a
        // cancel takes effect even while the worker is busy. The cancelled flag is never reset, so
        // any later load handled by this same instance also reports CANCELLED_LOADING.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
