package net.mivorio.dev260045.app472738;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app472738.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer the current one: the entry KEY
 * gets the file PATH, is kept and DOWNLOADED, and the file is saved. Answers SAVED with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR with KEY. Runs in the
 * foreground, as it is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String BROADCAST_SAVED = "net.mivorio.dev260045.app472738.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "net.mivorio.dev260045.app472738.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev260045.app472738.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "net.mivorio.dev260045.app472738.extra.KEY";
    static final String EXTRA_PATH = "net.mivorio.dev260045.app472738.extra.PATH";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast = new Intent(BROADCAST_ERROR);
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null)
        {
            try
            {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null)
                    map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                map.setPath(key, path);
                map.setSaved(key, true);
                map.setState(key, CacheState.DOWNLOADED);
                map.writeTo(file);
                broadcast = new Intent(BROADCAST_SAVED);
                broadcast.putExtras(intent.getExtras());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
