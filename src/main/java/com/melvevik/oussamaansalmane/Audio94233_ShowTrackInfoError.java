/*
 * Closes the progress dialog and reports the failure with a long toast.
 */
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
    outer.removeDialog(Audio94233.PROGRESS_DIALOG_ID);
    // Dialog 3 is removed before the toast appears.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
