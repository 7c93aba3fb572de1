/*
 * Closes dialog 3 and shows a long toast that track info could not be fetched, leaving the
 * track-info fields unchanged.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio104140$18
        implements Runnable
{

    Radio104140$18(Radio104140 radio104140)
    {
        radio = radio104140;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio104140 radio;

}
