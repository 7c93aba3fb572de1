package net.mivorio.dev260045.app472738;

final class Radio104173$17 implements Runnable {
	final Radio104173 radio;
	final AudioItem item;

	Radio104173$17(Radio104173 opt, AudioItem itm) {
		this.radio = opt;
		this.item = itm;
	}

	@Override
	public final void run() {
		/* Finished getting track info, so remove the progress box */
		radio.removeDialog(3);
		radio.hideProgress();
		// Unlike the callback with track info, the display is refreshed before the text fields are
		// filled.
		radio.updateDisplay();

		/* Get the text to display */
		radio.trackInfoTitle = item.title;
		// No track info is available on this path, so only the item's own title and description
		// are shown.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		/* Finish the display */
		radio.prepareTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
