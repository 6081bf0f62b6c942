package com.melvevik.oussamaansalmane;

/**
 * Shows dialog 2 with only the item's title and description. Unlike the listener path, access$5200
 * runs here before the fields are filled.
 */
final class Audio94230$18 implements Runnable {
    final Audio94230	audio;
    final AudioItem		item;

    Audio94230$18(Audio94230 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        Audio94230.access$5000(audio);

        Audio94230.access$5200(audio);

        // Set minimal amount of data
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio94230.access$4800(audio);
        audio.showingTrackInfo = true;

        // show dialog
        audio.showDialog(2);
    }
}
