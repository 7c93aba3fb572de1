/*
 * Handles the stream-info lookup for one audio item: a result is passed with the item to
 * radio.fetchTrackInfo, and the string of error codes -3 and -1 is kept in radio.lastHtml while
 * other codes are ignored.
 */
package net.mivorio.dev260045.app472738;

final class Radio104219$15
  implements StreamInfoTask.DialogCallback
{

Radio104219$15(Radio104219 radio104219, AudioItem audioitem)
{
    this.radio = radio104219;
    item = audioitem;
}

@Override
public final void onError(String s, int i)
{
    switch (i)
    {
    case -2: 
    default:
        break;

    case -3: 
        radio.lastHtml = s;
        break;

    case -1: 
        radio.lastHtml = s;
        break;
    }
}

@Override
public final void onStreamInfo(StreamInfo streaminfo)
{
    radio.fetchTrackInfo(this.item, streaminfo);
}

final Radio104219 radio;
final AudioItem item;
}
