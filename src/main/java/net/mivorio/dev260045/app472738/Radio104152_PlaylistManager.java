/*
 * Runs load, expand, save and cancel requests for playlists as an IntentService, so queued intents
 * are handled one after another on a single worker thread. Each step records a status both in a
 * field and in a private SharedPreferences file, which lets static helpers such as isExpanding
 * answer from any ContextWrapper. Results go out as local broadcasts carrying filename, status or
 * playlist id extras. The static currentPlaylist passes results between steps: a successful load
 * sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes it to disk.
 * CANCEL is acted on in onStartCommand, before the queued work sees it.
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
 * Loads, expands and saves playlists on the service's worker thread.
 */
public class Radio104152_PlaylistManager extends IntentService {

    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, which is why they are volatile; loader is replaced on every load and save,
     * expander on every expand.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once CANCEL sets this it stays true for this instance, so any LOAD or EXPAND handled
     * afterwards reports a cancelled status.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    /**
     * Set in onCreate; every broadcast here goes through it, so they are delivered only inside
     * this app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The most recent playlist ready for playback.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates a PlaylistManager.
     */
    public Radio104152_PlaylistManager() {
        super("Radio104152_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the persisted status keeps whatever was last
        // written until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent that starts a new thread and loads the given playlist from a file.
     *
     * @param context  context used to create the intent.
     * @param filename name of the file from which to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The 0L max age turns off the staleness check in loadPlaylist, which applies only when
        // maxAgeMillis is greater than zero; without this extra onHandleIntent would fall back to
        // 86400000 ms.
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.action.LOAD", null, context, Radio104152_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The prefix matches the action and broadcast strings used here but not the extra keys, which
     * lack the "Radio104152." segment.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.";
    }

    /**
     * Deserializes a playlist previously saved to disk.
     * @param filename Name of the file holding the playlist.
     * @param maxAgeMillis Number of milliseconds beyond which the playlist will be considered to be stale.
     * @return the loaded playlist, or null if it could not be loaded or the number of milliseconds since the file
     * was written exceeds maxAgeMillis.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is stored in the field before load runs so that onStartCommand and onDestroy
        // can mark it cancelled while it works.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load starts, so a slow read does not add to the
                // measured age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without setting a new status, leaving
                // the LOADING status from onHandleIntent in place.
                if(!loader.isCancelled() && ! loader.hasFailed()) {
                    long ageInMilliseconds = nowMillis - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file written 90000000 ms ago, the
                    // age exceeds the limit, so the status is STALE and null is returned. A
                    // timestamp in the future gives a negative age and is also STALE. With
                    // maxAgeMillis 0, every successfully read file is accepted.
                    if(maxAgeMillis > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // publishes it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ignore) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, so it works from an activity or any other
     * component without a service instance; with no stored status the answer is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * The STATUS extra is taken from the status field, so callers set the error status before
     * calling this; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String newPlaylistId) {
        // Notify that an error occurred.
        Intent localIntent = new Intent();
        localIntent.setAction("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
        }

        if (newPlaylistId != null) {
            localIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", newPlaylistId);
        }

        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sets the current active playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the static playlist that the next EXPAND or SAVE works from.
        Radio104152_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast. Only a completed save reaches SAVED and PLAYLIST_SAVED,
     * and its early return skips the error path below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the field here means onDestroy can see this saving loader, but it leaves
            // it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(localIntent);
                return;
            } catch (IOException x) {
                x.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns true if a new playlist is being expanded, otherwise false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, so they reflect the last step recorded by any
        // instance rather than the live state of this object.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is being loaded or expanded, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is being saved or expanded, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the status of the playlist.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is stored under the STATUS key by enum name, and getStatus turns it back with
        // valueOf. Because commit writes synchronously, a getStatus call right after this sees the
        // new value.
        SharedPreferences sp = getSharedPreferences("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the most recently created playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed; a pending or running
        // load or expand is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; a null intent or an unknown action does
     * nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load the playlist from its serialized form on disk.
            if ("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME");
                // The 86400000 ms default applies only when the extra is missing; intents from
                // createLoadIntent carry 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Don't broadcast "loaded" unless the playlist isn't null.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancellation is tested before the null check, so a load stopped by CANCEL
                    // reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED; a cancelled
                    // expander from an earlier EXPAND also counts here.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // Something is wrong.
                    Intent localIntent = new Intent();
                    // The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed without an exception.
                    localIntent.setAction("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS", status.name());
                    localIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(localIntent);
                }
                else {
                    if(playlist != null) {
                        // Notify that loading is complete.
                        Intent localIntent = new Intent();
                        localIntent.setAction("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so receivers that
                        // call getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
                        localIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            }

            // Expand the currently loaded playlist using the given resources.
            else if ("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static is read once into a local, so later changes to currentPlaylist do not
                // affect this expansion.
                Playlist startingPlaylist = currentPlaylist;
                if (startingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String startingPlaylistId = startingPlaylist.id;

                // Callers must supply all four string-array ids; the arrays are passed together to
                // addTracks.
                final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off. A null filename still allows saving, which
                // then fails in savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, startingPlaylist.id);
                    return;
                }
                // Build an expanded copy of the current playlist from the resource arrays.
                else if (startingPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Create a playlist builder with the ID and title of the starting playlist then build a new one from the resource ids.
                        expander = new Playlist.PlaylistBuilder(startingPlaylist.id, startingPlaylist.folder);
                        // The builder keeps the starting playlist's id and folder and copies its
                        // author, description, image URL and category. The expanded playlist
                        // therefore differs only in tracks, which are built from the resource
                        // arrays.
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titleNames = resources.getStringArray(titlesResId);
                            String[] descriptionNames = resources.getStringArray(descriptionsResId);
                            String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                            expander.author = startingPlaylist.author;
                            expander.description = startingPlaylist.description;
                            expander.imageUrl = startingPlaylist.imageUrl;
                            expander.category = startingPlaylist.category;
                            playlist = expander.addTracks(files, titleNames, descriptionNames, trackTypeNames).build();
                        }
                    }
                }

                // A cancelled build reports CANCELLED_EXPANDING even if build returned a playlist;
                // the builder was kept in the field so that CANCEL could reach it.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, startingPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the starting playlist, not the expanded one;
                    // currentPlaylist is switched to the expanded copy just before the broadcast.
                    AudioService.onPlaylistExpanded(startingPlaylist);

                    // Notify that expanding is complete.
                    Intent localIntent = new Intent();
                    localIntent.setAction("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    localIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(localIntent);

                    if (saveAfterExpanding) {
                        // Saving happens after the EXPANDED broadcast and sends its own
                        // PLAYLIST_SAVED or error broadcast, which moves the status from EXPANDED
                        // to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, startingPlaylistId);
                }
            }
            else if ("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME"));
            }
            else if ("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before super queues it for onHandleIntent,
     * so CANCEL takes effect at once instead of waiting behind the work it is meant to stop. The
     * CANCEL intent itself is still queued and does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if("net.mivorio.dev260045.app472738.Radio104152.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels again any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
