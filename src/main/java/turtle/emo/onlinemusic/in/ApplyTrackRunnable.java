/*
 * Fills the owner's track-info fields from the item alone, clears artist, album, year and
 * shoutcast text, resets scrolling to the top, then closes dialog 3 and opens dialog 2.
 */
package turtle.emo.onlinemusic.in;

final class ApplyTrackRunnable implements Runnable {
	
	final AudioItem item;
	
	final Audio533259 owner;

	ApplyTrackRunnable(Audio533259 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
