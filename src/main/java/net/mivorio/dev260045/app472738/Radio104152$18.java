/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio104152$18 implements Runnable {

    final Radio104152 radio;

    Radio104152$18(Radio104152 arg1) {
        radio = arg1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
