/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records its progress in the volatile status
 * field and mirrors it into the private SharedPreferences key "STATUS", so the static readStatus
 * and is* helpers can report progress to other components. Results go out as local broadcasts:
 * loaded, not-loaded, expanded, saved or error. A successful load or expand replaces the static
 * currentPlaylist. Expand and save both work from currentPlaylist, so a load or setCurrentPlaylist
 * must come first, while cancel requests arrive through onStartCommand and set flags that the
 * worker checks.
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
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread.
 */
public class Radio104144_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and every thread; null until a load, an expand or
     * setCurrentPlaylist sets it, and read by the EXPAND and SAVE branches.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; its
     * name is also copied into error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for both loading and saving; onDestroy uses status to tell which of the two
     * it is doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

	public Radio104144_PlaylistManager() {
        super("Radio104144_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist; an intent without that extra gets the 24-hour default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent i = new Intent("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.action.LOAD",
                null,
                context,
                Radio104144_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filePath);
        i.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null on every failure path. NOT_FOUND, ERROR_LOADING or STALE is recorded where the
     * cause is known, but a cancelled or failed loader returns without changing status, which then
     * stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before the load, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // Check whether the file is too old.
                long ageMilliseconds = now - loader.timestamp;
                // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds
                // the maximum and the result is STALE. A negative age means the file's timestamp
                // is in the future.
                if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                    // File is too old (or local time is quite wrong).
                    updateStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(newStatus);
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException
     * if the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from components that
     * have no reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Radio104144_PlaylistManager.readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Radio104144_PlaylistManager.readStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Radio104144_PlaylistManager.readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onHandleIntent and broadcastError send every result through it, and
        // onCreate always runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so destroying the service does not mark an
        // in-progress save as cancelled; pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.action.CANCEL".equals(action)) {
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
        // CANCEL intents are still passed on and queued, where onHandleIntent's CANCEL branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the file name is checked, so a missing name overwrites
                // it with ERROR_LOADING straight away.
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME");
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                final long maxAgeMilliseconds = intent.getLongExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    // The file name is null or empty here; broadcastError adds the FILENAME extra
                    // only when the name is not null.
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is still reported as CANCELLED_LOADING and discarded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Loaded successfully.
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", fileName);
                            playlistLoadedIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND, ERROR_LOADING or, for a loader that
                        // failed without an exception, still LOADING.
                        playlistNotLoadedIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.action.EXPAND".equals(action)) {
		        updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The expansion starts from a snapshot of currentPlaylist; if it is null, an error
                // broadcast carrying only the status is sent.
                Playlist defaultPlaylist = currentPlaylist;
                if (defaultPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = defaultPlaylist.id;
                // All four resource ids default to 0, so the caller must supply each one for
                // getStringArray to find its array.
                int filesResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME");
                // A null file name passes this check; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (defaultPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the default playlist's id and folder, and the
                            // header fields below are copied from it, so only the track list
                            // changes.
                            expander = new Playlist.PlaylistBuilder(defaultPlaylist.id, defaultPlaylist.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = defaultPlaylist.description;
                                expander.artwork = defaultPlaylist.artwork;
                                expander.author = defaultPlaylist.author;
                                expander.copyright = defaultPlaylist.copyright;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancelled expander wins over any built result, so the new playlist is dropped
                // and currentPlaylist is left as it was.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // Expanded successfully
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the pre-expansion playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(defaultPlaylist);
                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save runs on this same worker thread after the expanded broadcast,
                        // moving status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load, expand or setCurrentPlaylist left in
                // currentPlaylist; a null playlist ends in ERROR_SAVING.
                Playlist saveThisPlaylist = Radio104144_PlaylistManager.currentPlaylist;
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME");
                savePlaylist(saveThisPlaylist, fileName);
            } else if ("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.action.CANCEL".equals(action)) {
                // Currently not used. "net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.action.CANCEL" is implemented in onStartCommand().
            }
        }
    }

    /**
     * Every error broadcast carries the current status name; the file name and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent playlistLoadErrorIntent = new Intent();
        playlistLoadErrorIntent.setAction("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.ERROR");
        playlistLoadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadErrorIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) playlistLoadErrorIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) playlistLoadErrorIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(playlistLoadErrorIntent);
    }

    /**
     * A null playlist or a null or empty file name skips the save and goes straight to
     * ERROR_SAVING. An IOException from the loader falls through to the same error path.
     */
    private void savePlaylist(Playlist saveThisPlaylist, String fileName) {
        if (saveThisPlaylist != null && fileName != null && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the load loader; the SAVING status set just above keeps onDestroy from
            // cancelling it.
            loader = new Playlist.PlaylistLoader(saveThisPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);

    }

    /**
     * commit writes synchronously, so once this returns, readStatus called from any component sees
     * the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app472738.Radio104144.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }
}
