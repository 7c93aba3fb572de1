/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio104189$18 implements Runnable {
    final Radio104189 owner;

    Radio104189$18(Radio104189 radio104189) {
        owner = radio104189;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
