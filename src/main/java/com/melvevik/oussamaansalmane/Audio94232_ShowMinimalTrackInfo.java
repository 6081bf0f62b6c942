/*
 * Closes dialog 3, clears the old values, then shows dialog 2 with just the item's title and
 * description. Unlike the listener path, refreshTrackInfoDialog is called before the fields are
 * set.
 */
package com.melvevik.oussamaansalmane;

final class Audio94232_ShowMinimalTrackInfo implements Runnable {
	final Audio94232 outer;
	final AudioItem item;
	
	Audio94232_ShowMinimalTrackInfo(final Audio94232 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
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
		outer.showDialog(2);
	}
}
