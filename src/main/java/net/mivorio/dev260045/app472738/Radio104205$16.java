package net.mivorio.dev260045.app472738;

final class Radio104205$16 implements TrackInfoCallback {
    final Radio104205 radio;
    final AudioItem item;

    Radio104205$16(final Radio104205 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 and the progress indicator are cleared before the fields are filled and dialog
        // 2 is shown.
        this.radio.removeDialog(3);
        this.radio.dismissTrackInfoProgress();
        this.radio.trackTitle = this.item.title;
        // Without track info, artist, album and year are blanked so values from an earlier item
        // are not shown.
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }

        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        // Set before showDialog so the shown dialog sees the flag.
        this.radio.showingTrackInfo = true;
        this.radio.startRefreshProgress();
        this.radio.showDialog(2);
    }
}
