/*
 * Passes stream info for one item on to the owner's showTrackInfo. Of the errors, only types -3
 * and -1 keep their content in the owner's lastBadHtml; the rest are ignored.
 */
package net.mivorio.dev260045.app472738;

final class StreamInfoListener implements StreamInfoTask.DialogCallback {
    final Radio104156 owner;
    final AudioItem item;

    StreamInfoListener(Radio104156 radio104156, AudioItem audioitem) {
        owner = radio104156;
        item = audioitem;
    }

    @Override
    public final void onError(String content, int type) {
        switch (type) {
            case -3:
            case -1:
                owner.lastBadHtml = content;
                break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        owner.showTrackInfo(item, info);
    }
}
