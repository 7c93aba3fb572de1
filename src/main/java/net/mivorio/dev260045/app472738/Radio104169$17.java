/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast blank.
 */
package net.mivorio.dev260045.app472738;

final class Radio104169$17 implements Runnable {
	final Radio104169 radio;
	final AudioItem item;
	
	Radio104169$17(Radio104169 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideTrackInfoProgress();
		// Unlike the trackInfo callback, prepareTrackInfoDialog runs here before the fields are
		// assigned.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
