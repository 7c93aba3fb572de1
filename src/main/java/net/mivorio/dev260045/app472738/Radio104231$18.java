/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio104231$18 implements Runnable {
    final Radio104231 radio;

    Radio104231$18(Radio104231 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
