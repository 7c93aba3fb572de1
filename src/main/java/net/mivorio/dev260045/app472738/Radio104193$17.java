package net.mivorio.dev260045.app472738;

final class Radio104193$17 implements Runnable {
    final Radio104193 this$0;
    final AudioItem item;
    
    Radio104193$17(Radio104193 radio104193, AudioItem audioItem) {
        this$0 = radio104193;
        item = audioItem;
    }

    @Override
    public final void run() {
        // This shows the item's own title and description without any lookup result. Artist,
        // album, year and shoutcast fields are cleared so earlier values are not shown.
        this$0.removeDialog(3);
        this$0.stopRefreshSpinner();
        this$0.saveTrackInfoState();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
