/*
 * Stream-info callback that holds a Radio104201 and one AudioItem and forwards a result for that
 * item to Radio104201.showTrackInfo.
 */
package net.mivorio.dev260045.app472738;

final class Radio104201$15 implements StreamInfoTask.DialogCallback
{
    final Radio104201 radio;
    final AudioItem item;

    Radio104201$15(Radio104201 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml; other errors are ignored.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        Radio104201.showTrackInfo(radio, item, streaminfo);
    }
}
