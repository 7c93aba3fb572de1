/*
 * Runnable that shows the details of one AudioItem with no looked-up data: it closes dialog 3,
 * stops both tasks, takes the title and description from the item, blanks the other fields and
 * shows dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104181$17 implements Runnable
{
    final Radio104181 radio;
    final AudioItem item;

    Radio104181$17(Radio104181 radio, AudioItem audioitem)
    {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.stopTrackInfoTask();
        // addToHistory runs here before the fields are updated, the reverse of the order in
        // Radio104181$16.
        radio.addToHistory();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.stopStreamInfoTask();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
