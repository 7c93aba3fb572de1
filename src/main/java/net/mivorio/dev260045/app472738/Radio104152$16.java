/*
 * Fills Radio104152's trackInfo fields from the AudioItem and any returned TrackInfo, clears the
 * pending task, closes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104152$16 implements TrackInfoCallback {

    final Radio104152 radio;
    final AudioItem item;

    Radio104152$16(Radio104152 arg1, AudioItem audio) {
        radio = arg1;
        item = audio;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Reset so the dialog opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
