/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * outer activity as context.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio104197$18
implements Runnable
{
	final Radio104197 outer;

	Radio104197$18(Radio104197 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
