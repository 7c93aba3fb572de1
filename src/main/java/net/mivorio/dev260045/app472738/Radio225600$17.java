/*
 * Runnable that removes dialog 3, resets the track-info state and views, and shows dialog 2 with
 * only the item's title and description. Artist, album, year and the shoutcast field are left
 * blank.
 */
package net.mivorio.dev260045.app472738;

final class Radio225600$17
        implements Runnable {

    final Radio225600 radio;
    final AudioItem item;

    Radio225600$17(Radio225600 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.resetTrackInfoViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.bindTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
