/*
 * Runs as a background IntentService that loads a playlist from a file, builds an expanded
 * playlist from string-array resources, and saves playlists to a file, reporting each outcome as a
 * local broadcast. onHandleIntent handles queued intents one at a time on the worker thread, while
 * cancel intents are caught earlier in onStartCommand on the main thread, which flags the shared
 * loader and expander fields that the worker checks. Every status change goes to a volatile field
 * and is committed to SharedPreferences, so the static readStatus and isLoading helpers work
 * without a service instance. The static current playlist is replaced by load and expand, and read
 * by save and expand, so expand needs a playlist loaded or set first.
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

public class Radio104201_PlaylistManager extends IntentService {
    // Action names
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    // Intent extras
    static final String FILENAME =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read with a default of 86400000 ms (one day) when absent; createLoadIntent stores 0, which
     * turns the age check in loadPlaylist off.
     */
    private static final String MAX_AGE_MILLISECS =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured by the expand action, and only together with a non-empty FILENAME extra.
     */
    private static final String SAVE_AFTER_EXPANDING =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name in error and not-loaded broadcasts so receivers can tell the
     * failure kinds apart.
     */
    static final String STATUS =
            "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS";

    // Broadcast action names
    static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading yields no playlist without a cancel, for example a stale or missing file;
     * the STATUS extra says which.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for an empty filename, for a cancelled load or expand, and for failed expand or save.
     */
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Holds only the last status, so other components can query it through readStatus.
     */
    private static final String PREFS_NAME =
            "net.mivorio.dev260045.app472738.Radio104201.PlaylistManager";  // Shared Preferences file name
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the current playlist outlives a single service instance and is reachable through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Shared by load and save, and kept in a field so the main thread can reach it and mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The max age of 0 makes loadPlaylist accept a file of any timestamp, even a future one.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent intent =
                new Intent(ACTION_LOAD, null, context,
                           Radio104201_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472738.Radio104201.PlaylistManager.";
    }

    // Reads the playlist from the given file. With a positive maxAgeMillis,
    // a file older than that (or dated in the future) counts as stale.
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist result = null;

        // Stored in the field before loading starts, so a cancel arriving mid-load can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return result;
        try {
            // The time is taken before the load, so age counts from the start of the request.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // Returns null without touching status, so the caller's LOADING status stays in place
            // for the not-loaded broadcast.
            if (loader.isCancelled() || loader.hasFailed()) {
                return result;
            }
            final long timestamp = loader.timestamp;
            final long age = now - timestamp;
            // Example: maxAgeMillis 86400000 with age 90000000 is stale; a timestamp ahead of now
            // gives a negative age and is also stale.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            result = loader.getPlaylist(this);
            final Playlist playlist = result;
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it turns the name written by
     * setStatus back into the enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String statusName = // Status name
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Sends the instance's current status, so callers set the failure status before calling this.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null)
            intent.putExtra(FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other code provide the playlist that later expand or save intents work on, without
     * loading a file.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast,
        // with no write attempted.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist for writing; because status is SAVING, onDestroy leaves it
        // alone, so a save isn't cut off.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Notify listeners that the playlist was saved
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(FILENAME, filename);
            broadcastManager.sendBroadcast(intent);

        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit is synchronous, so once this returns the stored status is visible to readStatus from
     * other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Expansion counts as loading here too.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Radio104201_PlaylistManager() {
        super("Radio104201_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any in-progress loading or expansion.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, in the order the intents were
     * queued.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Status is set to LOADING before the filename is checked, so isLoading reports true
            // at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            final long maxAge =
                    intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist =
                    loadPlaylist(filename, maxAge);
            // A cancel from onStartCommand may arrive at any point during loading, so all three
            // cancel flags are checked before reporting success.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    // Broadcast BROADCAST_PLAYLIST_LOADED
                    final Intent theIntent = new Intent();
                    theIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    theIntent.putExtra(FILENAME, filename);
                    theIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(theIntent);
                }
            } else {
                // Broadcast BROADCAST_PLAYLIST_NOT_LOADED
                final Intent theIntent = new Intent();
                theIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
                // loader failed or was cancelled without an exception.
                theIntent.putExtra(STATUS, status.name());
                theIntent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(theIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a concurrent setCurrentPlaylist can't change the source
            // partway through.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                final String sourcePlaylistId = sourcePlaylist.id;
                // All four IDs must name string-array resources; the default 0 is not a valid
                // resource ID.
                final int nameArrayResId =
                        intent.getIntExtra(FILES_RES_ID, 0);
                final int titleArrayResId =
                        intent.getIntExtra(TITLES_RES_ID, 0);
                final int descArrayResId =
                        intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypeArrayResId =
                        intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(FILENAME);
                // A missing filename still passes this test when the flag is set, and savePlaylist
                // then reports ERROR_SAVING.
                final boolean save =
                        !"".equals(saveFilename) &&
                                intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the source playlist's id and folder, and the metadata
                        // fields below are copied across before tracks are added.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
                        if (expander != null) {
                            final String[] filenames =
                                    res.getStringArray(nameArrayResId);
                            final String[] titles =
                                    res.getStringArray(titleArrayResId);
                            final String[] descriptions =
                                    res.getStringArray(descArrayResId);
                            final String[] trackTypeStrings =
                                    res.getStringArray(trackTypeArrayResId);
                            expander.description = sourcePlaylist.description;
                            expander.copyright = sourcePlaylist.copyright;
                            expander.author = sourcePlaylist.author;
                            expander.websiteUrl = sourcePlaylist.websiteUrl;
                            // The four arrays are passed as parallel lists of filenames, titles,
                            // descriptions and track types.
                            playlist =
                                    expander.addTracks(filenames, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }
                // The main thread may cancel the builder while it runs, and a cancelled result is
                // dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the source playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if (playlist != null) {
                        // Broadcast BROADCAST_PLAYLIST_EXPANDED
                        final Intent theIntent = new Intent();
                        theIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the current one before the broadcast and
                        // before the optional save.
                        currentPlaylist = playlist;
                        theIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(theIntent);
                    }

                    if (save) {
                        savePlaylist(playlist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current when this intent is handled.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy; the intent is still queued and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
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
