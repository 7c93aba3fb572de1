/*
 * Drives AudioService directly with start intents while Robolectric's shadowed MediaPlayer plays
 * two one-second tracks and one URI whose data source throws. setUp registers a local broadcast
 * receiver that records each state change by name and each error by its message, so the tests
 * assert the exact order of broadcasts. send delivers an action with a track index and then idles
 * the main looper, so all broadcasts caused by that action are recorded before the assertions run.
 * The tests let tracks run to their end by advancing simulated time with idleFor.
 */
package net.mivorio.dev260045.app472738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * No server runs in this test; these URIs only serve as keys for the media info registered
     * with ShadowMediaPlayer.
     */
    private static final String FIRST = "http://127.0.0.1:8765/first.wav";
    private static final String SECOND = "http://127.0.0.1:8765/second.wav";
    private static final String BROKEN = "http://127.0.0.1:8765/broken.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // 1000 ms duration and no preparation delay: preparing ends on the next looper idle, and
        // the track completes after 1000 ms of simulated time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new MediaInfo(1000, 0));
        // Setting BROKEN as the data source throws this IOException, which leads to the error path
        // tested below.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("unreachable"));
        playlist = new Playlist.PlaylistBuilder("Radio104128", "Radio104128/radio_playlist_472738_260045_104128")
                .addTracks(new String[] { FIRST, SECOND }, new String[] { "First", "Second" }, new String[] { "", "" }, new String[] { "download", "download" })
                .build();

        IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
        filter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String state = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
                // valueOf throws IllegalArgumentException on an unknown state name, so an
                // unexpected state fails the test; a broadcast without a state records its error
                // message instead.
                broadcasts.add(state != null ? AudioService.PlaybackState.valueOf(state).name() : intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE"));
            }
        }, filter);

        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null, app, AudioService.class);
        // The service is taken from its binder's serviceRef, so tests call it directly instead of
        // going through IPC.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        service.setPlaylist(playlist);
        service.playerType = 3;
    }

    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", index);
        // Every intent uses start id 1; idling the main looper afterwards delivers the broadcasts
        // and any completed preparation.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTrackAndResumesAfterPause()
    {
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), broadcasts);
        assertTrue(service.isPlaying());
        assertEquals("First", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        // 400 ms of playback pass before the pause, so the later position check shows that
        // playback resumed from where it paused rather than from 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Passing the current index resumes the paused track instead of selecting another one.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), broadcasts);
        assertTrue(service.getPosition() >= 400);
    }

    @Test
    public void nextAndPreviousMoveTheCurrentTrack()
    {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Second", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopsAfterTheLastTrackWithoutRepeat()
    {
        send(service.getPlayAction(), 1);
        // 1100 ms passes the 1000 ms duration of the last track, so its completion fires; without
        // repeat the service stops, has no current item and reports position -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void wrapsAfterTheLastTrackUnderRepeatAll()
    {
        // The same run as above, but under ALL_TRACKS the completion of track 1 wraps to index 0
        // and playback continues.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingDataSourceBroadcastsError()
    {
        // A playlist with only the failing URI: the expected order is Preparing, then Stopped,
        // then an error message built from the track title.
        playlist = new Playlist.PlaylistBuilder("Radio104132", "Radio104132/radio_playlist_472738_260045_104132")
                .addTracks(new String[] { BROKEN }, new String[] { "Broken" }, new String[] { "" }, new String[] { "download" })
                .build();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Stopped", "Unable to play Broken"), broadcasts);
        assertTrue(service.isStopped());
    }
}
