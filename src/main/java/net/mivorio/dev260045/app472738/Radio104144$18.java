package net.mivorio.dev260045.app472738;

import android.widget.Toast;

final class Radio104144$18 implements Runnable {

	   final Radio104144 this$0;

	   Radio104144$18(Radio104144 radio104144)
	   {
		   this$0 = radio104144;
	   }

	   @Override
	   public final void run()
	   {
	       this$0.removeDialog(3);
	       // Duration 1 is Toast.LENGTH_LONG.
	       Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
	       toast.show();
	   }

}
