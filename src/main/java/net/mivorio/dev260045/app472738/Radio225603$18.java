/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * Radio225603 instance as the context.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio225603$18 implements Runnable {
    final Radio225603 radio;

    Radio225603$18(Radio225603 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
