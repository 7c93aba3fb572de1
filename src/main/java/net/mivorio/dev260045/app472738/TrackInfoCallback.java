package net.mivorio.dev260045.app472738;

/** Receives the result of an AssetInfoTask or FileInfoTask on the main thread. */
interface TrackInfoCallback
{
    /** info is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
