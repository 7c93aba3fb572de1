package net.mivorio.dev260045.app472738;

final class Radio104219$17
  implements Runnable
{

Radio104219$17(Radio104219 radio104219, AudioItem audioitem)
{
    radio1 = radio104219;
    item = audioitem;
}

@Override
public final void run()
{
    radio1.removeDialog(3);
    radio1.startScrollTrackInfo();
    // Unlike the track-info callback, this runs before the fields are updated, so it sees the
    // previous values.
    radio1.onTrackInfoChanged();
    radio1.trackInfoTitle = item.title;
    // No track info is available here, so these fields are cleared.
    radio1.trackInfoArtist = "";
    radio1.trackInfoAlbum = "";
    radio1.trackInfoYear = "";
    radio1.trackInfoShoutcast = "";
    radio1.trackInfoDescription = item.description;
    radio1.stopScrollTrackInfo();
    radio1.showingTrackInfo = true;
    radio1.showDialog(2);
}

final Radio104219 radio1;
final AudioItem item;
}
