/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio104219$18
  implements Runnable
{

Radio104219$18(Radio104219 radio104219)
{
    this.radio = radio104219;
}

@Override
public final void run()
{
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

final Radio104219 radio;
}
