package turtle.emo.onlinemusic.in;

final class TrackLoadListener implements TrackResolver.Listener {
	
	final AudioItem item;
	
	final Audio533259 owner;
	
	TrackLoadListener(Audio533259 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolveResult(String uri, int result) {
		
		// Only results -3 and -1 store the uri on the owner. Any other result leaves
		// lastBadStatusUri unchanged.
		if (result != -3 && result != -1) {
			return;
		}
		
		owner.lastBadStatusUri = uri;
	}

	@Override
	public final void onTrackData(StreamStats trackData) {
		owner.showTrackInfo(item, trackData);
	}
}
