/*
 * Fills the owner's track-info fields from a metadata result for the captured item, clears the
 * pending task and item, resets scrolling, then replaces the owner's dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104189$16 implements TrackInfoCallback {
    final Radio104189 owner;
    final AudioItem item;

    Radio104189$16(Radio104189 radio104189, AudioItem audioItem) {
        owner = radio104189;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        if(trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
