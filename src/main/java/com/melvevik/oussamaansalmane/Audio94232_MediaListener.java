package com.melvevik.oussamaansalmane;

/**
 * Passes a lookup result straight to the outer screen.
 */
final class Audio94232_MediaListener implements RemoteTrackInfoTask.MediaListener {
	final Audio94232 outer;
	final AudioItem item;
	
	Audio94232_MediaListener(final Audio94232 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamMetadata info) {
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final java.lang.String address, int code) {
		// Only codes -3 and -1 store the address in lastBadHtml; every other error code is
		// ignored.
		switch (code) {
			case RemoteTrackInfoTask.ERROR_PARSE:
			case RemoteTrackInfoTask.ERROR_READ: {
				outer.lastBadHtml = address;
			}
		}
	}
}
