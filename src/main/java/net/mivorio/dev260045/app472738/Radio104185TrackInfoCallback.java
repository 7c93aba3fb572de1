package net.mivorio.dev260045.app472738;

/**
* Track info fetch callback
*/
final class Radio104185TrackInfoCallback implements TrackInfoCallback {
	////////////////////////////////////////////////////////////////////////////
	// Instance constants

	/** Reference back to the UI */
	final Radio104185 owner;

	/** Current playlist item */
	final AudioItem item;

	////////////////////////////////////////////////////////////////////////////
	// Implementation

	/**
	* Construct the instance
	* 
	* @param owner The Player instance
	* @param item The current playlist item
	*/
	Radio104185TrackInfoCallback(Radio104185 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// removeDialog discards dialog 3 rather than hiding it, so it is built anew the next time
		// it is shown.
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		// A null result still shows dialog 2, with artist, album and year blanked rather than left
		// over from an earlier item.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.clearTrackInfo();
		owner.showDialog(2);
	}
}
