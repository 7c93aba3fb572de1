package net.mivorio.dev260045.app472738;

final class Radio225602$17 implements Runnable
{
    final Radio225602 this$0;
    final AudioItem item;

    Radio225602$17(Radio225602 radio, AudioItem audioItem)
    {
        this$0 = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.updateWindowLocks();
        this$0.disableFlipping();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.setPlayerText();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
