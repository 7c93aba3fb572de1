/*
 * Shows the track info dialog for an item using only its own title and description: it closes the
 * loading dialog, stops the pending request, blanks the other fields and then opens the dialog.
 */
package net.mivorio.dev260045.app472738;

final class ShowTrackInfoTask implements Runnable {
    final Radio104156 owner;
    final AudioItem item;

    ShowTrackInfoTask(Radio104156 radio104156, AudioItem audioitem) {
        owner = radio104156;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3); // loading track info
        owner.stopTrackInfoRequest();
        owner.refreshNowPlaying();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are filled and the dialog updated before showDialog, so it opens with the
        // current values.
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2); // track info
    }
}
