/*
 * Closes the loading dialog and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio104156 owner;

    TrackInfoErrorTask(Radio104156 radio104156) {
        owner = radio104156;
    }

    @Override
    public final void run() {
        owner.removeDialog(3); // loading track info
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
