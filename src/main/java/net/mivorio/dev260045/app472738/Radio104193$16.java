/*
 * Fills the activity's track info fields from the result, using blank artist, album and year when
 * it is null and the item's own title and description, then removes dialog 3, stops the spinner,
 * saves state and shows dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104193$16 implements TrackInfoCallback {
    final Radio104193 radio;
    final AudioItem item;
    
    Radio104193$16(Radio104193 radio104193, AudioItem audioItem) {
        this.radio = radio104193;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.stopRefreshSpinner();
        radio.trackInfoTitle = item.title;
        if(trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfo();
        radio.showingTrackInfo = true;
        radio.saveTrackInfoState();
        radio.showDialog(2);
    }
}
