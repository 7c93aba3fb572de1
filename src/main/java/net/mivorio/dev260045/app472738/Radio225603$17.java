/*
 * Shows dialog 2 for one item after removing dialog 3, filling only the title and description and
 * leaving every other track-info field empty.
 */
package net.mivorio.dev260045.app472738;

final class Radio225603$17 implements Runnable {
final Radio225603 radio;
 final AudioItem item;
Radio225603$17(Radio225603 radio, AudioItem item) {
this.radio = radio;
this.item = item;
}
@Override
public final void run() {
radio.removeDialog(3);
radio.hideTrackInfoLoading();
// Here the dialog is prepared before the fields are set and the views refreshed.
radio.prepareTrackInfoDialog();
radio.trackInfoTitle = item.title;
radio.trackInfoArtist = "";
radio.trackInfoAlbum = "";
radio.trackInfoYear = "";
radio.trackInfoShoutcast = "";
radio.trackInfoDescription = item.description;
radio.refreshTrackInfoViews();
radio.showingTrackInfo = true;
radio.showDialog(2);
}
}
