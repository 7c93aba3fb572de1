/*
 * Callback for a stream info request on one AudioItem: a result opens the activity's track info
 * view, and error codes -3 or -1 keep the returned string.
 */
package net.mivorio.dev260045.app472738;

final class Radio104193$15 implements StreamInfoTask.DialogCallback {
    final Radio104193 radio;
    final AudioItem item;
    
    Radio104193$15(Radio104193 radio104193, AudioItem audioItem) {
        this.radio = radio104193;
        item = audioItem;
    }

    @Override
    public final void onError(String s, int i) {
        if(i == -3 || i == -1) {
        	radio.lastHtml = s;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        radio.showTrackInfo(item, streaminfo);
    }
}
