/*
 * Runs playlist loading, expansion and saving one intent at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. The last status is persisted in
 * SharedPreferences so other components can query it with readStatus and the is... helpers. A load
 * reads a file through Playlist.PlaylistLoader, rejects it if too old, and stores the result in
 * the static loadedPlaylist. An expand builds a new playlist from that stored playlist plus four
 * resource string arrays, replaces it, and can then save it. Expanding therefore needs a prior
 * load or setLoadedPlaylist, and cancel intents are intercepted on the main thread to stop
 * whatever job is in flight.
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

import static net.mivorio.dev260045.app472738.PlaylistStatus.*;

public class Radio104148_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast name; getActionPrefix exposes it outside the class.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472738.Radio104148.PlaylistManager.";

    /**
     * Preferences file that holds the status name under STATUS_PREF_KEY; setStatus writes it and
     * readStatus reads it.
     */
    private final static String PREFERENCES_NAME = "net.mivorio.dev260045.app472738.Radio104148.PlaylistManager";
    private final static String STATUS_PREF_KEY = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix and are not built from ACTION_PREFIX.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000L;

    /**
     * Static, so it is shared by every instance and kept after the service is destroyed;
     * successful loads, expands and setLoadedPlaylist replace it.
     */
    private static Playlist loadedPlaylist;

    /**
     * These are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private LocalBroadcastManager localBroadcastManager;

    public Radio104148_PlaylistManager() {
        super("Radio104148_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel must be handled here: IntentService runs queued intents one by one, so a cancel
        // handled in onHandleIntent would only run after the job it should stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (!ACTION_CANCEL.equals(action)) {
                // other actions are ignored, only get handled by onHandleIntent
                return super.onStartCommand(intent, flags, startId);
            }
            // The worker checks this flag after the load or build returns and then reports a
            // cancelled status instead of a result.
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // super.onStartCommand below still queues the cancel intent, and onHandleIntent
            // ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is left running so a save in progress is not cut off; the
        // expander is cancelled in every state.
        if (status != SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means one day; createLoadIntent passes 0, which turns the age check
            // off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
            if (fileName == null || "".equals(fileName)) {
                setStatus(ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = loadPlaylist(fileName, maxAge);
            // Checked before the null test because a cancelled load also returns null and must be
            // reported as CANCELLED_LOADING, not as not loaded.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers can fetch it with
                    // getLoadedPlaylist.
                    loadedPlaylist = playlist;
                    intent1.putExtra(EXTRA_FILENAME, fileName);
                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(intent1);
                }
            } else {
                Intent intent1 = new Intent();
                intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING; a loader that fails without throwing leaves LOADING.
                intent1.putExtra(EXTRA_STATUS, status.name());
                intent1.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(intent1);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);

            Playlist expanded = null;
            // Working on a local reference means a setLoadedPlaylist call during the build cannot
            // swap the source playlist.
            Playlist playlist = loadedPlaylist; // local copy of the shared playlist
            if (playlist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist != null ? playlist.id : null;
            // Absent extras default to 0; getStringArray throws Resources.NotFoundException for an
            // id that is not a string array, and it is not caught here.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descrpitionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name disables saving; a null name passes this test but is then
            // rejected by savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlist == null ? null : playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // Kept in the field so a cancel or onDestroy can reach the builder while
                    // addTracks and build run.
                    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descrpitionsResId);
                        String[] types = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistBuilder builder = playlistExpander;
                        // The new playlist keeps the source's id, folder, image URLs, schedule and
                        // name override; only the tracks come from the resource arrays.
                        builder.channelImageUrl = playlist.channelImageUrl;
                        builder.logoUrl = playlist.logoUrl;
                        builder.schedule = playlist.schedule;
                        builder.nameOverride = playlist.nameOverride;
                        expanded = builder
                            .addTracks(files, titles, descriptions, types)
                            .build();
                    }
                }
            }
            // The builder can be cancelled from the main thread during build, so cancellation is
            // checked before the result is used.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expanded != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the shared playlist before broadcasting, so receivers see the
                    // expanded version.
                    loadedPlaylist = expanded;
                    intent1.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    localBroadcastManager.sendBroadcast(intent1);
                }
                // The save runs on the same worker thread, so status moves from EXPANDED to SAVING
                // and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, fileName);
                }
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (Radio104148_PlaylistManager.ACTION_SAVE.equals(action)) {
            setStatus(SAVING);
            // Saves whatever playlist is stored when this intent runs, so it must come after a
            // load or expand.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (Radio104148_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns the loaded playlist, or null after a cancel, a failure, a stale file or an
     * exception; the status written here tells these cases apart.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading so the age counts from when the request started, not from
                // when the read finished.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                }
                // Example: timestamp 1,000 ms before now with maxAge 86,400,000 gives age 1,000,
                // which is fresh. A timestamp in the future gives a negative age and counts as
                // STALE. A maxAge of 0 or less skips the check.
                final long age = now - playlistLoader.timestamp;
                if (maxAge > 0) {
                    if (age < 0 || age > maxAge) {
                        setStatus(STALE);
                        return null;
                    }
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader and broadcasts SAVED, or sets ERROR_SAVING and
     * broadcasts an error when the input is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        try {
            setStatus(SAVING);
            // Kept in the field with status SAVING, so onDestroy leaves this loader running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            playlistLoader.save(this, fileName);
            setStatus(SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            localBroadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sends the current status name, so callers set the status first; the file name and id extras
     * are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field and the stored copy together; commit writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code supply the playlist that a later expand or save intent will use.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio104148_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Max age 0 disables the staleness check, so any readable file loads.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio104148_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status helpers read the persisted status, so they reflect the last setStatus even if the
     * service is no longer running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
