/*
 * Fills the activity's track-info fields when info arrives for an item, after removing dialog 3
 * and closing any open one. Title and description come from the item; artist, album and year come
 * from the info, or are empty when it is null; Shoutcast text is always cleared. It then refreshes
 * the fields and opens dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio171548$16
    implements TrackInfoCallback
{

    final Radio171548 radio;
    final AudioItem item;

    Radio171548$16(Radio171548 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.closeAnyAlreadyOpenTrackInfoDialogBeforeOpeningAnother();
        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.clearTrackInfoDialog();
        radio.showDialog(2);
    }
}
