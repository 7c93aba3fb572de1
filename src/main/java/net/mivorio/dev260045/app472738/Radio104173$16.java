package net.mivorio.dev260045.app472738;

final class Radio104173$16 implements TrackInfoCallback {
	final Radio104173 radio;
	final AudioItem item;

	Radio104173$16(Radio104173 opt, AudioItem itm) {
		this.radio = opt;
		this.item = itm;
	}

	/* Success callback */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		/* Finished getting track info, so remove the progress box */
		radio.removeDialog(3);
		radio.hideProgress();

		/* Get the text to display */
		radio.trackInfoTitle = item.title;
		// A null result still opens the info dialog, with artist, album and year set to empty
		// strings rather than left over from an earlier item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else  {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for these items.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		/* Finish the display */
		radio.prepareTrackInfoText();
		radio.showingTrackInfo = true;
		radio.updateDisplay();
		radio.showDialog(2);
	}
}
