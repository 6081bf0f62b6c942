/*
 * A Runnable that removes the outer Audio94232's dialog with id 3 and shows a long toast saying
 * track info could not be obtained.
 */
package com.melvevik.oussamaansalmane;

import android.widget.Toast;

final class Audio94232_ShowTrackInfoError implements Runnable {
	final Audio94232 outer;
	
	Audio94232_ShowTrackInfoError(final Audio94232 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
