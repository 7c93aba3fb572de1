/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * chosen by the intent's LOAD, EXPAND, SAVE or CANCEL action. Each step records a PlaylistStatus
 * in a field and in a private SharedPreferences store, so the static status queries can answer
 * from any ContextWrapper without binding to the service. Results go out as local broadcasts
 * carrying the file name, playlist id or status name. A successful load or expand replaces the
 * static current playlist, which later EXPAND and SAVE requests start from. CANCEL is caught in
 * onStartCommand on the main thread, so it can reach a request that is still running on the worker
 * thread.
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

public class Radio225602_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate; every result and error broadcast is sent through it, so broadcasts
     * stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent on the main thread and read on the worker thread, hence
     * volatile; nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Builder for the EXPAND request in progress, kept in a field so onStartCommand and onDestroy
     * can cancel it from another thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Holds whichever loader ran last, for a load or a save; cancelling is done by setting its
     * state field directly.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Static, so it outlives each service instance; replaced after a successful, uncancelled load
     * or expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds a LOAD intent with a max age of 0, which makes loadPlaylist skip the age check, so a
     * load started this way is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String playlistFileName){
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.action.LOAD", null, context,
                Radio225602_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN until setStatus has stored something; valueOf throws
     * IllegalArgumentException for a stored string that is not a PlaylistStatus name, so only enum
     * names may be written under this key.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        SharedPreferences store = context.getSharedPreferences("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if ((store != null) && (store.contains("STATUS"))){
            String statusStr = store.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Status of this instance; broadcastError and the not-loaded broadcast send its name, so it
     * must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        SharedPreferences store = getSharedPreferences("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager", Context.MODE_PRIVATE);
        if (store != null){
            SharedPreferences.Editor editor = store.edit();
            if (editor != null){
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Lets other code install a playlist for later EXPAND and SAVE requests without going through
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    public Radio225602_PlaylistManager() {
        super("Radio225602_PlaylistManager");
    }

    /**
     * Prefix of the action and broadcast names, e.g. prefix plus "broadcast.PLAYLIST_LOADED" gives
     * the loaded broadcast; the extra keys use a different prefix, so it does not apply to them.
     */
    public static String getActionPrefix(){
        return "net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.";
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Must be ready before any request is handled, since every branch of onHandleIntent ends
        // in a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // During a save the loader is left alone so the write is not marked cancelled; otherwise a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING){
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())){
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expand that is still pending or running is cancelled whatever the status.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())){
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // This runs on the main thread before the intent is queued, so a CANCEL reaches a request
        // already running on the worker thread instead of waiting its turn.
        if ((intent != null) && ("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.action.CANCEL".equals(intent.getAction()))){
            cancelled = true;
            if (playlistLoader != null){
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null){
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent){
        if (intent != null){
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.action.LOAD".equals(action)){
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME");
                // The 86400000 ms default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist newPlaylist = null;
                // A null or empty file name skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if ((fileName != null) && (!"".equals(fileName))){
                    newPlaylist = loadPlaylist(fileName, maxAgeMillis);

                    // Only broadcast the result if neither the service nor a worker was cancelled
                    if (!cancelled && ((playlistLoader == null) || (!playlistLoader.isCancelled()))
                            && ((playlistExpander == null) || (!playlistExpander.isCancelled()))){
                        // A null result from an uncancelled load gets the not-loaded broadcast
                        // with whatever status loadPlaylist left, e.g. STALE for an old file,
                        // NOT_FOUND for a missing one, or LOADING after a failed load.
                        if (newPlaylist != null){
                            if (newPlaylist != null){
                                Intent broadcast = new Intent();
                                broadcast.setAction("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist changes only after a successful,
                                // uncancelled load.
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", fileName);
                                broadcast.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // Broadcast failure message
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // A cancel that arrives after loadPlaylist returns still discards the
                        // result here, leaving currentPlaylist unchanged and reporting
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            }
            else if ("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.action.EXPAND".equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, so a LOAD or
                // setCurrentPlaylist must come first; with none it reports ERROR_EXPANDING with no
                // file name or id.
                Playlist startingPlaylist = currentPlaylist;
                if (startingPlaylist != null){
                    Playlist newPlaylist = null;
                    String playlistid = startingPlaylist.id;
                    // All four extras must name string-array resources; a missing extra leaves 0,
                    // which getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a file name other than ""; a null name passes
                    // this test and is then reported as ERROR_SAVING by savePlaylist.
                    boolean saveAfterExpanding = !("".equals(filename))
                            && (intent.getBooleanExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Create the new playlist
                    if (cancelled){
                        // A CANCEL handled before this point stops the expand before any resources
                        // are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, startingPlaylist.id);
                        return;
                    }
                    else if (startingPlaylist != null){
                        Resources res = getResources();
                        if (res != null){
                            // Stored in the field before the work starts, so a concurrent CANCEL
                            // can reach it through onStartCommand.
                            playlistExpander = new Playlist.PlaylistBuilder(startingPlaylist.id, startingPlaylist.folder);
                            if (playlistExpander != null){
                                String[] baseFiles = res.getStringArray(filesResId);
                                String[] baseTitles = res.getStringArray(titlesResId);
                                String[] baseDescriptions = res.getStringArray(descriptionsResId);
                                String[] baseTrackTypes = res.getStringArray(trackTypesResId);
                                // Copy the starting playlist's values into the builder
                                playlistExpander.mode = startingPlaylist.mode;
                                playlistExpander.settings = startingPlaylist.settings;
                                playlistExpander.options = startingPlaylist.options;
                                playlistExpander.extras = startingPlaylist.extras;
                                // Do the work
                                newPlaylist = playlistExpander.addTracks(baseFiles, baseTitles, baseDescriptions, baseTrackTypes).build();
                            }
                        }
                    }
                    // Handle results
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())){
                        // A cancelled builder takes priority, so even a playlist that build
                        // returned is discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistid);
                    }
                    else if (newPlaylist != null){
                        // AudioService receives the starting playlist; currentPlaylist is replaced
                        // with the new one just after.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(startingPlaylist);

                        if (newPlaylist != null){
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs within this same request, so EXPANDED is overwritten by
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding){
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistid);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.action.SAVE".equals(action)){
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there
                // is none or the file name is null or empty.
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME"));
            }
            else if ("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.action.CANCEL".equals(action)){
                // Handled by onStartCommand()
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness or an I/O error; the reason is left in status,
     * except after a cancelled or failed load, where status stays LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis){
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null){
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())){
                    // Nothing to return
                }
                else {
                    // Check the loaded file's age
                    long deltaMillis = now - playlistLoader.timestamp;
                    // A timestamp in the future also counts as stale. Example: max age 86400000,
                    // now 100000000, timestamp 10000000 gives delta 90000000, above the limit, so
                    // STALE; timestamp 100000500 gives delta -500, also STALE.
                    if ((maxAgeMillis > 0) && ((deltaMillis < 0) || (deltaMillis > maxAgeMillis))){
                        // File was stale
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        // All is well
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e){
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new PlaylistLoader and broadcasts PLAYLIST_SAVED; a null playlist, a null
     * or empty name, or an IOException all fall through to ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename){
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))){
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while status is SAVING keeps onDestroy from marking this write
            // cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader == null){
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the shared error path below.
                return;
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * File name and playlist id are added only when non-null, so receivers must treat both as
     * optional; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS", status.name());
        if (filename != null){
            broadcast.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null){
            broadcast.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
