package com.melvevik.oussamaansalmane;

import android.widget.Toast;

final class Audio94233_ShowTrackInfoError
  implements Runnable
{
  final Audio94233 outer;

  Audio94233_ShowTrackInfoError(Audio94233 activity)
  {
    outer = activity;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
