/*
 * Forwards a remote metadata lookup to the outer screen. A result goes to showTrackInfo with the
 * item.
 */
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
  public final void onError(String address, int status)
  {
    // Only statuses -1 and -3 store the address in lastBadHtml. Every other status is ignored.
    switch (status)
    {
    // The default label is written first but only matches other statuses, and the two cases fall
    // through to the assignment.
    default: 
      return;
    case RemoteTrackInfoTask.ERROR_READ: 
    case RemoteTrackInfoTask.ERROR_PARSE: 
      this.outer.lastBadHtml = address;
    }
  }
}
