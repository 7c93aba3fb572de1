package net.mivorio.dev260045.app472738;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the shared {@link Playlist} by index. The service shares the playlist
 * object with the activities and keeps its current index and player state up to date. Every
 * change is reported on the local broadcast manager. The service is bound by the activities and
 * started by its action intents, so it keeps playing after they unbind.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public static enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "net.mivorio.dev260045.app472738.audio.action.PLAY";
    private static final String ACTION_PAUSE = "net.mivorio.dev260045.app472738.audio.action.PAUSE";
    private static final String ACTION_STOP = "net.mivorio.dev260045.app472738.audio.action.STOP";
    private static final String ACTION_NEXT = "net.mivorio.dev260045.app472738.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "net.mivorio.dev260045.app472738.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app472738.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app472738.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app472738.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472738.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "net.mivorio.dev260045.app472738.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "net.mivorio.dev260045.app472738.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE";

    /**
     * The playlist a playlist manager loaded last. The managers call the hook on their worker
     * thread before they broadcast PLAYLIST_LOADED, so the receiver below finds it set.
     */
    private static volatile Playlist loadedPlaylist;

    /** The player type the activities request; they always set 3. */
    public int playerType;

    private Playlist playlist;
    /** The playlist the current track was started from. */
    private Playlist trackPlaylist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean autoStart;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    private String pendingPlaylistId;
    private int pendingIndex;
    private PlaylistLoadedReceiver playlistLoadedReceiver;

    public static void onPlaylistLoaded(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Receives the playlist as it was before expanding. The service plays the list the
     * activities hand to it, so there is nothing to keep here.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action))
            {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
                {
                    // A download finished for a playlist the service does not hold: load it
                    // first and play the index once the manager reports it loaded.
                    loadAndPlay(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
                }
                else
                {
                    play(index);
                }
            }
            else if (ACTION_PAUSE.equals(action))
            {
                pause();
            }
            else if (ACTION_STOP.equals(action))
            {
                stop();
            }
            else if (ACTION_NEXT.equals(action))
            {
                if (playlist != null)
                {
                    moveTo(playlist.next(Playlist.AdvanceReason.MANUAL));
                }
            }
            else if (ACTION_PREVIOUS.equals(action))
            {
                if (playlist != null)
                {
                    moveTo(playlist.previous());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        if (playlistLoadedReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Keeps the same object, no copy. A newly loaded object of the playlist that is playing takes
     * over the player state from then on.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null && playlist.isSamePlaylist(trackPlaylist))
        {
            trackPlaylist = playlist;
        }
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public PlaybackState getState()
    {
        return state;
    }

    /** The position in the current track in milliseconds, or -1 when it is not known. */
    public int getPosition()
    {
        if (player != null && prepared)
        {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /** True when the current track plays from the network. */
    public boolean isStreaming()
    {
        return currentItem != null && streaming;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** True while the service has a current track (preparing, playing or paused). */
    public boolean isActive()
    {
        return currentItem != null;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** The track being played, or null when nothing is. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Moves the current track back to its start, so playing goes on from there. */
    public void resetPlayback()
    {
        if (player != null && prepared && !currentItem.type.isLiveStream())
        {
            player.seekTo(0);
            broadcastPosition(0);
        }
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays the track at index. The same track of the same playlist is resumed when paused and
     * left alone while it is preparing or playing.
     */
    private void play(int index)
    {
        if (index < 0)
        {
            // No track chosen yet: the first one.
            index = 0;
        }
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (state != PlaybackState.Stopped && playlist.isSamePlaylist(trackPlaylist) && AudioItem.areSame(item, currentItem))
        {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused)
            {
                resume();
            }
            return;
        }
        startTrack(index);
    }

    /**
     * After next or previous: plays the track the cursor moved to (null when it did not move),
     * unless the service is stopped.
     */
    private void moveTo(AudioItem item)
    {
        if (item != null)
        {
            if (state == PlaybackState.Stopped)
            {
                // Only the cursor moves; the broadcast makes the lists redraw it.
                setState(PlaybackState.Stopped);
            }
            else
            {
                startTrack(playlist.getCurrentIndex());
            }
        }
    }

    private void startTrack(int index)
    {
        releasePlayer();
        if (trackPlaylist != null && trackPlaylist != playlist)
        {
            trackPlaylist.playerState = PlaybackState.Stopped;
        }
        trackPlaylist = playlist;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        try
        {
            if (currentItem.isAsset())
            {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try
                {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
                finally
                {
                    descriptor.close();
                }
                streaming = false;
            }
            else
            {
                // A track the audio cache has downloaded plays from its file.
                File file = new File(new AudioCacheMap(null).createPath(currentItem.uri));
                streaming = currentItem.type.isLiveStream() || !file.exists();
                player.setDataSource(streaming ? currentItem.uri : file.getPath());
            }
            player.prepareAsync();
        }
        catch (IOException e)
        {
            fail();
        }
    }

    private void pause()
    {
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(player.getCurrentPosition());
        }
        else if (state == PlaybackState.Preparing)
        {
            // onPrepared does not start a paused track.
            setState(PlaybackState.Paused);
        }
    }

    private void resume()
    {
        if (prepared)
        {
            player.start();
            setState(PlaybackState.Playing);
            broadcastPosition(player.getCurrentPosition());
        }
        else
        {
            setState(PlaybackState.Preparing);
        }
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
    }

    /** Stops and reports the current track as unplayable. The error comes after Stopped, which clears the title. */
    private void fail()
    {
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error_playing, title));
        broadcast(intent);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;
        if (state == PlaybackState.Preparing)
        {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            broadcastPosition(0);
        }
    }

    /** Goes on by the repeat and shuffle rules; stops at the end of the playlist. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        if (trackPlaylist.next(Playlist.AdvanceReason.AUTOMATIC) == null)
        {
            stop();
        }
        else
        {
            playlist = trackPlaylist;
            startTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail();
        return true;
    }

    private void loadAndPlay(String playlistId, int index, String managerPrefix, PendingIntent loadIntent)
    {
        if (managerPrefix == null || loadIntent == null)
        {
            return;
        }
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        if (playlistLoadedReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadedReceiver = new PlaylistLoadedReceiver();
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try
        {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException ignore)
        {
        }
    }

    /** Plays the pending index once the manager has loaded the pending playlist. */
    private class PlaylistLoadedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist loaded = loadedPlaylist;
            if (loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId))
            {
                broadcastManager.unregisterReceiver(this);
                playlistLoadedReceiver = null;
                pendingPlaylistId = null;
                setPlaylist(loaded);
                play(pendingIndex);
            }
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (trackPlaylist != null)
        {
            trackPlaylist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastPosition(int position)
    {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
