/*
 * Handles the track-info result for one AudioItem. It closes dialog 3, stops the track-info and
 * stream-info tasks, fills the activity's trackInfo fields from the result and the item, adds a
 * history entry, and then shows dialog 2. A null result blanks artist, album and year, and the
 * shoutcast field is always cleared.
 */
package net.mivorio.dev260045.app472738;

final class Radio104181$16 implements TrackInfoCallback
{
    final Radio104181 radio;
    final AudioItem item;

    Radio104181$16(Radio104181 radio, AudioItem audioitem)
    {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
                radio.removeDialog(3);
                radio.stopTrackInfoTask();
                radio.trackInfoTitle = item.title;
                if(trackInfo != null)
                {
                    radio.trackInfoArtist = trackInfo.artist;
                    radio.trackInfoAlbum = trackInfo.album;
                    radio.trackInfoYear = trackInfo.year;
                } else
                {
                    radio.trackInfoArtist = "";
                    radio.trackInfoAlbum = "";
                    radio.trackInfoYear = "";
                }
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.stopStreamInfoTask();
                radio.showingTrackInfo = true;
                // History is added only after all the fields are set, and showDialog(2) comes
                // last, once they hold their values.
                radio.addToHistory();
                radio.showDialog(2);
    }

}
