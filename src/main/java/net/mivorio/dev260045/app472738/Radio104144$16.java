package net.mivorio.dev260045.app472738;

final class Radio104144$16 implements TrackInfoCallback {

	   final Radio104144 this$0;
	   final AudioItem ai;

	   Radio104144$16(Radio104144 radio104144, AudioItem audioitem)
	   {
		   this$0 = radio104144;
		   ai = audioitem;
	   }

	   @Override
	   public final void onTrackInfo(TrackInfo trackinfo)
	   {
	       // Dialog 3 and any open track info dialog are closed before dialog 2 is shown.
	       this$0.removeDialog(3);
	       this$0.dismissTrackInfoDialog();
	       this$0.trackInfoTitle = ai.title;
	       // A null result clears artist, album and year to empty strings, so values from the
	       // previous track are not shown.
	       if(trackinfo != null)
	       {
	           this$0.trackInfoArtist = trackinfo.artist;
	           this$0.trackInfoAlbum = trackinfo.album;
	           this$0.trackInfoYear = trackinfo.year;
	       } else
	       {
	           this$0.trackInfoArtist = "";
	           this$0.trackInfoAlbum = "";
	           this$0.trackInfoYear = "";
	       }
	       this$0.trackInfoShoutcast = "";
	       this$0.trackInfoDescription = ai.description;
	       this$0.updateTrackInfoViews();
	       this$0.showingTrackInfo = true;
	       // The state is saved after the fields are filled, so it holds this item's values.
	       this$0.saveTrackInfoState();
	       this$0.showDialog(2);
	   }
}
