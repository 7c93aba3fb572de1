/*
 * Tests three small helpers: TimeFormatter's text at the minute and hour boundaries, BlinkTimer's
 * half-second ticks on the main looper, and the rows PlaylistAdapter binds from a Playlist. The
 * timer and the adapter are driven by idling or advancing Robolectric's main looper, so time and
 * layout move only when the test says so.
 */
package net.mivorio.dev260045.app472738;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseTest
{
    @Test
    public void timeFormatterShowsMinutesBelowAnHourAndHoursFromOne()
    {
        // A negative time shows 0:00. 65999 ms gives 1:05, so milliseconds are dropped, not
        // rounded. 3599000 ms is the largest value here without an hour field, and 3725000 ms is 1
        // h 2 min 5 s.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void blinkTimerBlinksEveryHalfSecondOnTheMainThreadUntilStopped()
    {
        final int[] blinks = new int[1];
        BlinkTimer timer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // Fails the test if a tick ever runs off the main looper.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                blinks[0]++;
            }
        });
        timer.start();
        // Starting twice still yields three ticks in 1500 ms, at 500, 1000 and 1500 ms, so a
        // second start does not add a second schedule.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, blinks[0]);
        timer.stop();
        // Another 1500 ms after stop adds no tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, blinks[0]);
    }

    @Test
    public void playlistRowsShowTheCurrentTrackStateAndReportTapsAndLongPresses()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder("list", "folder").addTracks(new String[] { "a.wav", "b.wav" },
                new String[] { "First", "Second" }, new String[] { "", "" }, new String[] { "asset", "asset" }).build();
        // Row 1 is current and paused, so it shows Paused while row 0 shows an empty state.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Paused;
        final int[] reported = { -1, -1 };
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                reported[0] = position;
            }
        }, new PlaylistAdapter.ContextMenuListener()
        {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position)
            {
                reported[1] = position;
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }, playlist, R.layout.audio_list_row);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling lets the RecyclerView lay out its rows, so getChildAt returns bound row views.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("First", ((TextView)list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("", ((TextView)list.getChildAt(0).findViewById(R.id.row_state)).getText().toString());
        assertEquals("Paused", ((TextView)list.getChildAt(1).findViewById(R.id.row_state)).getText().toString());
        // A tap reports the row's position to the click listener, and a long press reports it to
        // the context menu listener.
        list.getChildAt(1).performClick();
        list.getChildAt(0).performLongClick();
        assertEquals(1, reported[0]);
        assertEquals(0, reported[1]);
    }
}
