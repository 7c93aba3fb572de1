/*
 * Shows dialog 2 for one audio item without a lookup: dialog 3 is removed, title and description
 * come from the item, and artist, album, year and shoutcast are blanked before the dialog text is
 * built.
 */
package net.mivorio.dev260045.app472738;

final class Radio225601$17 implements Runnable {

    final Radio225601 radio;
    final AudioItem   item;

    Radio225601$17(Radio225601 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetShowTrackInfoFlags();
        radio.updatePlayPauseButton();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setShowTrackInfoDialogText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
