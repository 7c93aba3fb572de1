/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio104201$18 implements Runnable
{
    final Radio104201 radio;

    Radio104201$18(Radio104201 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
