package net.mivorio.dev260045.app472738;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that {@link AudioCacheService} published under a cache file name to that file
 * of the app's private files, and answers each request once: SAVED, or ERROR when there is no
 * map or the write fails. Runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService
{
    static final String BROADCAST_SAVED = "net.mivorio.dev260045.app472738.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "net.mivorio.dev260045.app472738.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472738.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification of the cache saver and updater while they run in the foreground */
    static Notification savingNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = BROADCAST_ERROR;
        if (map != null)
        {
            try
            {
                map.writeTo(getFileStreamPath(fileName));
                action = BROADCAST_SAVED;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
