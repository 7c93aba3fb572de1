/*
 * Passes the results of a stream info lookup for one audio item to Radio225601: info goes to
 * showTrackInfo, and an error with task id -3 or -1 stores the URL in lastCheckedUrl, while other
 * ids are ignored.
 */
package net.mivorio.dev260045.app472738;

final class Radio225601$15 implements StreamInfoTask.DialogCallback {

    final Radio225601 radio;
    final AudioItem   item;

    Radio225601$15(Radio225601 radio, AudioItem item)
    {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void onError(String cancelledUrl, int cancelledTaskId)
    {
        switch(cancelledTaskId)
        {
        case -3:
        case -1:
            radio.lastCheckedUrl = cancelledUrl;
            break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }
}
