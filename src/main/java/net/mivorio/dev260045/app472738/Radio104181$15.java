/*
 * Callback given to a StreamInfoTask for one AudioItem: stream info is passed to fetchTrackInfo
 * together with that item, and error codes -3 and -1 keep the message in lastBadHtml.
 */
package net.mivorio.dev260045.app472738;

final class Radio104181$15 implements StreamInfoTask.DialogCallback
{
    final Radio104181 radio;
    final AudioItem item;

    Radio104181$15(Radio104181 radio, AudioItem audioitem)
    {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = message;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.fetchTrackInfo(item, streaminfo);
    }

}
