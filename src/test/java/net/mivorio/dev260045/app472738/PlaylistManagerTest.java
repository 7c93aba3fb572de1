/*
 * Tests Radio104128_PlaylistManager by calling onHandleIntent directly, so each request runs
 * synchronously on the calling thread, while onStartCommand is used only to send CANCEL. A local
 * broadcast receiver records each broadcast's action, with the PREFIX and "broadcast." removed,
 * followed by its STATUS extra. expandIntent sets a current playlist for the station folder and
 * passes string-array resource ids, and expansion then fetches a .pls file from a RadioServer or
 * from a socket that never answers. The tests also check the outcome stored by loadStatus.
 */
package net.mivorio.dev260045.app472738;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Radio104128_PlaylistManager as the station drives it: intents in, local broadcasts and stored status out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String FILE = "Radio104128_playlist.json";
    /**
     * Action names carry the station prefix, while extra names use the shared PlaylistManager
     * prefix.
     */
    private static final String PREFIX = "net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.";
    private static final String EXTRA = "net.mivorio.dev260045.app472738.PlaylistManager.extra.";

    private final RadioServer server = new RadioServer();
    private final List<String> broadcasts = new ArrayList<String>();
    private Application context;
    private Radio104128_PlaylistManager manager;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(PREFIX + "broadcast." + name);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The 10 extra characters skip "broadcast.", leaving for example PLAYLIST_SAVED,
                // or ERROR followed by its status.
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
        // The service is created only to get an instance; its own worker thread is not used
        // because the tests call onHandleIntent themselves.
        manager = Robolectric.buildIntentService(Radio104128_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private List<String> broadcasts()
    {
        // Local broadcasts arrive on the main looper, so it is idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    private Intent expandIntent()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Radio104128/radio_playlist_472738_260045_104128";
        builder.id = "net.mivorio.dev260045.app472738.Radio104128";
        // The manager expands this static current playlist, which has a path and id but no tracks
        // yet.
        Radio104128_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio104128_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio104128_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio104128_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio104128_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Makes a PLAYLIST_SAVED broadcast follow PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void expandingMakesTheStreamTracksOfThePlsAndSavesThemForLaterLoads() throws Exception
    {
        server.putFolder(new File("stubs/radio"));
        server.start();
        manager.onHandleIntent(expandIntent());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        assertEquals(PlaylistStatus.SAVED, Radio104128_PlaylistManager.loadStatus(context));
        Playlist expanded = Radio104128_PlaylistManager.getCurrentPlaylist();
        // Four tracks: row 1 is the live stream whose URI and title come from the served .pls, and
        // row 3 is an asset.
        assertEquals(4, expanded.size());
        AudioItem fromPls = expanded.getItem(1);
        assertEquals("http://127.0.0.1:8765/stream.wav", fromPls.uri);
        assertEquals("Mivorio live", fromPls.title);
        assertTrue(fromPls.type.isLiveStream());
        assertTrue(expanded.getItem(3).isAsset());

        // The index set here is saved and must come back from the load.
        expanded.setCurrentIndex(2);
        manager.onHandleIntent(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        manager.onHandleIntent(Radio104128_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals(PlaylistStatus.FRESH, Radio104128_PlaylistManager.loadStatus(context));
        Playlist loaded = Radio104128_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(4, loaded.size());
        for (int i = 0; i < 4; i++)
        {
            assertTrue(AudioItem.areSame(expanded.getItem(i), loaded.getItem(i)));
            assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
        }

        // After 20 ms the saved file is older than the 10 ms limit, so this load reports
        // PLAYLIST_NOT_LOADED with STALE. The full list also holds the save after expanding, the
        // explicit save and the fresh load.
        Thread.sleep(20);
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED STALE]", broadcasts().toString());
    }

    @Test
    public void expandingWhenTheServerAnswers404ReportsErrorExpanding() throws Exception
    {
        // No files are added, so the server answers the .pls request with 404.
        server.start();
        manager.onHandleIntent(expandIntent());
        assertEquals("[ERROR ERROR_EXPANDING]", broadcasts().toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio104128_PlaylistManager.loadStatus(context));
    }

    @Test
    public void cancelBeforeAnExpansionStartsIsReportedOnce()
    {
        // A cancel before the expansion starts must still end that expansion, with a single error
        // broadcast.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent());
        assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio104128_PlaylistManager.loadStatus(context));
    }

    @Test
    public void cancelDuringAnExpansionEndsInCancelledExpanding() throws Exception
    {
        // A station server that takes the connection and never answers
        ServerSocket silent = new ServerSocket(RadioServer.port(), 1, InetAddress.getLoopbackAddress());
        final Intent expand = expandIntent();
        // onHandleIntent blocks on the silent server, so it runs on a worker thread while this
        // thread sends the cancel.
        Thread worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                manager.onHandleIntent(expand);
            }
        });
        worker.start();
        Socket waiting;
        // Accepts connections until a request line names /playlist.pls, so the cancel arrives
        // while that request is waiting for its answer.
        do
            waiting = silent.accept();
        while (!new BufferedReader(new InputStreamReader(waiting.getInputStream())).readLine().contains("/playlist.pls"));
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        // The join waits at most 5 seconds; the assertions below run even if the worker has not
        // returned.
        worker.join(5000);
        waiting.close();
        silent.close();
        assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio104128_PlaylistManager.loadStatus(context));
    }
}
