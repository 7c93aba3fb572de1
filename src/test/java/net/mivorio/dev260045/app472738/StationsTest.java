/*
 * Drives each station activity end to end under Robolectric, one parameterized run per station
 * class, with a harness that plays the system's part. setUp registers controllers for the audio
 * and cache services, so binding returns their binders. runMainThread starts any service the app
 * has asked for through the same controller map, then idles the main looper. waitFor repeats that
 * pump with short real sleeps until a condition holds, because downloads, expansion and status
 * fetches finish on other threads against the shared static RadioServer. Each test calls open
 * first, which sets screen, activity and list for the helpers that find rows, build context menus
 * and read dialogs.
 */
package net.mivorio.dev260045.app472738;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import net.mivorio.dev260045.app472738.CacheItem.CacheState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every station screen in the build, used as a person uses it: opened from the launcher, its
 * rows tapped and long-pressed, its menu items chosen. The test does the device's part: it runs
 * the services the app starts and binds, plays every data source given to the media player,
 * mounts the storage and grants what the user grants. The stand-in radio server answers on its
 * default port.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest
{
    /**
     * Each class becomes one run of every test; the name pattern labels the run with the class, so
     * a failure shows which station broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations()
    {
        return Arrays.asList(new Object[][] {
                { Radio104128.class },
                { Radio104209.class },
                { Radio104144.class },
                { Radio104148.class },
                { Radio104152.class },
                { Radio104228.class },
                { Radio171548.class },
                { Radio104213.class },
                { Radio104219.class },
                { Radio104222.class },
                { Radio104231.class },
                { Radio225601.class },
                { Radio225603.class },
                { Radio104205.class },
                { Radio104197.class },
                { Radio104132.class },
                { Radio104136.class },
                { Radio104140.class },
                { Radio104156.class },
                { Radio104181.class },
                { Radio104173.class },
                { Radio104185.class },
                { Radio104189.class },
                { Radio104193.class },
                { Radio104169.class },
                { Radio104201.class },
                { Radio104225.class },
                { Radio225600.class },
                { Radio225602.class },
        });
    }

    /**
     * Row kinds that row() searches for: a live stream, a downloadable file that is not live, and
     * a track packed in the app's assets.
     */
    private static final Predicate<AudioItem> LIVE = item -> item.type.isLiveStream();
    private static final Predicate<AudioItem> DOWNLOAD = item -> item.isDownloadable() && !item.type.isLiveStream();
    private static final Predicate<AudioItem> ASSET = AudioItem::isAsset;
    /**
     * Group ids of the context menu items; choose() matches on getGroupId, not on the item id.
     */
    private static final int TRACK_INFO = 6, RINGTONE = 1, ALARM = 3, SHARE = 4, DOWNLOAD_AND_PLAY = 11, SAVE = 12,
            DELETE = 19;
    /**
     * Static so a single server lives for the whole class run; setUp creates it on first use and
     * stopServer clears it.
     */
    private static RadioServer server;

    private final Class<? extends MivorioActivity> station;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by service class name, shared by bindable and runMainThread, so a bound
     * service and a started service of the same class are one instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every intent the app started through runMainThread, in order; tests clear it to isolate what
     * one action starts.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Incremented before each startCommand, so every start gets its own id, counting from 1.
     */
    private int startId;
    private ActivityController<? extends MivorioActivity> screen;
    private MivorioActivity activity;
    private RecyclerView list;

    public StationsTest(Class<? extends MivorioActivity> station)
    {
        this.station = station;
    }

    /** The runner calls this both outside and inside the test sandbox; the server runs inside. */
    @AfterClass
    public static void stopServer()
    {
        if (server != null)
            server.stop();
        server = null;
    }

    @Before
    public void setUp() throws Exception
    {
        if (server == null)
            server = new RadioServer().start();
        server.putFolder(new File("stubs/radio"));
        // The bitrate 128 and the title "Test Song" are what the live-stream track info test
        // expects to read back.
        server.setStream("/stream.wav", "Test Song", 128);
        // The downloads test later waits for a file with this same name to appear, once a track
        // has been saved.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Every data source reports a 60000 ms duration and prepares with no delay, so playback
        // starts as soon as a row is tapped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The same asset opened twice is the same bytes at the same offset of the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package at " + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable(AudioService.class, "net.mivorio.dev260045.app472738.audio.action.START");
        bindable(AudioCacheService.class, "net.mivorio.dev260045.app472738.AudioCache.action.START");
    }

    @After
    public void tearDown()
    {
        // This also destroys the services that runMainThread created on demand, not only the two
        // bound ones.
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
    }

    @Test
    public void listedTrackPlaysOnATapPausesWithTheTimeBlinkingAndResumes() throws Exception
    {
        open(4);
        String[] titles = app.getResources().getStringArray(id("array", "_track_titles"));
        List<String> shown = new ArrayList<>();
        for (int row = 0; row < 4; row++)
            shown.add(((TextView) rowView(row).findViewById(R.id.row_title)).getText().toString());
        // The second row shows the stream title "Mivorio live" that expansion produced, in place
        // of titles[1] from the resources.
        assertEquals(Arrays.asList(titles[0], "Mivorio live", titles[2], titles[3]), shown);

        AudioService audio = service(AudioService.class);
        rowView(row(ASSET)).performClick();
        waitFor(audio::isPlaying);
        assertEquals(titles[3], text(activity, R.id.track_title));
        activity.findViewById(R.id.pause).performClick();
        waitFor(audio::isPaused);
        View time = activity.findViewById(R.id.time_current);
        HashSet<Integer> blinks = new HashSet<>();
        // Four 300 ms steps span 1.2 s of paused time, long enough to catch the current-time view
        // both shown and hidden.
        for (int i = 0; i < 4; i++)
        {
            idleFor(300);
            blinks.add(time.getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), blinks);
        activity.findViewById(R.id.play).performClick();
        waitFor(audio::isPlaying);
        // After resuming, 1.2 s of main-thread time must end with the time visible, so blinking
        // has stopped.
        idleFor(1200);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(titles[3], audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatItemsChangeThePlaylistModesAndAreStored() throws Exception
    {
        SharedPreferences modes = app.getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", 0);
        // Written before open so the playlist the station builds at start picks up the stored
        // mode.
        modes.edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        open(4);
        Playlist playlist = service(AudioService.class).getPlaylist();
        // The stored shuffle choice applies to the list the station opens with.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        // The repeat button steps on from the current mode.
        View repeat = activity.findViewById(R.id.indicator_repeat);
        // The button cycles the repeat mode: from ONE_TRACK it goes to ALL_TRACKS, then to OFF.
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgainThroughTheStationsManager() throws Exception
    {
        open(4);
        // After the refresh, the three other rows plus the three served streams make the 6 rows
        // waited for below.
        servePlaylist(3);
        // Cleared so index 0 is the first service started by the refresh, not one left from open.
        started.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(station.getName() + "_PlaylistManager", started.get(0).getComponent().getClassName());
        assertTrue(started.get(0).getAction().endsWith("action.EXPAND"));
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception
    {
        open(4);
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        // Checks the flag bit in the bar's display options, so the home item is present before it
        // is clicked.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void assetBecomesTheRingtoneAndTheLiveStreamIsRefused() throws Exception
    {
        open(4);
        grantSoundSettings();
        contextItem(row(ASSET), RINGTONE);
        // The ringtone is written by a started service, so the test pumps until RingtoneManager
        // holds a URI.
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        // The asset is expected to carry the bytes of tone.wav, read back through the content
        // resolver.
        assertArrayEquals(tone(), defaultSound(RingtoneManager.TYPE_RINGTONE));
        contextItem(row(LIVE), RINGTONE);
        // A live stream has no file to set, so the app shows a toast formatted with the ringtone
        // label instead.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadSavesTheTrackWhichThenSetsTheAlarmPlaysFromItsFileAndIsDeleted() throws Exception
    {
        open(4);
        grantSoundSettings();
        int row = row(DOWNLOAD);
        String uri = item(row).uri;
        AudioCacheService cache = service(AudioCacheService.class);
        contextItem(row, SAVE);
        // Both checks are needed: the cache may list the URI before its state reaches DOWNLOADED.
        waitFor(() -> cache.contains(uri) && cache.getItem(uri).state == CacheState.DOWNLOADED);
        assertTrue(cache.getItem(uri).saved);
        // The cache map is written to this file after the save, so waiting for it shows the state
        // was stored.
        waitFor(app.getFileStreamPath("audio_cache.dat")::exists);
        File file = new File(cache.getCachedPath(cache.getItem(uri).fileName));
        assertArrayEquals(tone(), Files.readAllBytes(file.toPath()));

        contextItem(row, ALARM);
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        assertArrayEquals(tone(), defaultSound(RingtoneManager.TYPE_ALARM));

        AudioService audio = service(AudioService.class);
        rowView(row).performClick();
        waitFor(audio::isPlaying);
        // Tapping the saved track must play it from the cached file, not stream it from the
        // server.
        assertFalse(audio.isStreaming());

        contextItem(row, DELETE);
        // Delete must remove both the file on disk and the cache entry.
        waitFor(() -> !file.exists() && !cache.isInCache(uri));
    }

    @Test
    public void downloadAndPlayStartsPlaybackWhenTheFileIsDone() throws Exception
    {
        open(4);
        int row = row(DOWNLOAD);
        AudioService audio = service(AudioService.class);
        contextItem(row, DOWNLOAD_AND_PLAY);
        waitFor(audio::isPlaying);
        assertEquals(item(row).uri, audio.getCurrentItem().uri);
        // The track was fetched first, so it plays from the local file, not as a stream.
        assertFalse(audio.isStreaming());
    }

    @Test
    public void shareSendsTheTracksTitleAndUrl() throws Exception
    {
        open(4);
        AudioItem item = item(row(DOWNLOAD));
        contextItem(row(DOWNLOAD), SHARE);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text only has to contain the title and the URL; the rest of the wording is
        // not checked.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(item.title));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(item.uri));
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingTrackAndSaysSoWhenNonePlays() throws Exception
    {
        servePlaylist(20);
        // The three other rows plus 20 served streams make 23 rows, so the last index used below
        // is 22.
        open(23);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Nothing is playing yet, so the menu item only shows the no_current_track toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        int last = 22;
        rowView(last).performClick();
        waitFor(service(AudioService.class)::isPlaying);
        // Scrolling back to row 0 lets the list recycle row 22's holder; the null check proves the
        // jump below really scrolls.
        rowView(0);
        assertNull(list.findViewHolderForAdapterPosition(last));
        int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        waitFor(() -> list.findViewHolderForAdapterPosition(last) != null);
        // An unchanged toast count shows the second click scrolled without a toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void trackInfoOnTheLiveStreamShowsWhatTheStatusPageGives() throws Exception
    {
        open(4);
        contextItem(row(LIVE), TRACK_INFO);
        Dialog info = trackInfo();
        String[] status;
        // Reads the same status page the app reads, so the expected numbers come from the server
        // rather than being written into the test.
        try (InputStream page = new URL("http://127.0.0.1:" + RadioServer.port() + "/7.html").openStream())
        {
            String body = new String(page.readAllBytes(), StandardCharsets.ISO_8859_1);
            // The 6 skips the length of "<body>". The limit of 7 keeps any commas in the last
            // field, so for "3,1,7,50,5,96,A, B" the fields are 3, 1, 7, 50, 5, 96 and "A, B".
            // Field 0 is current listeners and field 4 unique listeners.
            status = body.substring(body.indexOf("<body>") + 6, body.indexOf("</body>")).split(",", 7);
        }
        String shoutcast = text(info, R.id.shoutcast_text);
        assertTrue(shoutcast.contains(app.getString(R.string.metadata_current_listeners, Integer.parseInt(status[0]), Integer.parseInt(status[4]))));
        assertTrue(shoutcast.contains(app.getString(R.string.metadata_bitrate, 128)));
        assertTrue(text(info, R.id.title_text).contains("Test Song"));
    }

    @Test
    public void trackInfoOnTheAssetShowsItsTags() throws Exception
    {
        open(4);
        int row = row(ASSET);
        // The asset lives under the playlist's folder, and the transform set in setUp makes this
        // descriptor the same key as the app's.
        AssetFileDescriptor asset = app.getAssets().openFd(service(AudioService.class).getPlaylist().folder + "/" + item(row).uri);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        contextItem(row, TRACK_INFO);
        Dialog info = trackInfo();
        assertEquals("Test Artist", text(info, R.id.artist_text));
        assertEquals("Test Album", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(item(row).description, text(info, R.id.description_text));
        // A file track has no status page, so the stream section's heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void screenRecreatedWhileAnAssetsTrackInfoIsFetchedComesBackBeforeItsList() throws Exception
    {
        open(4);
        // Choosing without the runMainThread pump leaves the info fetch pending, so the state is
        // saved while it runs.
        choose(row(ASSET), TRACK_INFO);
        Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        // The rebuilt screen gets the same intent and the saved bundle, as it would after a
        // configuration change.
        activity = Robolectric.buildActivity(station, activity.getIntent()).setup(state).get();
        // The system shows the saved progress dialog again while the list is still loading.
        activity.showDialog(3);
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The test passes once the recreated screen lists its 4 rows again with the restored
        // dialog up.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void failedStatusPageShowsNoShoutcastSectionAndIsNotAskedAgain() throws Exception
    {
        open(4);
        // The real server is stopped to free its port for a replacement that answers 404 to every
        // path.
        server.stop();
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), RadioServer.port()), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        broken.start();
        Dialog info;
        try
        {
            contextItem(row(LIVE), TRACK_INFO);
            info = trackInfo();
        }
        finally
        {
            broken.stop(0);
            // The real server is restarted in finally, so later tests and the second request below
            // have it back.
            server.start();
        }
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();
        contextItem(row(LIVE), TRACK_INFO);
        // The real server answers again here, so a hidden section means the failed status URL was
        // not fetched again.
        assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Opens the station from the launcher's list and waits for its rows. */
    private void open(int rows) throws Exception
    {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's list is taken as the first child of the content view.
        ListView stations = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String title = app.getString(id("string", "_activity_title"));
        for (int i = 0; i < stations.getCount(); i++)
        {
            // Every row whose text equals the station's title resource is clicked; the loop does
            // not stop at the first match.
            if (title.equals(stations.getItemAtPosition(i).toString()))
                stations.performItemClick(null, i, i);
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(station.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(station, intent).setup();
        activity = screen.get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list fills after playlist expansion, which runs in a started service, so the row
        // count is polled rather than read once.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        // The manager may still be saving the list it expanded, and the station adopts what it reports.
        for (int i = 0; i < 30; i++)
        {
            runMainThread();
            Thread.sleep(10);
        }
    }

    /** Creates the service, whose binder the system hands to whoever binds it with action. */
    private void bindable(Class<? extends Service> type, String action)
    {
        // Created now, before the screen exists, so the binder is in place when the activity binds
        // on startup.
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.put(type.getName(), service);
        // Only intents with this action, component and class get the binder, so the app must bind
        // with that exact action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.get().onBind(null));
    }

    /** Builds the row's context menu as a long press does and chooses the item of group. */
    private void contextItem(int row, int group) throws Exception
    {
        choose(row, group);
        // The pump afterwards starts whatever service the chosen item asked for.
        runMainThread();
    }

    private void choose(int row, int group) throws Exception
    {
        // Built by hand because Robolectric does not show a context menu on a long press;
        // createContextMenu fills it as the row's listener would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rowView(row).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++)
        {
            // The last item of the group wins if several share it; assertNotNull fails the test
            // when the row's menu has none.
            if (menu.getItem(i).getGroupId() == group)
                chosen = menu.getItem(i);
        }
        assertNotNull(chosen);
        activity.onContextItemSelected(chosen);
    }

    /** The user allows the app to write storage; the device lets it write system settings already. */
    private void grantSoundSettings()
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private View rowView(int row) throws Exception
    {
        // The scroll sits inside the poll because a holder exists only after layout, which needs
        // main-thread passes.
        waitFor(() -> {
            list.scrollToPosition(row);
            return list.findViewHolderForAdapterPosition(row) != null;
        });
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private int row(Predicate<AudioItem> kind)
    {
        // There is no upper bound, so every station must list a track of each kind used.
        for (int row = 0; ; row++)
        {
            if (kind.test(item(row)))
                return row;
        }
    }

    private AudioItem item(int row)
    {
        return ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** Waits for the track info dialog, which follows the progress dialog. */
    private Dialog trackInfo() throws Exception
    {
        // The progress dialog comes first and lacks title_text, so checking only for a showing
        // dialog could return it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private byte[] defaultSound(int type) throws Exception
    {
        // Reads through the content resolver the URI that RingtoneManager stores for the type.
        try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type)))
        {
            return in.readAllBytes();
        }
    }

    private static byte[] tone() throws Exception
    {
        return Files.readAllBytes(new File("stubs/radio/tone.wav").toPath());
    }

    private static String text(Object parent, int id)
    {
        // Looks in an Activity or a Dialog; any other parent fails the cast.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((Dialog) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private int id(String type, String suffix)
    {
        // Builds the station's resource name, for example Radio104128 plus "_track_titles" gives
        // Radio104128_track_titles. getIdentifier returns 0 when no such resource exists.
        return app.getResources().getIdentifier(station.getSimpleName() + suffix, type, app.getPackageName());
    }

    private <S extends Service> S service(Class<S> type)
    {
        // Works only for classes already in the map, through bindable or runMainThread.
        return type.cast(services.get(type.getName()).get());
    }

    /** Serves a .pls playlist of entries live streams in place of the folder's one. */
    private static void servePlaylist(int entries)
    {
        StringBuilder pls = new StringBuilder("[playlist]\nNumberOfEntries=" + entries + "\n");
        for (int i = 1; i <= entries; i++)
            pls.append("File").append(i).append("=http://127.0.0.1:").append(RadioServer.port()).append("/stream.wav\nTitle").append(i).append("=Live ").append(i).append("\n");
        server.put("/playlist.pls", "audio/x-scpls", pls.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void idleFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the services the app asked for, as the system would, and runs the main thread. */
    private void runMainThread() throws Exception
    {
        Intent intent;
        // Drains every pending start, since handling one intent can queue another.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            // Services the app starts but never binds get a controller on first start, reused for
            // later starts.
            if (!services.containsKey(name))
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            // withIntent plus startCommand delivers the intent as onStartCommand would receive it.
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        idleFor(10);
    }

    private void waitFor(BooleanSupplier done) throws Exception
    {
        // Up to 1000 rounds of pumping and 10 ms sleeps, about ten seconds, before the final
        // assert fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            runMainThread();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
