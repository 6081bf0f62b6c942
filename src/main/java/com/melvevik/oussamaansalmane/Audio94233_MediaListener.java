package com.melvevik.oussamaansalmane;

final class Audio94233_MediaListener
  implements RemoteTrackInfoTask.MediaListener
{
  final Audio94233 outer;
  final AudioItem item;

  Audio94233_MediaListener(Audio94233 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onResult(StreamMetadata result)
  {
    outer.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String html, int status)
  {
    // Only statuses -1 and -3 store the html in lastBadHtml. Every other status is ignored.
    switch (status)
    {
    default: 
      return;
    case -1: 
    case -3: 
      this.outer.lastBadHtml = html;
    }
  }
}
