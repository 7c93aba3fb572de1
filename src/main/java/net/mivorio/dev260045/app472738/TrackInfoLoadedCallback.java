/*
 * Fills the owner's track-info fields from a lookup result and opens the track info dialog. Title
 * and description come from the item, and artist, album and year come from the result, or are left
 * blank when it is null. The shoutcast field is always cleared.
 */
package net.mivorio.dev260045.app472738;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio104156 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio104156 radio104156, AudioItem adio) {
        owner = radio104156;
        item = adio;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3); // loading track info
        owner.stopTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        if(info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        // The now-playing view is refreshed after the fields are set, so it reflects the new
        // values.
        owner.refreshNowPlaying();
        owner.showDialog(2); // track info
    }
}
