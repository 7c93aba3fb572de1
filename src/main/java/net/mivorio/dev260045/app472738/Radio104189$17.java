/*
 * Fallback that shows track info for the captured item using only its title and description,
 * blanking the other fields. It clears the pending task and item and makes the same dialog 3 to
 * dialog 2 switch as the metadata callback, without any lookup.
 */
package net.mivorio.dev260045.app472738;

final class Radio104189$17 implements Runnable {
    final Radio104189 owner;
    final AudioItem item;

    Radio104189$17(Radio104189 radio104189, AudioItem audioItem) {
        owner = radio104189;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
