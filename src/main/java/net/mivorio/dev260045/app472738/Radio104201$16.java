/*
 * Track-info callback that fills the owner's track fields from an AudioItem and an optional
 * TrackInfo, then shows dialog 2.
 */
package net.mivorio.dev260045.app472738;

final class Radio104201$16 implements TrackInfoCallback
{
    final Radio104201 radio;
    final AudioItem item;

    Radio104201$16(Radio104201 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio104201.clearTrackInfo(radio);
        radio.trackTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings instead of null.
        if(trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // Views are bound only after all fields are set, and showingTrackInfo is set before the
        // dialog opens.
        Radio104201.bindTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio104201.stopTrackInfoAnimation(radio);
        radio.showDialog(2);
    }
}
