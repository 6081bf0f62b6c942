package com.melvevik.oussamaansalmane;

/**
 * Shows dialog 2 with only the item's title and description. Unlike the listener path, refreshTrackInfoDialog
 * runs here before the fields are filled.
 */
final class Audio94230_ShowMinimalTrackInfo implements Runnable {
    final Audio94230	audio;
    final AudioItem		item;

    Audio94230_ShowMinimalTrackInfo(Audio94230 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        audio.resetTrackInfo();

        audio.refreshTrackInfoDialog();

        // Set minimal amount of data
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;

        // show dialog
        audio.showDialog(2);
    }
}
