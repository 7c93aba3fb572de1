/*
 * Shows dialog 2 for the item with only its title and description, after closing dialog 3 and
 * clearing the task and item references.
 */
package net.mivorio.dev260045.app472738;

final class Radio104152$17 implements Runnable {

    final Radio104152 radio;
    final AudioItem item;

    Radio104152$17(Radio104152 arg1, AudioItem audio) {
        radio = arg1;
        item = audio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // No track details exist on this path, so every detail field is blanked.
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
