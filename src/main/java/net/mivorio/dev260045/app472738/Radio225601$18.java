/*
 * Removes dialog 3 on Radio225601 and shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio225601$18 implements Runnable {

    final Radio225601 radio;

    Radio225601$18(Radio225601 radio)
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
