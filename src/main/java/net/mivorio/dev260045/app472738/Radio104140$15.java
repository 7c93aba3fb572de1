/*
 * Forwards a stream-info result for the captured item to its Radio104140 screen through
 * showStreamInfo.
 */
package net.mivorio.dev260045.app472738;

final class Radio104140$15
        implements net.mivorio.dev260045.app472738.StreamInfoTask.DialogCallback
{

    Radio104140$15(Radio104140 radio104140, AudioItem audioitem)
    {
        radio = radio104140;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text s in lastBadHtml; every other code is ignored.
        if (i != -3 && i != -1)
            return;
        radio.lastBadHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.showStreamInfo(item, streaminfo);
    }

    final AudioItem item;
    final Radio104140 radio;

}
