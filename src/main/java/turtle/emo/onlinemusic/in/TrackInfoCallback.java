/*
 * Moves a track-info lookup result into the owner's fields, taking title and description from the
 * item, then replaces dialog 3 with dialog 2.
 */
package turtle.emo.onlinemusic.in;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio533259 owner;
	
	final AudioItem item;

	TrackInfoCallback(Audio533259 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
	    owner.showDialog(2);
	}
}
