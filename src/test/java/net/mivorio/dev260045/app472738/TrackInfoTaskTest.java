/*
 * Runs StreamInfoTask and FileInfoTask against local HTTP servers and Robolectric metadata, and
 * checks what reaches their callbacks. Both callbacks append to one results list, so each test
 * asserts the whole ordered sequence of errors and results. finish blocks on the task's background
 * result and then idles the main looper, so the callbacks have run before any assertion.
 * statusServer binds an ephemeral loopback port, which the tests read back to build the stream
 * URL.
 */
package net.mivorio.dev260045.app472738;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    /** What the callbacks got, in order: "url code" for onError, then the result. */
    private final List<Object> results = new ArrayList<Object>();

    private final StreamInfoTask.DialogCallback streamCallback = new StreamInfoTask.DialogCallback()
    {
        @Override
        public void onError(String url, int code)
        {
            // Errors are recorded as "url code", so one list comparison covers both the URL
            // reported and the code.
            results.add(url + " " + code);
        }

        @Override
        public void onStreamInfo(StreamInfo info)
        {
            results.add(info);
        }
    };

    private final TrackInfoCallback tagCallback = new TrackInfoCallback()
    {
        @Override
        public void onTrackInfo(TrackInfo info)
        {
            results.add(info);
        }
    };

    /** Waits for the background work, then runs what it posted to the main thread. */
    private static void finish(TrackInfoTask<?, ?> task) throws Exception
    {
        // The 20 second limit makes a hung fetch throw and fail the test instead of blocking.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    /** A server on a free port that answers /7.html with statusBody, or 404 to every path when it is null. */
    private static HttpServer statusServer(final String statusBody) throws Exception
    {
        // Port 0 lets the system pick a free port, read back through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        if (statusBody != null)
        {
            server.createContext("/7.html", exchange ->
            {
                // Encoded as ISO-8859-1, the charset the station tests also use to read status
                // pages.
                byte[] body = statusBody.getBytes(StandardCharsets.ISO_8859_1);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    @Test
    public void streamInfoIsWhatTheStatusPageGives() throws Exception
    {
        // The seven fields map in order to current, status, peak, max, unique and bitrate. The
        // commas inside "Artist, Song, Live" stay in the title because it is the last field.
        HttpServer shoutcast = statusServer("<html><body>3,1,7,50,5,96,Artist, Song, Live</body></html>");
        try
        {
            StreamInfoTask task = new StreamInfoTask(streamCallback);
            // The status page is fetched from the stream URL's host and port; the "/stream" path
            // does not matter.
            task.execute("http://127.0.0.1:" + shoutcast.getAddress().getPort() + "/stream");
            finish(task);
        }
        finally
        {
            shoutcast.stop(0);
        }

        assertEquals(1, results.size());
        StreamInfo info = (StreamInfo) results.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(96, info.bitrate);
        assertEquals("Artist, Song, Live", info.getSongTitle());
    }

    @Test
    public void failedStatusPageReportsTheUrlAndDeliversEmpty() throws Exception
    {
        HttpServer noStatusPage = statusServer(null);
        String url = "http://127.0.0.1:" + noStatusPage.getAddress().getPort() + "/stream.wav";
        try
        {
            StreamInfoTask task = new StreamInfoTask(streamCallback);
            task.execute(url);
            // With no /7.html handler, the server answers 404. The callback gets code -1 and still
            // gets StreamInfo.empty().
            finish(task);
        }
        finally
        {
            noStatusPage.stop(0);
        }
        // This second task runs after the server has stopped, against the same URL. It reports -2
        // and again delivers an empty result.
        StreamInfoTask task = new StreamInfoTask(streamCallback);
        task.execute(url);
        finish(task);

        assertEquals(Arrays.asList(url + " -1", StreamInfo.empty(), url + " -2", StreamInfo.empty()), results);
    }

    @Test
    public void fileInfoTaskGivesTheFilesTagsOrNullWhenUnreadable() throws Exception
    {
        String url = "http://127.0.0.1:" + RadioServer.port() + "/tone.wav";
        // Metadata is keyed by data source, so only this URL gets an artist; the album stays
        // unset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
        // Registers a failure for this path, so the retriever throws when the task reads it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.wav"), new IllegalArgumentException());
        FileInfoTask task = new FileInfoTask(tagCallback);
        task.execute(url);
        finish(task);
        FileInfoTask failing = new FileInfoTask(tagCallback);
        failing.execute("/missing.wav");
        finish(failing);

        assertEquals(2, results.size());
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Tester", info.artist);
        assertNull(info.album);
        // An unreadable file gives null to the callback instead of a TrackInfo.
        assertNull(results.get(1));
    }
}
