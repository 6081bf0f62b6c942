package com.melvevik.oussamaansalmane;

/**
 * Passes a lookup result straight to the outer screen.
 */
final class Audio94231_MediaListener implements RemoteTrackInfoTask.MediaListener {
	final Audio94231 outer;
	final AudioItem item;
	
	Audio94231_MediaListener(final Audio94231 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamMetadata info) {
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final java.lang.String message, int code) {
		// Only codes -3 and -1 store the message in lastBadHtml; every other error code is
		// ignored.
		switch (code) {
			case -3:
			case -1: {
				outer.lastBadHtml = message;
			}
		}
	}
}
