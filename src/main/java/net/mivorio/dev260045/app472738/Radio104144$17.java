/*
 * Task that shows the track-info dialog for one AudioItem using only its own title and
 * description, leaving every other field empty.
 */
package net.mivorio.dev260045.app472738;

final class Radio104144$17 implements Runnable {

	   final Radio104144 radio;
	   final AudioItem ai;

	   Radio104144$17(Radio104144 radio104144, AudioItem audioitem)
	   {
		   this.radio = radio104144;
		   ai = audioitem;
	   }

 @Override
 public final void run()
   {
       radio.removeDialog(3);
       radio.dismissTrackInfoDialog();
       // This clears the pending item; the fields below are saved with the instance state later.
       radio.saveTrackInfoState();
       radio.trackInfoTitle = ai.title;
       radio.trackInfoArtist = "";
       radio.trackInfoAlbum = "";
       radio.trackInfoYear = "";
       radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = ai.description;
       // The views are refreshed before dialog 2 is shown, so it opens with this item's values.
       radio.updateTrackInfoViews();
       radio.showingTrackInfo = true;
       radio.showDialog(2);
   }

}
