/*
 * Tests the audio cache service's saving, loading, merging, downloading and cancelling against a
 * local RadioServer that serves stubs/radio. Before each test the static map for audio_cache.dat
 * is reset to null and a fresh service is bound by calling onBind directly. The service's work
 * reaches other services through start intents, which startRequestedServices delivers to services
 * it builds on demand. Their answers come back on the main thread, so waitFor and finishWork
 * alternate between those services' IntentService loopers and the main looper. tearDown destroys
 * the cache, every started service and the server.
 */
package net.mivorio.dev260045.app472738;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import net.mivorio.dev260045.app472738.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache service with its loader, saver and downloader, started from the intents the
 * app sends (this test starts them as the system would) and used through its binder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Built from RadioServer.port() so that every URI in these tests points at the server started
     * in setUp.
     */
    private static final String BASE = "http://127.0.0.1:" + RadioServer.port();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increased before each delivered start intent, so every startCommand from
     * startRequestedServices gets a new id.
     */
    private int startId;
    private RadioServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        // With no map in memory for this file, the bound service cannot see entries left over from
        // an earlier test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache = bindCache();
        server = new RadioServer();
        server.putFolder(new File("stubs/radio"));
        server.start();
    }

    @After
    public void tearDown()
    {
        controller.destroy();
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        server.stop();
    }

    @Test
    public void savedCacheLoadsBackAndStationCacheIsMergedIntoItAndDeleted() throws Exception
    {
        String kept = BASE + "/tone.wav";
        String other = BASE + "/stream.wav";
        // Selecting the file makes the setSaved and setStatus calls apply to the map that
        // SAVE_CACHE then writes.
        cache.selectFile("audio_cache.dat");
        cache.setSaved(kept, true);
        cache.setStatus(kept, CacheState.DOWNLOADED);
        controller.withIntent(new Intent("net.mivorio.dev260045.app472738.AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        // The File is resolved once when the method reference is made; only exists() runs again on
        // each poll.
        waitFor(app.getFileStreamPath("audio_cache.dat")::exists);
        // A second map is written straight to disk, without the service, to act as the station's
        // own cache file.
        AudioCacheMap stationMap = new AudioCacheMap(null);
        stationMap.setSaved(other, true);
        stationMap.setState(other, CacheState.DOWNLOADED);
        File stationFile = app.getFileStreamPath("Radio104128_cache.dat");
        stationMap.writeTo(stationFile);
        // the app ends and starts again with no map in memory
        controller.destroy();
        // Work already queued by the destroyed service is finished before the map is reset and a
        // new service is bound.
        finishWork();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache = bindCache();

        cache.selectFile("audio_cache.dat");
        // The merge reads the station file into the selected map and then deletes the file, so the
        // wait needs both the new entry and the missing file.
        cache.mergeAndDelete("Radio104128_cache.dat");
        waitFor(() -> cache.contains(other) && !stationFile.exists());
        // The kept entry can only have its saved flag and DOWNLOADED state from reading
        // audio_cache.dat back from disk.
        assertTrue(cache.getItem(kept).saved);
        assertEquals(CacheState.DOWNLOADED, cache.getItem(kept).state);
        assertTrue(cache.getItem(other).saved);
    }

    @Test
    public void aChangeMadeWhileTheSaverWritesIsSavedByTheNextSaveIfChanged() throws Exception
    {
        String first = BASE + "/tone.wav";
        String second = BASE + "/stream.wav";
        cache.selectFile("audio_cache.dat");
        cache.setStatus(first, CacheState.DOWNLOADED);
        controller.withIntent(new Intent("net.mivorio.dev260045.app472738.AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        // the saver writes the file; its SAVED answer waits on the main thread while the cache changes
        startRequestedServices();
        idleServices();
        Thread.sleep(5);
        cache.setStatus(second, CacheState.DOWNLOADED);
        runMainThread();

        // With ONLY_IF_CHANGED, this save writes only when the map changed. The file on disk must
        // then contain the entry added while the first save was being written.
        controller.withIntent(new Intent("net.mivorio.dev260045.app472738.AudioCache.action.SAVE_CACHE")
                .putExtra("net.mivorio.dev260045.app472738.extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
        finishWork();
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("audio_cache.dat")).contains(second));
    }

    @Test
    public void downloadSavesTheFileAndMarksItDownloaded() throws Exception
    {
        String uri = BASE + "/tone.wav";
        // The test expects download to accept a URI that is not yet in the cache.
        assertTrue(cache.download(uri));
        waitFor(() -> cache.getItem(uri).state == CacheState.DOWNLOADED);
        CacheItem item = cache.getItem(uri);
        assertTrue(item.saved);
        // The cached copy is found through item.fileName and must hold the same bytes as the file
        // the server sent.
        assertArrayEquals(Files.readAllBytes(new File("stubs/radio/tone.wav").toPath()),
                Files.readAllBytes(new File(cache.getCachedPath(item.fileName)).toPath()));
        // asked again, the service reuses the file and leaves the foreground
        assertTrue(cache.download(uri));
        // No wait is needed here: the file is already on disk, so the second request is answered
        // with READY before download returns.
        assertEquals(CacheState.READY, cache.getItem(uri).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadForAnEarlierCacheFileAlsoListedInTheCurrentOneAutoplaysOnce() throws Exception
    {
        String uri = BASE + "/tone.wav";
        // The DOWNLOAD intent is sent while a.dat is selected; the service is then switched to
        // b.dat, which also lists the URI as QUEUED.
        cache.selectFile("a.dat");
        // Points at Radio104128 so that the autoplay start shows up as a started activity of the
        // application.
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent(app, Radio104128.class), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD")
                .putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", uri)
                .putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true)
                .putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
        cache.selectFile("b.dat");
        cache.setStatus(uri, CacheState.QUEUED);
        waitFor(() -> cache.getItem(uri).state == CacheState.DOWNLOADED);
        // Both maps must end DOWNLOADED, the earlier one through the static map for a.dat.
        waitFor(() -> AudioCacheService.getCacheMap("a.dat").getItem(uri).state == CacheState.DOWNLOADED);
        finishWork();
        // Exactly one activity start is recorded: the first poll returns an intent, and the second
        // returns null.
        assertTrue(shadowOf(app).getNextStartedActivity() != null);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadAnswered404EndsInErrorAndLeavesNoFile() throws Exception
    {
        String uri = BASE + "/missing.wav";
        assertTrue(cache.download(uri));
        waitFor(() -> cache.getItem(uri).state == CacheState.ERROR);
        // Expects the cache directory to exist and be empty; list() returns null for a missing
        // directory, which would throw here.
        assertEquals(0, new File(cache.getCachedPath(uri)).getParentFile().list().length);
    }

    @Test
    public void cancelOfARunningDownloadLeavesNoFile() throws Exception
    {
        // The server answers one request at a time: while this large answer is unread, the
        // download waits for the server.
        server.put("/large.bin", "application/octet-stream", new byte[64 << 20]);
        HttpURLConnection large = (HttpURLConnection) new URL(BASE + "/large.bin").openConnection();
        // getResponseCode reads only the status line and headers, so the body stays unread and
        // keeps the server busy.
        assertEquals(200, large.getResponseCode());
        String uri = BASE + "/stream.wav";
        assertTrue(cache.download(uri));
        waitFor(() -> cache.getItem(uri).state == CacheState.DOWNLOADING);
        cache.cancelDownload(uri);
        waitFor(() -> cache.getItem(uri).state == CacheState.CANCELLED);
        // Releases the server only after the cancel, so the download could not have finished
        // before it.
        large.disconnect();
        finishWork();
        // The state has to stay CANCELLED after the remaining work has run, and no partial file
        // may remain.
        assertEquals(CacheState.CANCELLED, cache.getItem(uri).state);
        assertEquals(0, new File(cache.getCachedPath(uri)).getParentFile().list().length);
    }

    private AudioCacheService bindCache()
    {
        // The controller field is replaced, so tearDown destroys only the most recently bound
        // service.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        // serviceRef holds the service instance behind the binder; the test calls it directly.
        return binder.serviceRef.get();
    }

    /** Starts the services the app asked for, as the system would, and runs the main thread. */
    private void runMainThread() throws Exception
    {
        startRequestedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private void startRequestedServices() throws Exception
    {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null)
            {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void waitFor(BooleanSupplier done) throws Exception
    {
        // At most 2000 rounds of 10 ms real sleep each, about 20 seconds, before the final
        // assertion fails.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++)
        {
            runMainThread();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the started services finish their queued work and the main thread take their answers. */
    private void finishWork() throws Exception
    {
        // Three rounds, so that an answer handled on the main thread that starts another service
        // still has that service's work run.
        for (int i = 0; i < 3; i++)
        {
            idleServices();
            runMainThread();
        }
    }

    /** Waits until the started services have done their queued work. */
    private void idleServices()
    {
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            // Only live threads named IntentService[ are idled, so loopers of destroyed services
            // are skipped; idle() runs the messages already queued on each of these loopers.
            if (looper.getThread().isAlive() && looper.getThread().getName().startsWith("IntentService["))
                shadowOf(looper).idle();
        }
    }
}
