/*
 * Runnable that closes dialog 3, clears the metadata task and pending item, and fills the
 * track-info fields from the item alone, leaving artist, album, year and shoutcast blank, before
 * opening dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104228$17 implements Runnable {

	final Radio104228 radio;
	final AudioItem item;

	Radio104228$17(Radio104228 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingItem = null;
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
