package net.mivorio.dev260045.app472738;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is a file: run it with a local path or an http(s) URL. The
 * callback gets null when the file cannot be read.
 */
class FileInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths)
    {
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // setDataSource(String) opens local files only
            if (path.startsWith("http://") || path.startsWith("https://"))
            {
                retriever.setDataSource(path, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(path);
            }
        }
        catch (RuntimeException e)
        {
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
