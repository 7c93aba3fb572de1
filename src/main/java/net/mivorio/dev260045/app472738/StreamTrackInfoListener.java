package net.mivorio.dev260045.app472738;

/** Receives stream info results for an audio item. */
final class StreamTrackInfoListener implements StreamInfoTask.DialogCallback {
    final Radio104222 radio;
    final AudioItem item;

    StreamTrackInfoListener(Radio104222 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String badHtml, int status) {
        // Keep the response for these error statuses.
        if (status == -3 ||
                status == -1) {
            // Only statuses -3 and -1 keep the response; any other error status leaves lastBadHtml
            // unchanged.
            radio.lastBadHtml = badHtml;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }
}
