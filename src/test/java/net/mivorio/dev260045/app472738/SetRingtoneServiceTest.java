/*
 * Runs SetRingtoneService on an intent for a download that can't be fetched, and checks that the
 * service sends a single ERROR local broadcast. setUp registers a receiver for the service's
 * RINGTONE_SET and ERROR actions. The receiver strips the shared prefix and records each action in
 * order. request builds the intent with the prefixed extras, runs the service's handler directly,
 * then idles the main looper so queued broadcasts reach the receiver before the assertion.
 */
package net.mivorio.dev260045.app472738;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Prefix shared by the service's action names and extra keys; the receiver strips it to record
     * bare names such as "ERROR".
     */
    private static final String PREFIX = "net.mivorio.dev260045.app472738.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void setUp()
    {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The filter also carries CATEGORY_DEFAULT; the actions below still have to be listed in
        // it for the receiver to get them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void request(AudioItem item)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio104128/radio_playlist_472738_260045_104128");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the work synchronously on the test thread instead of on a worker, so
        // the broadcast is queued before the idle that follows.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingFileBroadcastsError()
    {
        request(new AudioItem("http://127.0.0.1:8765/missing.wav", "Missing", "", AudioItem.Type.DOWNLOAD));
        // Exactly one entry, so the failed fetch must produce ERROR and no RINGTONE_SET.
        assertEquals(Collections.singletonList("ERROR"), broadcasts);
    }
}
