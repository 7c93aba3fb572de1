/*
 * Stream-info callback for one item: on error codes -3 and -1 it keeps the response text in
 * Radio225603, and on success it passes the item and stream info to showTrackInfo.
 */
package net.mivorio.dev260045.app472738;

final class Radio225603$15 implements StreamInfoTask.DialogCallback {
final Radio225603 radio;
 final AudioItem item;
Radio225603$15(Radio225603 radio, AudioItem item) {
this.radio = radio;
this.item = item;
}
@Override
public final void onError(String response, int code) {
// Any other error code is ignored.
if ((code == -3) || (code == -1)) {
radio.lastBadHtml = response;
}
}
@Override
public final void onStreamInfo(StreamInfo streamInfo) {
radio.showTrackInfo(item, streamInfo);
}
}
