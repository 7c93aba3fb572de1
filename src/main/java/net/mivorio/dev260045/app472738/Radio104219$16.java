/*
 * Receives track info for one item, then closes dialog 3, fills the radio's track-info fields from
 * the item and the result, marks track info as showing and opens dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104219$16
  implements TrackInfoCallback
{

Radio104219$16(Radio104219 radio104219, AudioItem audioitem)
{
    this.radio = radio104219;
    item = audioitem;
}

@Override
public final void onTrackInfo(TrackInfo trackinfo)
{
    radio.removeDialog(3);
    radio.startScrollTrackInfo();
    radio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (trackinfo != null)
    {
        radio.trackInfoArtist = trackinfo.artist;
        radio.trackInfoAlbum = trackinfo.album;
        radio.trackInfoYear = trackinfo.year;
    }
    else
    {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.stopScrollTrackInfo();
    radio.showingTrackInfo = true;
    // This clears the pending item.
    radio.onTrackInfoChanged();
    radio.showDialog(2);
}

final Radio104219 radio;
final AudioItem item;
}
