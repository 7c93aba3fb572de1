package net.mivorio.dev260045.app472738;

/**
 * What a SHOUTcast server's status page (7.html) tells about its stream. empty() is one shared
 * instance that stands for "nothing known"; callers test for it by reference.
 */
final class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the stream is offline, otherwise online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static StreamInfo empty()
    {
        return EMPTY;
    }

    /** The song now playing; never null, empty when unknown. */
    String getSongTitle()
    {
        return songTitle;
    }
}
