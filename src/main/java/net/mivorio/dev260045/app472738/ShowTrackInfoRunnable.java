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
         Radio104222.access$5300(radio);
         // Sets the same fields as TrackInfoListener does for a null result, but access$5500 runs
         // here before the fields are set, not after.
         Radio104222.access$5500(radio);
         radio.trackInfoTitle = item.title;
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
         radio.trackInfoShoutcast = "";
         radio.trackInfoDescription = item.description;
         Radio104222.access$5000(radio);
         radio.showingTrackInfo = true;
         radio.showDialog(2);
     }
}
