package net.mivorio.dev260045.app472738;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    private final RadioServer server = new RadioServer();
    private final String base = "http://127.0.0.1:" + RadioServer.port();
    /** What the callbacks got, in order: "url code" for onError, then the result. */
    private final List<Object> results = new ArrayList<Object>();

    private final StreamInfoTask.DialogCallback streamCallback = new StreamInfoTask.DialogCallback()
    {
        @Override
        public void onError(String url, int code)
        {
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

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Waits for the background work, then runs what it posted to the main thread. */
    private static void finish(TrackInfoTask<?, ?> task) throws Exception
    {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    private void startStream() throws Exception
    {
        server.putFolder(new File("stubs/radio"));
        server.setStream("/stream.wav", "Artist, Song", 128);
        server.start();
    }

    @Test
    public void streamInfoIsWhatTheStatusPageGives() throws Exception
    {
        startStream();
        try (InputStream listener = new URL(base + "/stream.wav").openStream())
        {
            listener.read();
        }
        StreamInfoTask task = new StreamInfoTask(streamCallback);
        task.execute(base + "/stream.wav");
        finish(task);

        assertEquals(1, results.size());
        StreamInfo info = (StreamInfo) results.get(0);
        assertEquals(0, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(1, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, Song", info.getSongTitle());
    }

    @Test
    public void failedStatusPageReportsTheUrlAndDeliversEmpty() throws Exception
    {
        // A server with no handlers answers 404 to every path
        HttpServer noStatusPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noStatusPage.start();
        String url = "http://127.0.0.1:" + noStatusPage.getAddress().getPort() + "/stream.wav";
        try
        {
            StreamInfoTask task = new StreamInfoTask(streamCallback);
            task.execute(url);
            finish(task);
        }
        finally
        {
            noStatusPage.stop(0);
        }
        StreamInfoTask task = new StreamInfoTask(streamCallback);
        task.execute(url);
        finish(task);

        assertEquals(Arrays.asList(url + " -1", StreamInfo.empty(), url + " -2", StreamInfo.empty()), results);
    }

    @Test
    public void cancelledLookupDeliversNothing() throws Exception
    {
        startStream();
        StreamInfoTask task = new StreamInfoTask(streamCallback);
        task.execute(base + "/stream.wav");
        // The page has been read and its result waits for the main thread
        task.get(20, TimeUnit.SECONDS);
        task.cancel(true);
        shadowOf(getMainLooper()).idle();

        assertTrue(results.isEmpty());
    }

    @Test
    public void assetInfoTaskGivesTheAssetsTags() throws Exception
    {
        File file = new File("stubs/radio/tone.wav");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        AssetInfoTask task = new AssetInfoTask(tagCallback);
        task.execute(asset);
        finish(task);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(Arrays.asList("Tone", "Tester", "Tones", "2024"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void fileInfoTaskGivesTheFilesTagsOrNullWhenUnreadable() throws Exception
    {
        String url = base + "/tone.wav";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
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
        assertNull(results.get(1));
    }
}
