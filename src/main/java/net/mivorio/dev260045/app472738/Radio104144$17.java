package net.mivorio.dev260045.app472738;

final class Radio104144$17 implements Runnable {

	   final Radio104144 this$0;
	   final AudioItem ai;

	   Radio104144$17(Radio104144 radio104144, AudioItem audioitem)
	   {
		   this$0 = radio104144;
		   ai = audioitem;
	   }

 @Override
 public final void run()
   {
       // Shows only the item's title and description. Artist, album, year and shoutcast are
       // cleared.
       this$0.removeDialog(3);
       this$0.dismissTrackInfoDialog();
       // The state is saved before the fields below are overwritten, so it holds the previous
       // values.
       this$0.saveTrackInfoState();
       this$0.trackInfoTitle = ai.title;
       this$0.trackInfoArtist = "";
       this$0.trackInfoAlbum = "";
       this$0.trackInfoYear = "";
       this$0.trackInfoShoutcast = "";
       this$0.trackInfoDescription = ai.description;
       this$0.updateTrackInfoViews();
       this$0.showingTrackInfo = true;
       this$0.showDialog(2);
   }

}
