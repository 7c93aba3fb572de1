/*
 * Shows dialog 2 in place of dialog 3 for one item, with only its title and description filled and
 * every other track-info field empty.
 */
package net.mivorio.dev260045.app472738;

final class Radio104219$17
  implements Runnable
{

Radio104219$17(Radio104219 radio104219, AudioItem audioitem)
{
    this.radio = radio104219;
    item = audioitem;
}

@Override
public final void run()
{
    // Unlike the track-info callback, onTrackInfoChanged runs here before the fields are assigned.
    radio.removeDialog(3);
    radio.startScrollTrackInfo();
    // This clears the pending item, as the track-info callback does.
    radio.onTrackInfoChanged();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.stopScrollTrackInfo();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
}

final Radio104219 radio;
final AudioItem item;
}
