/*
 * Handles playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread, one intent
 * at a time, and reports each outcome through local broadcasts. LOAD reads a saved playlist,
 * rejecting it when older than the allowed age, and makes it the static current playlist. EXPAND
 * rebuilds the current playlist from four string-array resources and may then save it, and SAVE
 * writes the current playlist under a filename. Progress is a PlaylistStatus kept in a volatile
 * field and in private SharedPreferences, which readStatus and its helpers poll. CANCEL is acted
 * on in onStartCommand on the main thread, ahead of the queue.
 */
package net.mivorio.dev260045.app472738;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app472738.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app472738.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio171548_PlaylistManager extends IntentService {

    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000); used as the max age when a LOAD
     * intent has no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Name of the private SharedPreferences file that holds the persisted status under the key
     * STATUS.
     */
    private static final String SHARED_PREFS = "net.mivorio.dev260045.app472738.Radio171548.PlaylistManager";

    /**
     * Request actions that onHandleIntent dispatches on, built from getActionPrefix, which is a
     * static method so these static initialisers can call it.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These broadcasts go through LocalBroadcastManager, so they reach only receivers registered
     * in this app's process.
     */
    private static final String ERROR_BROADCAST_ACTION = getActionPrefix() + "broadcast.ERROR";
    public static final String PLAYLIST_LOADED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys shared by the request intents and the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS";

    /**
     * Last status set by setStatus, held in memory for broadcastError and onDestroy. It is
     * volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader and builder of the request in progress. They are volatile so onStartCommand and
     * onDestroy on the main thread see the ones the worker thread created and can cancel them.
     * playlistLoader is also reused for saving.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL intent and not reset by this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio171548_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio171548_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist saved under
     * the given filename.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent targeting this service; starting the service with it queues it for
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio171548_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 loads the saved playlist regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472738.Radio171548.PlaylistManager.";
    }

    /**
     * Tries to load a playlist.
     * Updates the status to PlaylistStatus.FRESH on success.
     *
     * @return The loaded playlist, or null on failure
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist loadedPlaylist = null;

        // The loader is stored in the field before loading so a CANCEL arriving on the main thread
        // can mark it cancelled mid-load.
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            // The time is taken before the load, so the age is measured from the moment loading
            // started.
            long loadTimeMilliSecs = System.currentTimeMillis();
            try {
                playlistLoader.load(this, filename);
                // A cancelled or failed load returns null without changing the status, so it stays
                // LOADING; onHandleIntent then reports it as cancelled or not loaded.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Age is now minus the saved timestamp. Example: a max age of 86,400,000 and a
                    // playlist saved 25 hours earlier gives an age of 90,000,000, so it is STALE.
                    // A timestamp in the future gives a negative age and is also STALE. A max age
                    // of 0 or less skips the check.
                    long ageMilliSecs = loadTimeMilliSecs - playlistLoader.timestamp;
                    if (maxAgeInMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeInMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    loadedPlaylist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist here, before onHandleIntent
                    // stores it as the current playlist and broadcasts it.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    return null;
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Checks the persisted status, so it reflects the service even from another component;
     * EXPANDING counts for both isLoading and isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads status of loading/expanding/saving.
     * Note, it's best not to call this from the UI thread
     *
     * @param contextWrapper
     * @return the current status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that setStatus writes, so any context in the app can
        // check progress without a reference to the service.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }


    /**
     * Updates the in-memory status and persists it. commit writes synchronously on the calling
     * thread, so the value is stored before the request moves on to its next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
        // broadcast, without touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new PlaylistLoader wrapping the playlist does the writing. It replaces playlistLoader,
        // so onDestroy, which skips the loader while the status is SAVING, leaves this save
        // running.
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            // On success the status is SAVED and the filename is broadcast; an IOException instead
            // gives ERROR_SAVING and an error broadcast with the filename.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast saved playlist
            Intent i = new Intent();
            i.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);


        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel playlist loading, but don't cancel playlist saving
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                // Only a pending or running loader is marked; one that has finished keeps its
                // state.
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel expanding playlist
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so
        // requests never overlap. Only CANCEL takes effect outside this queue, via onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so a missing filename
                // ends with ERROR_LOADING and an error broadcast.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the 24-hour default applies; createLoadIntent always sets 0,
                // which disables the age check.
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Attempt loading new playlist
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);
                // Cancellation takes priority over the load result. If the service flag, the
                // loader or a leftover builder is cancelled, the status becomes CANCELLED_LOADING
                // even if a playlist was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result is broadcast with the current status name (STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING after a failed load), so receivers can tell why.
                if (loadedPlaylist == null) {
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, this.status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                }

                // Broadcast loaded playlist
                if (loadedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast is sent, so receivers
                    // calling getCurrentPlaylist see the new one.
                    currentPlaylist = loadedPlaylist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }
            }
            // Expand playlist records, if necessary
            else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must have supplied one first; otherwise it ends with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is kept so error broadcasts after the build can still name the playlist.
                String savedPlaylistId = playlistToExpand.id;
                Playlist expandedPlaylist = null;
                // Resource ids of the four string arrays passed to addTracks; each defaults to 0
                // when its extra is missing.
                final int filesResourcedId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourcedId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourcedId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourcedId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Don't save playlist if there isn't a filename to save it as
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the save flag and a filename that is not empty. A null
                // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveLoadedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before building so a CANCEL or
                        // onDestroy can cancel it while addTracks runs.
                        playlistExpander = new PlaylistBuilder(playlistToExpand.id, playlistToExpand.folder);
                        if (playlistExpander != null) {
                            // Build list of filenames
                            String[] namesArray = resources.getStringArray(filesResourcedId);

                            // Build list of titles
                            String[] titlesArray = resources.getStringArray(titlesResourcedId);

                            // Build list of descriptions
                            String[] descriptionsArray = resources.getStringArray(descriptionsResourcedId);

                            // Build list of track types
                            String[] trackTypesArray = resources.getStringArray(trackTypesResourcedId);

                            // Create PlaylistBuilder object and expand the playlist
                            // Need to set properties of new Playlist to original Playlist values
                            PlaylistBuilder playlistBuilder = playlistExpander;
                            // The builder starts with only the id and folder, so the remaining
                            // metadata is copied to keep it on the expanded playlist.
                            playlistBuilder.description = playlistToExpand.description;
                            playlistBuilder.author = playlistToExpand.author;
                            playlistBuilder.imageUrl = playlistToExpand.imageUrl;
                            playlistBuilder.category = playlistToExpand.category;
                            // build is called on what addTracks returns, giving the expanded
                            // playlist with the copied metadata.
                            expandedPlaylist = playlistBuilder.addTracks(namesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
                // A builder cancelled during the build gives CANCELLED_EXPANDING with the saved
                // id, and any result it produced is not used.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, savedPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, as
                        // in LOAD.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // The save runs in the same worker pass, so the status goes from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (saveLoadedPlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, savedPlaylistId);
                    return;
                }
            }
            // Save playlist, if necessary
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds when this intent is handled; a null
                // playlist ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * The error broadcast carries the current status name. The filename and playlist id are added
     * only when they are not null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the current status along with what failed
        Intent i = new Intent();
        i.setAction(ERROR_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent is delivered, before it is queued, so a CANCEL
        // takes effect while the worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    // The loader only has its state set, while the builder is told through cancel.
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop this service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
