package net.mivorio.dev260045.app472738;

import android.widget.Toast;

/**
* Unable to get any track information
*/
final class Radio104185UnableToGetInfoRunnable implements Runnable {
	////////////////////////////////////////////////////////////////////////////
	// Instance constants

	/** Reference back to the UI */
	final Radio104185 owner;

	////////////////////////////////////////////////////////////////////////////
	// Implementation

	/**
	* Construct the instance
	* 
	* @param owner // The Player instance
	*/
	Radio104185UnableToGetInfoRunnable(Radio104185 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Only dialog 3 is closed. The track info fields are not changed, so their previous values
		// stay.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
