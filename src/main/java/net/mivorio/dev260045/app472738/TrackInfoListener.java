/*
 * Fills the Radio104222 track-info fields from the item's title and description and, when given,
 * the fetched artist, album and year, then replaces dialog 3 with dialog 2. Shoutcast text is
 * always cleared and the scroll position reset to 0.
 */
package net.mivorio.dev260045.app472738;

/** Shows the track info dialog once track info for an item arrives. */
final class TrackInfoListener implements TrackInfoCallback {
    final AudioItem item;
    final Radio104222 radio;

    TrackInfoListener(Radio104222 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Hide wait info, show track info.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            // A null result still opens the dialog, with empty artist, album and year replacing
            // any values left from an earlier track.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
