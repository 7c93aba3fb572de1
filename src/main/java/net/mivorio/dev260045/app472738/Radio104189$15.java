/*
 * Relays a stream-info lookup back to its Radio104189 owner: success shows track info for the
 * captured item, and error codes -3 and -1 keep the error text in lastBadHtml.
 */
package net.mivorio.dev260045.app472738;

final class Radio104189$15 implements StreamInfoTask.DialogCallback {
    final Radio104189 owner;
    final AudioItem item;

    Radio104189$15(Radio104189 radio104189, AudioItem audioItem) {
        owner = radio104189;
        item = audioItem;
    }

    @Override
    public final void onError(String s, int i) {
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        owner.showTrackInfo(item, streaminfo);
    }
}
