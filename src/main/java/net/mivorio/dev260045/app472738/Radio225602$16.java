package net.mivorio.dev260045.app472738;

final class Radio225602$16 implements TrackInfoCallback
{
    final Radio225602 this$0;
    final AudioItem item;

    Radio225602$16(Radio225602 radio, AudioItem audioItem)
    {
        this$0 = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is closed before dialog 2 opens.
        this$0.removeDialog(3);
        this$0.updateWindowLocks();
        this$0.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year become empty so values from
        // an earlier item do not show.
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.setPlayerText();
        this$0.showingTrackInfo = true;
        this$0.disableFlipping();
        this$0.showDialog(2);
    }

}
