/*
 * Opens dialog 2 for an item without any lookup result: closes dialog 3, clears the task and item
 * references, takes title and description from the item and blanks the other track-info fields.
 */
package net.mivorio.dev260045.app472738;

final class Radio104140$17
        implements Runnable
{

    Radio104140$17(Radio104140 radio104140, AudioItem audioitem)
    {
        radio = radio104140;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoYScroll = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio104140 radio;

}
