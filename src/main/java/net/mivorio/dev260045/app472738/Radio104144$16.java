/*
 * Callback that shows track details for one AudioItem in the Radio104144 screen, filling the
 * fields from TrackInfo when it is available.
 */
package net.mivorio.dev260045.app472738;

final class Radio104144$16 implements TrackInfoCallback {

	   final Radio104144 radio;
	   final AudioItem ai;

	   Radio104144$16(Radio104144 radio104144, AudioItem audioitem)
	   {
		   this.radio = radio104144;
		   ai = audioitem;
	   }

	   @Override
	   public final void onTrackInfo(TrackInfo trackinfo)
	   {
	       // The dialog with id 3 is removed before the dialog with id 2 is shown, so the two are
	       // never open together.
	       radio.removeDialog(3);
	       radio.dismissTrackInfoDialog();
	       radio.trackInfoTitle = ai.title;
	       // When trackinfo is null, artist, album and year become empty strings, so the views
	       // never show values left over from an earlier item. Title and description always come
	       // from the AudioItem.
	       if(trackinfo != null)
	       {
	           radio.trackInfoArtist = trackinfo.artist;
	           radio.trackInfoAlbum = trackinfo.album;
	           radio.trackInfoYear = trackinfo.year;
	       } else
	       {
	           radio.trackInfoArtist = "";
	           radio.trackInfoAlbum = "";
	           radio.trackInfoYear = "";
	       }
	       radio.trackInfoShoutcast = "";
	       radio.trackInfoDescription = ai.description;
	       radio.updateTrackInfoViews();
	       radio.showingTrackInfo = true;
	       // The fields are set before saveTrackInfoState is called, so the saved state matches
	       // what dialog 2 shows.
	       radio.saveTrackInfoState();
	       radio.showDialog(2);
	   }
}
