/*
 * A stream-info callback that shows track info for the captured item on success, and on error
 * codes -3 and -1 stores the failing URL on the radio.
 */
package net.mivorio.dev260045.app472738;

final class Radio104205$15 implements StreamInfoTask.DialogCallback {
    final Radio104205 radio;
    final AudioItem item;

    Radio104205$15(final Radio104205 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int contentType) {
        if (contentType != -3 && contentType != -1) {
            return;
        }

        // Remember the URL only for these two codes.
        this.radio.lastBadUrl = url;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // The captured item and the received info go to showTrackInfo.
        this.radio.showTrackInfo(this.item, streamInfo);
    }
}
