/*
 * Fills Radio225601's track info fields for one audio item from a TrackInfo result, removes dialog
 * 3 and shows dialog 2. Title and description always come from the item. Artist, album and year
 * come from the result, or are blank when it is null, and the shoutcast field is always cleared.
 */
package net.mivorio.dev260045.app472738;

final class Radio225601$16 implements TrackInfoCallback {

    final Radio225601 radio;
    final AudioItem   item;

    Radio225601$16(Radio225601 radio, AudioItem item)
    {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.resetShowTrackInfoFlags();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setShowTrackInfoDialogText();
        radio.showingTrackInfo = true;
        radio.updatePlayPauseButton();
        radio.showDialog(2);
    }
}
