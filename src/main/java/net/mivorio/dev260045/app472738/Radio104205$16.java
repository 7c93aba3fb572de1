/*
 * Fills the radio's track-info fields from a finished track lookup for the captured item, then
 * closes dialog 3 and its progress indicator and shows dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104205$16 implements TrackInfoCallback {
    final Radio104205 radio;
    final AudioItem item;

    Radio104205$16(final Radio104205 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.dismissTrackInfoProgress();
        this.radio.trackInfoTitle = this.item.title;
        // When the lookup returns null, artist, album and year become empty strings, so no values
        // from an earlier item are shown.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The views are refreshed only after every field is set and before dialog 2 opens, so the
        // dialog shows the new values.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
