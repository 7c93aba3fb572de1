/*
 * Fills the track-info fields of a Radio225600 for one AudioItem from a TrackInfo result, then
 * shows dialog 2 in place of dialog 3. Title and description always come from the item. Artist,
 * album and year come from the result, or are blank when it is null, and the fields are set before
 * binding so the dialog shows them.
 */
package net.mivorio.dev260045.app472738;

final class Radio225600$16
        implements TrackInfoCallback {

    final Radio225600 radio;
    final AudioItem item;

    Radio225600$16(Radio225600 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (trackinfo != null) {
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
        radio.bindTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoViews();
        radio.showDialog(2);
    }
}
