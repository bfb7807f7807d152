/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package turtle.emo.onlinemusic.in;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio533259 owner;
	
	TrackInfoErrorRunnable(Audio533259 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
