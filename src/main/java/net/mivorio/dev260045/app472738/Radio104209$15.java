/*
 * Stream-info callback bound to one item: error codes -3 and -1 store the result string in the
 * outer object's lastHtml, other codes are ignored, and success shows track info for the item.
 */
package net.mivorio.dev260045.app472738;

final class Radio104209$15 implements StreamInfoTask.DialogCallback
{
    final AudioItem item;
	final Radio104209 outer;

    Radio104209$15 (Radio104209 off, AudioItem audioitem)
    {
        outer = off;
        item = audioitem;
    }

    @Override
    public final void onError (String sResult, int i)
    {
        switch (i)
        {
        default:
            break;

        case -3:
        case -1:
            outer.lastHtml = sResult;
            break;
        }
    }

    @Override
    public final void onStreamInfo (StreamInfo streaminfo)
    {
        outer.showTrackInfo(item, streaminfo);
    }
}
