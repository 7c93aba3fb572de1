/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the radio as the toast's Context.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio225602$18 implements Runnable
{
    final Radio225602 radio;

    Radio225602$18(Radio225602 radio)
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
