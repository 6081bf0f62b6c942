package com.melvevik.oussamaansalmane;

final class Audio94233$18
  implements Runnable
{
  final Audio94233 outer;
  final AudioItem item;

  Audio94233$18(Audio94233 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // This variant shows only the title and description. Here access$5200 runs before the fields
    // are set.
    outer.removeDialog(3);
    Audio94233.access$5000(outer);
    Audio94233.access$5200(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio94233.access$4800(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
