/*
 * Handles a stream-info result for one audio item, showing the info on success and recording the
 * URL as the last failure for error codes -3 and -1.
 */
package net.mivorio.dev260045.app472738;

final class Radio104231$15 implements StreamInfoTask.DialogCallback {
    final Radio104231 radio;
    final AudioItem item;

    Radio104231$15(Radio104231 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        if(errorCode == -3 || errorCode == -1)
            radio.lastFailedUrl = url;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }
}
