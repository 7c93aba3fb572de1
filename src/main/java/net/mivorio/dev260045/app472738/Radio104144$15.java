/*
 * Callback bound to one Radio104144 screen and one AudioItem that shows the stream info for the
 * item when it arrives.
 */
package net.mivorio.dev260045.app472738;

final class Radio104144$15 implements StreamInfoTask.DialogCallback {

	   final Radio104144 radio;
	final AudioItem ai;
	
	   Radio104144$15(Radio104144 radio104144, AudioItem audioitem)
	   {
		   this.radio = radio104144; 
		   ai = audioitem;
	   }

	   @Override
	   public final void onError(String s, int i)
	   {
	       // Only codes -3 and -1 keep the error text in lastBadHtml; every other code is ignored.
	       switch (i)
	       {
	       case -3: 
	       case -1: 
	           radio.lastBadHtml = s;
	           break;
	       }
	   }

	   @Override
	   public final void onStreamInfo(StreamInfo streaminfo)
	   {
	       radio.showTrackInfo(ai, streaminfo);
	   }

}
