/*
 * When track info arrives, fills the activity's track-info fields and shows dialog 2 in place of
 * dialog 3. A null TrackInfo blanks artist, album and year. Title and description always come from
 * the captured AudioItem, and the shoutcast field is always cleared.
 */
package net.mivorio.dev260045.app472738;

final class Radio104225TrackInfoCallback implements TrackInfoCallback {
    final Radio104225 radio;
    final AudioItem item;

    Radio104225TrackInfoCallback(final Radio104225 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio104225.updateTrackInfoViews(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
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
        Radio104225.resetTrackInfo(radio);
        // Set before savePlaybackState runs, which is the reverse of the fallback path.
        radio.showingTrackInfo = true;
        Radio104225.savePlaybackState(radio);
        radio.showDialog(2);
    }


}
