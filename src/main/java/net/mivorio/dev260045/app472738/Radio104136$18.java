/*
 * Runnable that dismisses dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio104136$18 implements Runnable
{
	Radio104136$18(Radio104136 radio) {
		outer = radio;
	}
	
	@Override
	public final void run()
	{
	    outer.removeDialog(3);

	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio104136 outer;
}
