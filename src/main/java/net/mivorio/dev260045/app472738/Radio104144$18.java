/*
 * Task that removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio104144$18 implements Runnable {

	   final Radio104144 radio;

	   Radio104144$18(Radio104144 radio104144)
	   {
		   this.radio = radio104144;
	   }

	   @Override
	   public final void run()
	   {
	       radio.removeDialog(3);
	       Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
	       toast.show();
	   }

}
