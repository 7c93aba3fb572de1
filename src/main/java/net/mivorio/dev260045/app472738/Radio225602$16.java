/*
 * Track-info callback that removes dialog 3, fills the radio's trackInfo fields from the bound
 * AudioItem's title and description and from the received TrackInfo, then shows dialog 2. A null
 * TrackInfo clears artist, album and year to empty strings instead of leaving earlier values.
 */
package net.mivorio.dev260045.app472738;

final class Radio225602$16 implements TrackInfoCallback
{
    final Radio225602 radio;
    final AudioItem item;

    Radio225602$16(Radio225602 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.updateWindowLocks();
        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared whether or not info arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setPlayerText();
        radio.showingTrackInfo = true;
        radio.disableFlipping();
        radio.showDialog(2);
    }

}
