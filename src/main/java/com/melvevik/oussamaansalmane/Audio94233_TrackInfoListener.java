/*
 * Fills the activity's track-info fields when info for an item arrives, taking title and
 * description from the item and artist, album and year from trackInfo, or empty strings when it is
 * null. It then removes the progress dialog, refreshes the views and shows the track-info dialog.
 */
package com.melvevik.oussamaansalmane;

final class Audio94233_TrackInfoListener
  implements TrackInfoListener
{
  final Audio94233 outer;
  final AudioItem item;

  Audio94233_TrackInfoListener(Audio94233 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(Audio94233.PROGRESS_DIALOG_ID);
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.refreshTrackInfoDialog();
    outer.showDialog(Audio94233.TRACK_INFO_DIALOG_ID);
  }
}
