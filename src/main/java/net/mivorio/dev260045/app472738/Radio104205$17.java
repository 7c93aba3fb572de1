/*
 * Shows dialog 2 for the captured item using only its title and description, after closing dialog
 * 3 and clearing the artist, album, year and Shoutcast fields.
 */
package net.mivorio.dev260045.app472738;

final class Radio104205$17 implements Runnable {
    final Radio104205 radio;
    final AudioItem item;

    Radio104205$17(final Radio104205 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.dismissTrackInfoProgress();
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Refreshed after all fields are reset, so the dialog opens with no values from a previous
        // item.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
