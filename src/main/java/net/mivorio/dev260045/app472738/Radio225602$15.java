/*
 * Stream-info callback bound to one Radio225602 and one AudioItem: stream info is passed with that
 * item to showTrackInfo, and errors only update lastBadHtml, with no other reaction to a failure.
 */
package net.mivorio.dev260045.app472738;

final class Radio225602$15 implements StreamInfoTask.DialogCallback
{
    final Radio225602 radio;
    final AudioItem item;

    Radio225602$15(Radio225602 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only error codes -3 and -1 record the message
        if (code != -3 && code != -1)
        {
            return;
        } else
        {
            radio.lastBadHtml = message;
            return;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        radio.showTrackInfo(item, info);
    }

}
