package net.mivorio.dev260045.app472738;

final class Radio104205$17 implements Runnable {
    final Radio104205 radio;
    final AudioItem item;

    Radio104205$17(final Radio104205 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.dismissTrackInfoProgress();
        this.radio.startRefreshProgress();
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        // Set before showDialog, as in the track info callback.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
