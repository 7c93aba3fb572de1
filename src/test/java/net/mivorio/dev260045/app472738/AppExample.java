/*
 * Runs the app end to end under Robolectric: a local RadioServer serves the files in stubs/radio
 * plus a live stream, the audio and cache services are built in advance so the app's binds reach
 * their binders, and the test clicks from the launcher into station 104128 and plays its first
 * row. The services map is shared by bindable and waitFor. bindable adds the services the app
 * binds to, and waitFor builds any other service the app starts and hands it each start intent.
 * The finally block destroys every service in the map and stops the server, even when a wait
 * fails.
 */
package net.mivorio.dev260045.app472738;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example: Robolectric is the device. It starts the stand-in radio server, lets the
 * media player play every data source, launches the app, opens station 104128 from the launcher,
 * plays its first track and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample
{
    /**
     * The application context resolves string resources, and through its shadow it routes binds
     * and records the services the app starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, the same string waitFor reads from
     * intent.getComponent().getClassName(), so a service built by bindable receives later start
     * intents instead of being built a second time.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void station104128Plays() throws Exception
    {
        RadioServer server = new RadioServer();
        server.putFolder(new File("stubs/radio"));
        // Besides the folder's files, the server offers /stream.wav under the title Mivorio live.
        server.setStream("/stream.wav", "Mivorio live", 128);
        server.start();
        try
        {
            // Every data source reports a 60000 ms duration and a preparation delay of 0, so any
            // URI the player is given prepares instead of failing as an unknown source.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            // Both registrations happen before any activity is built, so a bind the activities
            // make during setup already finds a binder.
            bindable(AudioService.class, "net.mivorio.dev260045.app472738.audio.action.START");
            bindable(AudioCacheService.class, "net.mivorio.dev260045.app472738.AudioCache.action.START");

            Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Assumes the launcher's first content child is the station ListView; a different
            // layout makes this cast throw ClassCastException.
            ListView stations = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            // The loop does not stop at the first match, so every row with the station's title is
            // clicked, but only the first started activity is used below.
            for (int i = 0; i < stations.getCount(); i++)
            {
                if (stations.getItemAtPosition(i).toString().equals(app.getString(R.string.Radio104128_activity_title)))
                    stations.performItemClick(null, i, i);
            }
            // Robolectric only records the activity the launcher asks for, so that intent is
            // replayed here into a real Radio104128 build.
            Activity station = Robolectric.buildActivity(Radio104128.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
            RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
            // The station fills its list in the background, so this polls until the adapter exists
            // and holds four rows.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            // The service instance comes from the map because bindable already created it; the
            // click above does not build a new one.
            AudioService audio = (AudioService) services.get(AudioService.class.getName()).get();
            // isPlaying turns true only after waitFor has delivered the started-service intents
            // and run the main looper.
            waitFor(audio::isPlaying);

            System.out.println("Screen: " + station.getTitle());
            for (int row = 0; row < list.getAdapter().getItemCount(); row++)
            {
                ViewGroup view = (ViewGroup) list.findViewHolderForAdapterPosition(row).itemView;
                System.out.println("  " + ((TextView) view.findViewById(R.id.row_title)).getText() + "  "
                        + ((TextView) view.findViewById(R.id.row_state)).getText());
            }
            System.out.println("Now playing: " + ((TextView) station.findViewById(R.id.track_title)).getText()
                    + "  " + ((TextView) station.findViewById(R.id.time_current)).getText());
        }
        finally
        {
            for (ServiceController<? extends Service> service : services.values())
                service.destroy();
            server.stop();
        }
    }

    /** Creates the service, whose binder the system hands to whoever binds it with action. */
    private void bindable(Class<? extends Service> type, String action)
    {
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.put(type.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.get().onBind(null));
    }

    /** Runs the services the app starts, as the system would, and the main thread, until done. */
    private void waitFor(BooleanSupplier done) throws Exception
    {
        // At most 1000 rounds. Each round delivers every queued start intent, then advances the
        // main looper by 10 ms of simulated time and sleeps 10 ms of real time so that background
        // threads such as the server can progress, which gives a limit of about 10 seconds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
            {
                String name = intent.getComponent().getClassName();
                // Services the app starts without binding first are built by reflection from the
                // class name in the intent.
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                // The round counter i is the start id, so intents delivered in the same round
                // share an id.
                services.get(name).withIntent(intent).startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        if (!done.getAsBoolean())
            throw new AssertionError("the app did not get there");
    }
}
