package net.mivorio.dev260045.app472738;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups a screen runs for its track-info dialog. The screen holds the
 * running lookup in one field to cancel it; a cancelled lookup calls back nothing. Every result
 * reaches its callback on the main thread, in onPostExecute.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Reads the tags of the source already set on retriever and releases it. Tags the source
     * lacks are null.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        try
        {
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
        finally
        {
            release(retriever);
        }
    }

    /** release() declares IOException on newer API levels only. */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
