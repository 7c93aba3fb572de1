/*
 * Track-info callback for one item: it closes dialog 3 and clears the metadata task and pending
 * item, then fills the activity's fields from the item and the result before opening dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104228$16 implements TrackInfoCallback {

	final Radio104228 radio;
	final AudioItem item;

	Radio104228$16(Radio104228 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier item are not
		// shown.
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}

}
