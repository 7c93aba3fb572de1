/*
 * Fills the Radio225603 track-info fields for one item from a lookup result and shows dialog 2
 * after removing dialog 3; title and description always come from the item itself.
 */
package net.mivorio.dev260045.app472738;

final class Radio225603$16 implements TrackInfoCallback {
final Radio225603 radio;
 final AudioItem item;
Radio225603$16(Radio225603 radio, AudioItem item) {
this.radio = radio;
this.item = item;
}
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
radio.removeDialog(3);
radio.hideTrackInfoLoading();
radio.trackInfoTitle = item.title;
// A null result still shows the dialog, with artist, album and year left empty.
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
// The fields are set first so the refreshed views show this item's values.
radio.refreshTrackInfoViews();
radio.showingTrackInfo = true;
radio.prepareTrackInfoDialog();
radio.showDialog(2);
}
}
