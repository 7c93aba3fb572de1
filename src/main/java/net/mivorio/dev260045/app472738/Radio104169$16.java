/*
 * After removing dialog 3 and hiding the progress, fills the radio's track info fields from the
 * item and trackInfo, using empty strings when trackInfo is null, then shows dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104169$16 implements TrackInfoCallback {
	final Radio104169 radio;
	final AudioItem item;
	
	Radio104169$16(Radio104169 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideTrackInfoProgress();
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
		// Shoutcast text is cleared whatever the lookup returned.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
