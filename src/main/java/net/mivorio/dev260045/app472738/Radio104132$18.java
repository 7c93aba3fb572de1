/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio104132$18
	implements Runnable
{
	final Radio104132 radio;

	Radio104132$18(Radio104132 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
