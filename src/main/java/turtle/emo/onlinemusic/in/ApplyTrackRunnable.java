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
		Audio533259.access$5400(owner);
		Audio533259.access$5600(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio533259.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
