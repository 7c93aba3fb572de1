/*
 * Runnable that shows dialog 2 with only the AudioItem's title and description, clearing the other
 * track fields.
 */
package net.mivorio.dev260045.app472738;

final class Radio104201$17 implements Runnable
{
    final Radio104201 radio;
    final AudioItem item;

    Radio104201$17(Radio104201 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio104201.clearTrackInfo(radio);
        Radio104201.stopTrackInfoAnimation(radio);
        radio.trackTitle = item.title;
        // Uses empty strings rather than null, matching what the TrackInfo callback sets when no
        // info arrives.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio104201.bindTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
