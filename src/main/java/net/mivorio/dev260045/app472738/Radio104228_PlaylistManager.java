/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so the static readStatus helpers let other
 * components poll progress without binding to the service. A successful load or expand replaces
 * the static current playlist, and expand and save then read it, so a load must come first. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the loader and builder
 * the worker thread is using.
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

public class Radio104228_PlaylistManager extends IntentService 
{
    /**
     * Requests and broadcasts share this prefix, and getActionPrefix exposes it to other classes.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472738.Radio104228.PlaylistManager.";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472738.PlaylistManager.extra.";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    private static final String PREF_KEY_STATUS = "STATUS";
    
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";         
    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";      

    /**
     * Static, so it outlives any one service instance and is shared with callers through the
     * package-level getter and setter; it holds whichever playlist was set most recently.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and cancellation is signalled through them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * The max age of 0 makes loadPlaylist accept a saved copy of any age, while an intent without
     * this extra gets the one-day default of 86,400,000 ms.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent( ACTION_LOAD, (android.net.Uri)null, context, Radio104228_PlaylistManager.class );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    public Radio104228_PlaylistManager()
    {
        super( "Radio104228_PlaylistManager" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so teardown does not mark a save in progress as
        // cancelled; a pending or running builder is cancelled in every case.
        if ( status != PlaylistStatus.SAVING )
        {
            if ( loader != null &&
                 ( loader.isPending() || loader.isRunning() )
               )
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( builder != null &&
             ( builder.isPending() || builder.isRunning() )
           )
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // Intents reach this method one at a time on the worker thread, after onStartCommand has
        // already set any cancel flags.
        if ( intent != null )
        {
            final String action = intent.getAction();
        
            if ( ACTION_LOAD.equals(action) )
            {
                setStatus( PlaylistStatus.LOADING );
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ( filename != null && ! "".equals(filename) )
                {
                    Playlist loadedPlaylist = loadPlaylist( filename, maxAgeMillisecs );
                    
                    // Cancellation is checked after loading because a cancel can arrive on the
                    // main thread while loadPlaylist runs; in that case the result is discarded
                    // even if it loaded.
                    if ( cancelled || 
                         (loader != null && loader.isCancelled()) || 
                         (builder != null && builder.isCancelled()) 
                        )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else
                    {
                        if ( loadedPlaylist != null )
                        {
                            if ( loadedPlaylist != null )
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction( ACTION_PLAYLIST_LOADED );
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                // The playlist becomes current before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist sees the new one.
                                setCurrentPlaylist( loadedPlaylist );
                                broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.id );
                                localBroadcastManager.sendBroadcast( broadcastIntent );
                            }
                        }
                        else
                        {
                            // The status carried here gives the reason nothing loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed
                            // without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                            localBroadcastManager.sendBroadcast( broadcastIntent );
                        }
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if ( ACTION_EXPAND.equals(action) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                
                // Expansion works on the current playlist; if none is set, ERROR_EXPANDING is
                // broadcast with neither filename nor playlist id.
                Playlist playlistToExpand = getCurrentPlaylist();
                if ( playlistToExpand != null )
                {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlistToExpand.id;
                    // Each id defaults to 0 when the extra is absent, so callers must supply all
                    // four string-array resource ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    
                    // A null filename passes this test, so the save flag is still read and
                    // savePlaylist then reports ERROR_SAVING; an empty filename always means no
                    // save.
                    if ( ! "".equals(filename) )
                    {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                       
                    // A cancel that arrived before expansion started ends here without building
                    // anything.
                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistToExpand.id );
                        return;
                    }
                    else if ( playlistToExpand != null )
                    {
                        Resources resources = getResources();
                        
                        if ( resources != null )
                        {
                            // The builder takes only id and folder; the remaining metadata is
                            // copied below so the expanded playlist keeps it.
                            builder = new Playlist.PlaylistBuilder( playlistToExpand.id, playlistToExpand.folder );
                            
                            if ( builder != null )
                            {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                builder.description = playlistToExpand.description;
                                builder.info = playlistToExpand.info;
                                builder.creator = playlistToExpand.creator;
                                builder.image = playlistToExpand.image;
                                expandedPlaylist = builder.addTracks( filesArray, titlesArray, descriptionsArray, trackTypesArray ).build();
                            }
                        }
                    }

                    // A cancel during building is detected through the builder's own flag rather
                    // than the cancelled field.
                    if ( builder != null &&
                         builder.isCancelled()
                       )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else
                    {
                        if ( expandedPlaylist != null )
                        {
                            setStatus( PlaylistStatus.EXPANDED );
                            // AudioService is given the playlist as it was before expansion, and
                            // this happens before the broadcast and before the expanded playlist
                            // becomes current.
                            AudioService.onPlaylistExpanded( playlistToExpand );
                            
                            if ( expandedPlaylist != null )
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction( ACTION_PLAYLIST_EXPANDED );
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                setCurrentPlaylist( expandedPlaylist );
                                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                                localBroadcastManager.sendBroadcast( broadcastIntent );
                            }
                            
                            // Saving runs on this same worker thread after the expanded broadcast,
                            // and savePlaylist sends its own saved or error broadcast.
                            if ( save )
                            {
                                savePlaylist( expandedPlaylist, filename );
                            }
                        }
                        else
                        {
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError( null, playlistId );
                        }
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( ACTION_SAVE.equals(action) )
            {
                // A null current playlist, or a null or empty filename, ends in ERROR_SAVING and
                // an error broadcast.
                setStatus( PlaylistStatus.SAVING );

                savePlaylist( getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME) );
            }
            else if ( ACTION_CANCEL.equals(action) )
            {
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) 
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            // This runs on the main thread as soon as the request is delivered, before earlier
            // queued intents finish, which is what lets it interrupt a load or expansion that is
            // already running.
            if ( ACTION_CANCEL.equals(action) )
            {
                cancelled = true;

                if ( loader != null )
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if ( builder != null )
                {
                    builder.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels a pending or running
                // builder again.
                stopSelf();
            }
        }

        // Passing the intent to IntentService queues it, cancel included, for onHandleIntent.
        return super.onStartCommand( intent, flags, startId );
    }
    
    /**
     * The status is written with a synchronous commit to the same preferences file that readStatus
     * uses, so another component sees it as soon as this returns.
     */
    private void setStatus( PlaylistStatus newStatus )
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences( "net.mivorio.dev260045.app472738.Radio104228.PlaylistManager",
                                                        Context.MODE_PRIVATE
                                                      );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if ( editor != null )
            {
                editor.putString( PREF_KEY_STATUS, newStatus.name() );
                editor.commit();
            }
        }
    }
    
    /**
     * Returns the playlist only when the load succeeds and the saved copy is fresh enough; every
     * other outcome returns null, with the status set to the reason where one is known.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
    {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        
        if ( loader != null )
        {
            try
            {
                // The clock is read before loading, so the age is measured from the start of the
                // request.
                final long createTimeMillisecs = System.currentTimeMillis();
                loader.load( this, filename );
                
                if ( loader.isCancelled() ||
                     loader.hasFailed()
                   )
                {
                    return loadedPlaylist;
                }
                
                // Age of the saved copy: for example, a timestamp of 900,000 read at 1,000,000
                // gives 100,000 ms, which is fresh under the one-day default; a timestamp later
                // than now gives a negative age, which is stale whenever a positive max age
                // applies.
                final long modifiedTimeMillisecs = createTimeMillisecs - loader.timestamp;
                
                // a maximum age of zero or less accepts any saved copy
                if ( maxAgeMillisecs <= 0 ||
                     ( modifiedTimeMillisecs >= 0 &&
                       modifiedTimeMillisecs <= maxAgeMillisecs
                     )
                   )
                {
                    loadedPlaylist = loader.getPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    AudioService.onPlaylistLoaded( loadedPlaylist );
                }
                else
                {
                    setStatus( PlaylistStatus.STALE );
                }
            }
            catch ( FileNotFoundException fnfe )
            {
                // A missing file is reported as NOT_FOUND, kept apart from other read errors,
                // which become ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException ioe )
            {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        
        return loadedPlaylist;
    }
    
    private void savePlaylist( Playlist playlistToSave, String filename )
    {
        boolean saved = false;
        
        if ( playlistToSave != null &&
             filename != null &&
             ! "".equals(filename)
           )
        {
            setStatus( PlaylistStatus.SAVING );
            
            // The loader field now refers to this saving loader, which onDestroy leaves alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader( playlistToSave );

            if ( loader != null )
            {
                try
                {
                    loader.save( this, filename );
                    saved = true;
                }
                catch ( IOException ioe )
                {
                    ioe.printStackTrace();
                }
            }
        }
        
        // Exactly one broadcast follows: PLAYLIST_SAVED with the filename, or ERROR carrying
        // status ERROR_SAVING.
        if ( saved )
        {
            setStatus( PlaylistStatus.SAVED );
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( ACTION_PLAYLIST_SAVED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
            localBroadcastManager.sendBroadcast( broadcastIntent );
        }
        else
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }
    
    /**
     * Sends the ERROR broadcast with the current status name, so setStatus must be called first;
     * the filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( ACTION_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
        {
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null )
        {
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        localBroadcastManager.sendBroadcast( broadcastIntent );
    }
    
    /**
     * Returns UNKNOWN until setStatus has stored something; stored values come from name(), so
     * valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences( "net.mivorio.dev260045.app472738.Radio104228.PlaylistManager",
                                                                Context.MODE_PRIVATE );
        
        if ( prefs != null && prefs.contains(PREF_KEY_STATUS) )
        {
            readStatus = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return readStatus;
    }
    
    /**
     * These helpers see only the stored status, which keeps its last value if the service stops
     * partway through a step.
     */
    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }
    
    static boolean isExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ); 
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }
}
