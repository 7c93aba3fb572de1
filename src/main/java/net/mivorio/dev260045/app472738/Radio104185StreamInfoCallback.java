package net.mivorio.dev260045.app472738;

/**
* Stream info fetch callback
*/
final class Radio104185StreamInfoCallback implements StreamInfoTask.DialogCallback {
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
	* @param owner // The Player instance
	* @param item // The current playlist item
	*/
	Radio104185StreamInfoCallback(Radio104185 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Other failure statuses are ignored and leave lastBadHtml holding its previous value.
	 */
	@Override
	public final void onError(String html, int httpStatus) {
		// Only statuses -3 and -1 keep the returned HTML
		if (httpStatus == -3 || httpStatus == -1) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		// Shows the item given at construction, even if playback has moved to another item since
		// the fetch began.
		owner.showTrackInfo(item, streamInfo);
	}
}
