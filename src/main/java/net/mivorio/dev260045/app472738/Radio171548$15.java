/*
 * Receives the result of a stream-info request for one AudioItem. On error codes -1 and -3 the
 * returned HTML is kept in the activity's lastHtml, other codes are dropped, and stream info goes
 * to showTrackInfo.
 */
package net.mivorio.dev260045.app472738;

final class Radio171548$15
    implements StreamInfoTask.DialogCallback
{

    final Radio171548 radio;
    final AudioItem item;

    Radio171548$15(Radio171548 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int resultCode)
    {
        switch (resultCode)
        {
        case -2: 
        default:
            return;

        case -1:
        case -3:
            break;
        }
        radio.lastHtml = html;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        radio.showTrackInfo(item, info);
    }
}
