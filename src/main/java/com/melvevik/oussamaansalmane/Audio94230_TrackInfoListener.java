/*
 * Listener that fills the activity's track info fields from the item and the lookup result, then
 * refreshes and shows dialog 2 after dismissing dialog 3.
 */
package com.melvevik.oussamaansalmane;

final class Audio94230_TrackInfoListener implements TrackInfoListener {
    final Audio94230	audio;
    final AudioItem		item;

    Audio94230_TrackInfoListener(Audio94230 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {

        audio.removeDialog(3);

        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // With no result, artist, album and year become empty strings; title and description
        // always come from the item.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;

        // Refresh runs after every field is set and before the dialog is shown, so it sees the new
        // values.
        audio.refreshTrackInfoDialog();

        // show dialog
        audio.showDialog(2);
    }
}
