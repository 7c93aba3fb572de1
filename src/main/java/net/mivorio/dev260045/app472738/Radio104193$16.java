package net.mivorio.dev260045.app472738;

final class Radio104193$16 implements TrackInfoCallback {
    final Radio104193 this$0;
    final AudioItem item;
    
    Radio104193$16(Radio104193 radio104193, AudioItem audioItem) {
        this$0 = radio104193;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.stopRefreshSpinner();
        this$0.trackInfoTitle = item.title;
        // With no lookup result, the fields are blanked so values from a previously shown item do
        // not carry over.
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        // State is saved only after every field is set, so the saved state matches the dialog
        // about to be shown.
        this$0.saveTrackInfoState();
        this$0.showDialog(2);
    }
}
