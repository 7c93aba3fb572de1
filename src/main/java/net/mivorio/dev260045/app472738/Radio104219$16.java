package net.mivorio.dev260045.app472738;

final class Radio104219$16
  implements TrackInfoCallback
{

Radio104219$16(Radio104219 radio104219, AudioItem audioitem)
{
    radio1 = radio104219;
    item = audioitem;
}

@Override
public final void onTrackInfo(TrackInfo trackinfo)
{
    radio1.removeDialog(3);
    radio1.startScrollTrackInfo();
    radio1.trackInfoTitle = item.title;
    if (trackinfo != null)
    {
        radio1.trackInfoArtist = trackinfo.artist;
        radio1.trackInfoAlbum = trackinfo.album;
        radio1.trackInfoYear = trackinfo.year;
    }
    else
    {
        radio1.trackInfoArtist = "";
        radio1.trackInfoAlbum = "";
        radio1.trackInfoYear = "";
    }
    radio1.trackInfoShoutcast = "";
    radio1.trackInfoDescription = item.description;
    radio1.stopScrollTrackInfo();
    radio1.showingTrackInfo = true;
    // Called after all fields are set, so listeners see the new values.
    radio1.onTrackInfoChanged();
    radio1.showDialog(2);
}

final Radio104219 radio1;
final AudioItem item;
}
