package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio225602$18 implements Runnable
{
    final Radio225602 this$0;

    Radio225602$18(Radio225602 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure in a long toast.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
