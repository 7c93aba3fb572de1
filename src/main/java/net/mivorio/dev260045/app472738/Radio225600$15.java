/*
 * Stream-info callback for one AudioItem on a Radio225600: error text is kept on the activity only
 * for codes -1 and -3, and received stream info is shown for that item.
 */
package net.mivorio.dev260045.app472738;

final class Radio225600$15
        implements StreamInfoTask.DialogCallback {

    final Radio225600 radio;
    final AudioItem item;

    Radio225600$15(Radio225600 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        if (i != -3 && i != -1) {
            return;
        }
        radio.lastBadHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        radio.showTrackInfo(item, streaminfo);
    }
}
