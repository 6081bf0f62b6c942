package com.melvevik.oussamaansalmane;

/**
 * Passes metadata to the activity. For message codes -3 and -1 only, it keeps the address of the
 * stream whose 7.html was bad in lastInfoHtml; other codes are ignored.
 */
final class Audio94230_MediaListener implements RemoteTrackInfoTask.MediaListener {
    final Audio94230	audio;
    final AudioItem		item;

    Audio94230_MediaListener(Audio94230 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String address, int code) {
        switch (code) {
            case RemoteTrackInfoTask.ERROR_PARSE:
            case RemoteTrackInfoTask.ERROR_READ:
                this.audio.lastInfoHtml = address;
                break;
            default:
                break;
        }
    }
}
