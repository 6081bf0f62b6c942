/*
 * Closes the progress dialog and refills the screen's track info fields from the item alone.
 * Artist, album, year and shoutcast are blanked, and then the track info dialog is shown.
 */
package com.melvevik.oussamaansalmane;

final class Audio94233_ShowMinimalTrackInfo
  implements Runnable
{
  final Audio94233 outer;
  final AudioItem item;

  Audio94233_ShowMinimalTrackInfo(Audio94233 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // This variant shows only the title and description. Here refreshTrackInfoDialog runs before the fields
    // are set.
    outer.removeDialog(Audio94233.PROGRESS_DIALOG_ID);
    // Clearing first means no value from an earlier track survives.
    outer.resetTrackInfo();
    outer.refreshTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(Audio94233.TRACK_INFO_DIALOG_ID);
  }
}
