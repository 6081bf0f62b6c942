/*
 * Receives track info for one AudioItem and copies it into the outer Audio94231's trackInfo
 * fields, then removes dialog 3 and shows dialog 2. Title and description always come from the
 * item. Artist, album and year come from info, or become empty strings when it is null. The
 * Shoutcast field is always cleared.
 */
package com.melvevik.oussamaansalmane;

final class Audio94231_TrackInfoListener implements TrackInfoListener {
	final Audio94231 outer;
	final AudioItem item;
	
	Audio94231_TrackInfoListener(final Audio94231 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoDialog();
		outer.showDialog(2);
	}
}
