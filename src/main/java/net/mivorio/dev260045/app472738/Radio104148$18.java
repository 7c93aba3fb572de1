package net.mivorio.dev260045.app472738;

import android.widget.Toast;

/** Closes the progress dialog and reports that no track info could be fetched. */
final class Radio104148$18 implements Runnable
{
	final Radio104148 outer;

	Radio104148$18(Radio104148 paramRadio104148)
	{
		outer = paramRadio104148;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast is shown. A duration of 1 is Toast.LENGTH_LONG.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
