/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast with filename,
 * playlist id or status extras. Every state change goes through setStatus, which also writes the
 * status name to private shared preferences, so the static getStatus, isLoading, isExpanding and
 * isSaving queries can read it from any context. A successful load or expand stores its result in
 * a static field that outlives the service instance, and the EXPAND and SAVE actions read that
 * field, so they need an earlier LOAD or setLoadedPlaylist call. A CANCEL intent is handled in
 * onStartCommand on the main thread and sets volatile fields that the worker checks after loading
 * or while expanding.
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

public class Radio104136_PlaylistManager extends IntentService {
    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name must match a
     * PlaylistStatus constant, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so an expansion in progress
     * answers true to both queries.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Static so the playlist survives between intents and service instances; EXPAND and SAVE read
     * it and successful LOAD and EXPAND replace it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Kept in step with the stored preference by setStatus; broadcastError and the not-loaded
     * broadcast send its name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by loadPlaylist and savePlaylist, each of which replaces it; written on the worker
     * thread and read on the main thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent; LOAD checks it after the file is read and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;
    @Override
    public void onCreate () {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    public Radio104136_PlaylistManager() {
        super("Radio104136_PlaylistManager");
    }
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadPlaylist = new Intent("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.action.LOAD", null, context, Radio104136_PlaylistManager.class);
        loadPlaylist.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 accepts the stored playlist whatever its age
        loadPlaylist.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadPlaylist;
    }
    /**
     * Action and broadcast names all begin with this prefix, so receivers can match them by it.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.";
    }
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;
        final String action = intent.getAction();

        if ("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME");
            // Without this extra a stored file up to one day old is accepted: a file stamped 25
            // hours ago gives an age of 90,000,000 ms, which exceeds 86,400,000, so the status
            // becomes STALE and no playlist is returned.
            final long maxAgeMs = intent.getLongExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY_MS);
            // A missing or empty filename fails before any file access; the error broadcast
            // carries ERROR_LOADING and, for an empty name, the empty filename.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist= loadPlaylist(filename, maxAgeMs);
            Intent callbackIntent;
            // Cancellation is checked after loadPlaylist returns, so a playlist read just before a
            // CANCEL is discarded and CANCELLED_LOADING is reported instead; expander may still
            // hold a builder from an earlier EXPAND in this instance.
            if (cancelled
                    || (playlistIo != null && playlistIo.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The STATUS extra tells receivers why nothing was loaded, e.g. STALE or NOT_FOUND;
            // after a failed or cancelled loader state it is still LOADING, since loadPlaylist
            // then leaves the status unchanged.
            if (playlist == null) {
                callbackIntent= new Intent() ;
                callbackIntent.setAction("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                callbackIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS", status.name());
                callbackIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(callbackIntent);
                return;
            }
            if (playlist != null) {
                callbackIntent = new Intent();
                callbackIntent.setAction("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.PLAYLIST_LOADED");
                callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is set before broadcasting, so a receiver can call
                // getLoadedPlaylist as soon as PLAYLIST_LOADED arrives.
                setLoadedPlaylist(playlist);
                callbackIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
                callbackIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(callbackIntent);
            }
        }
        else
        if ("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist sourcePlaylist = getLoadedPlaylist();
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = sourcePlaylist.id;
            // All four resource-id extras are needed, because 0 is not a valid resource id and
            // getStringArray throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId= intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME");
            // A null filename passes this test when the flag is set, and savePlaylist then reports
            // ERROR_SAVING for it.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else
            if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
                    if (expander != null) {
                      String[] files= resources.getStringArray(filesResId);
                      String[] titles= resources.getStringArray(titlesResId);
                      String[] descriptions= resources.getStringArray(descriptionsResId);
                      String[] trackTypes= resources.getStringArray(trackTypesResId);
                      Playlist.PlaylistBuilder builder = expander;
                      builder.loadedAt = sourcePlaylist.loadedAt;
                      builder.viewedAt = sourcePlaylist.viewedAt;
                      builder.publicationDate = sourcePlaylist.publicationDate;
                      builder.copyright = sourcePlaylist.copyright;
                      playlist =
                              builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                    }
                }
            }

            // A CANCEL during build() calls expander.cancel() from the main thread; this check
            // drops the built result and reports CANCELLED_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the source playlist before the expanded one replaces
                // it as the loaded playlist.
                AudioService.onPlaylistExpanded(sourcePlaylist);
                if (playlist != null) {
                    Intent callbackIntent = new Intent();
                    callbackIntent.setAction("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(playlist);
                    callbackIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(callbackIntent);
                }
                // Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                // first and then PLAYLIST_SAVED or ERROR, while the status moves through SAVING to
                // SAVED or ERROR_SAVING.
                if (save)
                    savePlaylist(playlist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        }
        else
        if ("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is currently loaded; with none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(getLoadedPlaylist(), filename);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because onStartCommand runs on the main thread at once, whereas
        // onHandleIntent would queue it behind the work it should stop; the intent is still passed
        // to super, and onHandleIntent later ignores its action.
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled= true;
                if (playlistIo != null) playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled, since playlistIo serves both.
        if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Age is measured from the time taken before loading; maxAgeMs of 0 or less accepts any age,
     * otherwise the age must lie in 0..maxAgeMs, so a timestamp in the future counts as STALE;
     * with maxAgeMs 86,400,000 and a file stamped one hour ago, ageMs is 3,600,000 and the status
     * is FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        playlistIo=new Playlist.PlaylistLoader();
        if (playlistIo == null) return null;
        // FileNotFoundException is caught before IOException because it is a subclass; it maps to
        // NOT_FOUND and other I/O errors map to ERROR_LOADING, both returning null.
        try {
            final long now = System.currentTimeMillis();
            playlistIo.load(Radio104136_PlaylistManager.this, filename);
            // A cancelled or failed loader returns null without changing the status, which stays
            // LOADING.
            if (playlistIo.isCancelled() || playlistIo.hasFailed()) return null;
            final long ageMs = now - playlistIo.timestamp;
            if (maxAgeMs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMs)) {
                playlist = playlistIo.getPlaylist(Radio104136_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            else
                setStatus(PlaylistStatus.STALE);
        } catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return  playlist;
    }
    /**
     * Null playlist or missing filename gives ERROR_SAVING; otherwise the status is set to SAVING
     * before playlistIo is replaced, so onDestroy leaves the running save alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null ||  "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistIo = new Playlist.PlaylistLoader(playlist);
        if (playlistIo == null) return;
        try {
            playlistIo.save(Radio104136_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent callbackIntent = new Intent();
            callbackIntent.setAction("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
            callbackIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(callbackIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * commit() writes synchronously, so a getStatus call from another component right after sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    /**
     * Every error broadcast carries the current status name so receivers can tell causes apart;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
    Intent callbackIntent;
    callbackIntent = new Intent() ;
    callbackIntent.setAction("net.mivorio.dev260045.app472738.Radio104136.PlaylistManager.broadcast.ERROR");
    callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
    callbackIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
        callbackIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
        callbackIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcaster.sendBroadcast(callbackIntent);
  }
    /**
     * Also lets other classes supply the playlist that EXPAND and SAVE work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio104136_PlaylistManager.loadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum age used when a LOAD intent has no max-age
     * extra.
     */
    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;
}
