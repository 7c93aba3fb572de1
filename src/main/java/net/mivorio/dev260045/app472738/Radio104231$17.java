/*
 * Shows track info for one item without lookup data: it removes dialog 3, clears the task and
 * pending item, fills only the title and description, and then opens dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104231$17 implements Runnable {
    final Radio104231 radio;
    final AudioItem item;

    Radio104231$17(Radio104231 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
