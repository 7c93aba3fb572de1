/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the Radio225600 as context.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio225600$18
        implements Runnable {

    final Radio225600 radio;

    Radio225600$18(Radio225600 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
