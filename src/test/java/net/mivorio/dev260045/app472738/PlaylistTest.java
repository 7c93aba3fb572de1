/*
 * Checks how Playlist moves its cursor under each repeat and shuffle mode, and how PlaylistBuilder
 * expands an .m3u entry fetched over HTTP. The first four tests share one builder helper that
 * loads a station's track arrays and sets both modes before build. They then step the list with
 * next, previous and setCurrentIndex and compare the results with getItem by identity. The last
 * test starts a RadioServer over the stubs/radio folder and stops it in a finally block, so the
 * port is released even if an assertion fails.
 */
package net.mivorio.dev260045.app472738;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Moving through a station's list under each repeat mode and shuffle, and expanding an .m3u. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /** Station 104128's tracks as the screen builds them without expanding: its playlist entry is left out. */
    private static Playlist playlist(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.path = "Radio104128/radio_playlist_472738_260045_104128";
        builder = builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Radio104128_track_files,
                R.array.Radio104128_track_titles, R.array.Radio104128_track_descriptions, R.array.Radio104128_track_types);
        builder.repeatMode = repeatMode;
        builder.shuffleMode = shuffleMode;
        Playlist playlist = builder.build();
        // Asserting the size here gives every test a fixed list with indexes 0 to 2, so their
        // expected positions hold.
        assertEquals(3, playlist.size());
        return playlist;
    }

    @Test
    public void withRepeatOffTheCursorStopsAtBothEnds()
    {
        Playlist list = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // A fresh list has no current track yet, so the first next returns item 0 rather than item
        // 1.
        assertSame(list.getItem(0), list.next(Playlist.AdvanceReason.MANUAL));
        assertSame(list.getItem(1), list.next(Playlist.AdvanceReason.AUTOMATIC));
        list.next(Playlist.AdvanceReason.MANUAL);
        // From the last index, next gives null under OFF and leaves the cursor on 2 instead of
        // moving past the end.
        assertNull(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        // The same holds at the front: previous at index 0 gives null and the index stays 0.
        assertNull(list.previous());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void withRepeatOneTrackAnEndedTrackPlaysAgainAndNextStillMoves()
    {
        Playlist list = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        list.setCurrentIndex(1);
        // An AUTOMATIC advance under ONE_TRACK replays the current track (index 1 again), while
        // the MANUAL advance below still moves on to index 2.
        assertSame(list.getItem(1), list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertSame(list.getItem(2), list.next(Playlist.AdvanceReason.MANUAL));
        assertSame(list.getItem(1), list.previous());
    }

    @Test
    public void withRepeatAllTracksTheCursorWrapsAround()
    {
        Playlist list = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        list.setCurrentIndex(2);
        // Index 2 is the last of three, so an automatic next wraps to 0, and previous from 0 wraps
        // back to 2.
        assertSame(list.getItem(0), list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertSame(list.getItem(2), list.previous());
    }

    @Test
    public void shuffleMovesToAnotherTrackEachTime()
    {
        Playlist list = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        list.setCurrentIndex(2);
        // Twenty MANUAL steps from index 2 each must land on a valid index other than the one
        // before it, so shuffle never repeats the current track.
        for (int i = 0; i < 20; i++)
        {
            int before = list.getCurrentIndex();
            list.next(Playlist.AdvanceReason.MANUAL);
            assertNotEquals(before, list.getCurrentIndex());
            assertEquals(true, list.isValidIndex(list.getCurrentIndex()));
        }
    }

    @Test
    public void expandingAnM3uMakesItsStreamTracks() throws Exception
    {
        RadioServer server = new RadioServer();
        server.putFolder(new File("stubs/radio"));
        server.start();
        try
        {
            // The single entry has type "playlist" and points at the server's playlist.m3u, so
            // build fetches that file and puts its stream in place of the entry. The port in the
            // URL must match the one RadioServer listens on.
            Playlist list = new Playlist.PlaylistBuilder("id", "folder").addTracks(new String[] { "http://127.0.0.1:8765/playlist.m3u" },
                    new String[] { "List" }, new String[] { "Live" }, new String[] { "playlist" }).build();
            // The m3u names one stream, so the list holds exactly one item. It carries the m3u's
            // URL and title and a live-stream type instead of the entry's "List" and "Live".
            assertEquals(1, list.size());
            assertEquals("http://127.0.0.1:8765/stream.wav", list.getItem(0).uri);
            assertEquals("Mivorio live (m3u)", list.getItem(0).title);
            assertEquals(true, list.getItem(0).type.isLiveStream());
        }
        finally
        {
            server.stop();
        }
    }
}
