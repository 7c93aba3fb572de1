/*
 * Makes the chosen track the default ringtone, notification sound or alarm, and reports the
 * outcome as a local broadcast. Each intent is handled on the IntentService worker thread: the
 * track is opened as an asset or as the cached download, the sound type picks a public folder and
 * a media store flag, and the bytes are copied into a new media store entry. Android Q and later
 * let the media store create the file; older versions get a file written directly and registered
 * by path. The resulting content URI becomes the default for that type.
 */
package net.mivorio.dev260045.app472738;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm. The track (an asset at
 * folder + "/" + uri, or the file the audio cache downloaded) is copied to the public folder of
 * that sound type and entered in the media store. Reports RINGTONE_SET, or ERROR when it fails.
 */
public class SetRingtoneService extends IntentService
{
    private static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app472738.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        // Names the worker thread that runs onHandleIntent.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless a default is actually set, so every failure path, including a null
        // insert, reports ERROR.
        String action = BROADCAST_ERROR;
        try
        {
            InputStream in;
            if (item.isAsset())
            {
                in = getAssets().open(folder + "/" + item.uri);
            }
            else
            {
                // The audio cache downloads each track to the path it makes from its URI.
                in = new FileInputStream(new AudioCacheMap(null).createPath(item.uri));
            }
            // Ringtone values are the fallback, so any type other than notification or alarm uses
            // the ringtone folder and flag.
            String directory = Environment.DIRECTORY_RINGTONES;
            String column = MediaStore.Audio.Media.IS_RINGTONE;
            if (type == RingtoneManager.TYPE_NOTIFICATION)
            {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
            }
            else if (type == RingtoneManager.TYPE_ALARM)
            {
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
            }
            // The file keeps the URI's last segment, e.g. "sounds/bell.mp3" gives "bell.mp3",
            // whose "mp3" extension gives the MIME type "audio/mpeg".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Flags the row with the chosen sound type and not as music.
            values.put(column, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    // The media store makes the file in the public folder, and the copy goes into it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null URI from insert skips the copy and leaves uri null, so no default is
                    // set.
                    if (uri != null)
                    {
                        copy(in, resolver.openOutputStream(uri));
                    }
                }
                else
                {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs is ignored; a folder that cannot be made shows up as an
                    // IOException from FileOutputStream.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // A file set before has a row already; it is replaced.
                    resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
            finally
            {
                // The input is closed on both branches and on failure; copy closes the output
                // itself.
                in.close();
            }
            if (uri != null)
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        }
        catch (IOException e)
        {
            // Only I/O failures are caught; the ERROR action chosen above is still broadcast.
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // With this category on the intent, a receiver's filter must list CATEGORY_DEFAULT to
        // match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Closes out but not in, which the caller owns.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream; each pass writes only the count bytes it read.
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
    }
}
