/*
 * Opens dialog 2 for an item without fetched details. After removing dialog 3 and clearing the old
 * dialog, it sets only the title and description from the item, empties the other fields, then
 * refreshes.
 */
package net.mivorio.dev260045.app472738;

final class Radio171548$17
    implements Runnable
{

    final Radio171548 radio;
    final AudioItem item;

    Radio171548$17(Radio171548 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.closeAnyAlreadyOpenTrackInfoDialogBeforeOpeningAnother();
        radio.clearTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
