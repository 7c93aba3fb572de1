/*
 * Callback bound to a Radio104152 and an AudioItem: stream info opens the track-info dialog for
 * that item, and error codes -3 or -1 keep the returned HTML in lastBadHtml.
 */
package net.mivorio.dev260045.app472738;

final class Radio104152$15 implements StreamInfoTask.DialogCallback {

    final Radio104152 radio;
    final AudioItem item;

    Radio104152$15(Radio104152 arg1, AudioItem audio) {
        radio = arg1;
        item = audio;
    }

    @Override
    public final void onError(String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfoDialog(item, info);
    }

}
