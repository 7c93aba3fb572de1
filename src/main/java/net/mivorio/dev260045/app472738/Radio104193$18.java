/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio104193$18 implements Runnable {
    final Radio104193 radio;
    
    Radio104193$18(Radio104193 radio104193) {
        this.radio = radio104193;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
