package turtle.emo.onlinemusic.in;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project. It shows no ad: the ad layout
 * is left empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void onRestart() {
    }
}
