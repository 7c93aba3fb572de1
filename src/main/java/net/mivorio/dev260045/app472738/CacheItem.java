package net.mivorio.dev260045.app472738;

/**
 * One entry of the audio cache: where the track's file is kept, whether it is kept, and the
 * track's last download or playback state.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        STREAMING, PLAYING, PAUSED, STOPPED
    }

    public boolean saved;
    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
