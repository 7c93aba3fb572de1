package net.mivorio.dev260045.app472738;

/**
* Display track information using the Description field
*/
final class Radio104185ShowTrackInfoRunnable implements Runnable {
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
	Radio104185ShowTrackInfoRunnable(Radio104185 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
		owner.clearTrackInfo();
		// Only the title and description come from the item. The other fields are blanked because
		// there is no lookup result here.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// Set before showDialog(2), so the flag is already true when the dialog is created.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
