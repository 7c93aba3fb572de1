package net.mivorio.dev260045.app472738;

/**
 * Callback for one stream-info request, tied to the item it was made for.
 */
final class Radio104144$15 implements StreamInfoTask.DialogCallback {

	   final Radio104144 this$0;
	final AudioItem ai;
	
	   Radio104144$15(Radio104144 radio104144, AudioItem audioitem)
	   {
		   this$0 = radio104144; 
		   ai = audioitem;
	   }

	   @Override
	   public final void onError(String s, int i)
	   {
	       switch (i)
	       {
	       // Only codes -3 and -1 keep the response text in lastBadHtml. Other codes are ignored.
	       case -3: 
	       case -1: 
	           this$0.lastBadHtml = s;
	           break;
	       }
	   }

	   @Override
	   public final void onStreamInfo(StreamInfo streaminfo)
	   {
	       this$0.showTrackInfo(ai, streaminfo);
	   }

}
