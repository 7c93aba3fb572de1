package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio104173$18 implements Runnable {
	final Radio104173 radio;

	Radio104173$18(Radio104173 opt) {
		this.radio = opt;
	}

	/**
	 * Unlike the other track-info completions, this one neither hides progress nor opens the info
	 * dialog; it only shows a toast.
	 */
	@Override
	public final void run() {
		/* Finished getting track info, so remove the progress box */
		radio.removeDialog(3);

		/* Show a toast if we couldn't find the track info */
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
