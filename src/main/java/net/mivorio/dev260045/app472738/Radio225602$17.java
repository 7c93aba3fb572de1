/*
 * Runnable that shows dialog 2 for an AudioItem using only its title and description: artist,
 * album, year and shoutcast are cleared to empty strings, after dialog 3 is removed and flipping
 * is disabled.
 */
package net.mivorio.dev260045.app472738;

final class Radio225602$17 implements Runnable
{
    final Radio225602 radio;
    final AudioItem item;

    Radio225602$17(Radio225602 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.updateWindowLocks();
        radio.disableFlipping();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setPlayerText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
