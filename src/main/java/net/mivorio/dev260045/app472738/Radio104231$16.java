/*
 * Fills the track-info fields of Radio104231 for one audio item from a lookup result, with blanks
 * when the result is null, then removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104231$16 implements TrackInfoCallback {
    final Radio104231 radio;
    final AudioItem item;

    Radio104231$16(Radio104231 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing only the item's title and description.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
