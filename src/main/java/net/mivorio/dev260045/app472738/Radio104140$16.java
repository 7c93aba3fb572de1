/*
 * Handles a finished track-info lookup: closes dialog 3, clears the task reference, fills the
 * radio's track-info fields from the result and the item, then opens dialog 2 to show them.
 */
package net.mivorio.dev260045.app472738;

final class Radio104140$16
        implements TrackInfoCallback
{

    Radio104140$16(Radio104140 radio104140, AudioItem audioitem)
    {
        radio = radio104140;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank, so only the
        // item's title and description appear.
        if(!(trackinfo == null))
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Reset before showDialog(2) so a value from an earlier display does not carry over.
        radio.trackInfoYScroll = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio104140 radio;

}
