/*
 * Shows the track info dialog with only the item's title and description, other fields blank;
 * unlike the TrackInfoCallback, it saves state before setting these fields.
 */
package net.mivorio.dev260045.app472738;

final class Radio104193$17 implements Runnable {
    final Radio104193 radio;
    final AudioItem item;
    
    Radio104193$17(Radio104193 radio104193, AudioItem audioItem) {
        this.radio = radio104193;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopRefreshSpinner();
        radio.saveTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
