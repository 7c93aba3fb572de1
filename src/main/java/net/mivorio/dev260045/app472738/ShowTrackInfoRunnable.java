package net.mivorio.dev260045.app472738;

/** Shows the track info dialog with only the item's own title and description. */
final class ShowTrackInfoRunnable implements Runnable {
     final Radio104222 radio;
     final AudioItem item;
  
      ShowTrackInfoRunnable(Radio104222 radio, AudioItem item) {
         super();
         this.radio = radio;
         this.item = item;
     }
  
      @Override
      public void run() {
         // Hide wait info, show short track info.
         radio.removeDialog(3);
         radio.trackInfoTask = null;
         // Sets the same fields as TrackInfoListener does for a null result, but pendingTrackItem is
         // cleared here before the fields are set, not after.
         radio.pendingTrackItem = null;
         radio.trackInfoTitle = item.title;
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
         radio.trackInfoShoutcast = "";
         radio.trackInfoDescription = item.description;
         radio.trackInfoScrollY = 0;
         radio.showingTrackInfo = true;
         radio.showDialog(2);
     }
}
