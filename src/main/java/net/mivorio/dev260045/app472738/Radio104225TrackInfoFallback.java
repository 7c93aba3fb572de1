/*
 * Runnable that shows dialog 2 with only the item's title and description, and blank artist,
 * album, year and shoutcast fields. Unlike the callback path, savePlaybackState runs before the
 * fields and showingTrackInfo are set.
 */
package net.mivorio.dev260045.app472738;

final class Radio104225TrackInfoFallback implements Runnable {
    final Radio104225 radio;
    final AudioItem item;

    Radio104225TrackInfoFallback(final Radio104225 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio104225.updateTrackInfoViews(radio);
        Radio104225.savePlaybackState(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio104225.resetTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }


}
