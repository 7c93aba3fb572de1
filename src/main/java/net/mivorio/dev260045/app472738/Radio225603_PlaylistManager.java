/*
 * Background worker that loads, expands and saves one playlist, runs each queued request on the
 * IntentService worker thread, and reports every outcome through local broadcasts. LOAD reads a
 * file and rejects it as stale when it is older than a maximum age; a good result lands in the
 * static currentPlaylist. EXPAND rebuilds that playlist from four string-array resources and can
 * save it straight away, while SAVE writes currentPlaylist to a file. Each step stores a
 * PlaylistStatus in private shared preferences, so other components can poll progress through the
 * static getStatus helpers. CANCEL is caught in onStartCommand on the main thread, where it flags
 * the worker, cancels the active loader or builder and stops the service.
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

public class Radio225603_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472738.Radio225603.PlaylistManager";
    /**
     * Lacks the ".Radio225603" segment, so extra keys do not start with getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472738.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Outcomes sent through LocalBroadcastManager, so only receivers in this process see them;
     * every one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    public static final String BROADCAST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_METADATA_FILE_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLE_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTION_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPE_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * The status preferences file shares its name with the action prefix, and getStatus opens it
     * by the same constant.
     */
    private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; only a successful load or expand replaces it
     * here.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value last written to preferences; broadcastError and the NOT_LOADED broadcast
     * read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, cancel the loader or
     * builder that the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL request; once true it makes later loads and expands in this instance
     * end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and passes the
     * age test; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING already
     * recorded, or with the status left as set before the call when the loader was cancelled or
     * failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return playlist;

        try {
            // Taken before loading, so the time the load itself takes does not count toward the
            // age.
            long currentTime = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled() ||
                    loader.hasFailed())
                return null;

            // The loader's timestamp is in epoch milliseconds, like currentTimeMillis; for a file
            // stamped 10000 ms before now with maxAgeMillis 5000, age is 10000, which exceeds the
            // limit, so the result is STALE.
            long age = currentTime - loader.timestamp;

            // A maxAgeMillis of zero or less turns the check off; a negative age, meaning a
            // timestamp in the future, also counts as stale.
            if ((maxAgeMillis > 0) &&
                    ((age < 0) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                playlist = null;

            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }

        return playlist;
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, adding the filename and playlist id only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds a LOAD request for this service; the zero maximum age disables the staleness check,
     * where a missing extra would default to one day.
     */
    static Intent createLoadIntent(Context context, String sourceFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio225603_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, sourceFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Writes through to preferences with a synchronous commit, so a getStatus call made right
     * after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the last recorded status from another context; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(Radio225603_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(Radio225603_PlaylistManager.PREFS_STATUS_KEY)))
            result = PlaylistStatus.valueOf(prefs.getString(Radio225603_PlaylistManager.PREFS_STATUS_KEY,
                                                                PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success records SAVED, broadcasts BROADCAST_SAVED and returns; a null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Runs on the single worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, used when the request names no
                // maximum age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist result = null;

                // An empty or absent filename fails at once, without touching the loader.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                result = loadPlaylist(filename, maxAgeMillis);
                // Any cancellation — the service flag, the loader's own state or a builder's state
                // left from an earlier expand — turns the result into CANCELLED_LOADING with an
                // error broadcast instead of a load outcome.
                if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                    Intent broadcastIntent = new Intent();

                    if (result != null) {
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful, uncancelled load replaces the shared playlist.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);

                    } else {
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId;
                int titlesResId;
                int descriptionResId;
                int trackTypeResId;
                // Expansion works on whatever playlist the last load or expand stored; with none
                // there is nothing to expand.
                Playlist original = currentPlaylist;
                Playlist expanded = null;
                boolean saveAfterExpanding = false;

                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = original.id;

                // Each extra is the id of a string-array resource; the four arrays feed addTracks
                // together.
                filesResId = intent.getIntExtra(EXTRA_METADATA_FILE_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLE_RES_ID, 0);
                descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTION_RES_ID, 0);
                trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPE_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename suppresses the save; a null filename passes this test, and
                // savePlaylist then ends with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The new builder keeps the original id and folder, and the lines below
                        // copy the other metadata across, so only the track list differs.
                        expander = new Playlist.PlaylistBuilder(original.id, original.folder);

                        if (expander != null) {
                            String[] metadataFiles = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypeResId);
                            expander.description = original.description;
                            expander.artworkUrl = original.artworkUrl;
                            expander.author = original.author;
                            expander.copyright = original.copyright;

                            expanded = expander
                                    .addTracks(metadataFiles, titles, descriptions, trackTypesArray)
                                    .build();
                        }
                    }
                }

                // Checked before the result, so a cancel that arrives while building wins even
                // when build still returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(original);

                    Intent broadcastIntent = new Intent();

                    if (expanded != null) {
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast goes
                        // out, so receivers reading getCurrentPlaylist see it.
                        currentPlaylist = expanded;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving happens after the EXPANDED broadcast, and its own SAVED or error
                    // broadcast follows.
                    if (saveAfterExpanding)
                        savePlaylist(expanded, filename);

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; savePlaylist sets SAVING again and
                // reports the outcome.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this string, trailing dot included.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before any intent is handled, because every outcome is
        // sent through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier request is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader is cancelled by setting its state directly; the load path then
                    // sees isCancelled().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The intent is still passed on and queued, and the CANCEL branch of onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone; otherwise a loader that is running or pending is
        // cancelled when the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isRunning() || loader.isPending())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();

        super.onDestroy();
    }

    /**
     * The name given to IntentService becomes the name of its worker thread.
     */
    public Radio225603_PlaylistManager() {
        super("Radio225603_PlaylistManager");
    }
}
