/*
 * Loads a saved audio cache on the service's worker thread, one request at a time, and reports the
 * outcome on the local broadcast manager. The map is published before LOADED is sent, so a
 * receiver of LOADED can fetch it from AudioCacheService.
 */
package net.mivorio.dev260045.app472738;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into an {@link AudioCacheMap}, publishes it with
 * {@link AudioCacheService#putCacheMap} and then broadcasts LOADED; FILE_NOT_FOUND or ERROR when
 * it can't. Every answer carries the file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService
{
    static final String BROADCAST_LOADED = "net.mivorio.dev260045.app472738.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "net.mivorio.dev260045.app472738.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "net.mivorio.dev260045.app472738.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472738.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev260045.app472738.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as ERROR and changes only once a step succeeds; a null or empty name skips all
        // reading.
        String action = BROADCAST_ERROR;
        if (fileName != null && fileName.length() > 0)
        {
            File file = getFileStreamPath(fileName);
            if (!file.exists())
            {
                action = BROADCAST_FILE_NOT_FOUND;
            }
            else
            {
                try
                {
                    // A wrong format number or a read failure throws IOException before the action
                    // changes, so the answer stays ERROR.
                    AudioCacheService.putCacheMap(fileName, AudioCacheMap.readFrom(file));
                    action = BROADCAST_LOADED;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcast = new Intent(action);
        // With this category, only filters that list CATEGORY_DEFAULT match the broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Echoed back, false when absent, so the receiver knows what the request asked for.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
