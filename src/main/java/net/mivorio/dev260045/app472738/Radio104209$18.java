/*
 * Removes dialog 3 from the outer object and shows a long toast saying the track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio104209$18 implements Runnable
{
	final Radio104209 outer;

    Radio104209$18 (Radio104209 off)
    {
        outer = off;
    }

    @Override
    public final void run()
    {
		outer.removeDialog(3);
        android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
