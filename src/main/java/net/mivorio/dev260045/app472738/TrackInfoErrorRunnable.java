/*
 * Closes dialog 3 on the given Radio104222 and shows a long toast saying the track info could not
 * be fetched.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio104222 radio;

    TrackInfoErrorRunnable(Radio104222 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
