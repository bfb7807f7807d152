/*
 * Reads the chosen player type from a private preferences file.
 */
package turtle.emo.onlinemusic.in;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type stored under "player_type" in the app's podcast preferences, STREAM when
     * nothing or an unknown name is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("turtle.emo.onlinemusic.in.PodcastPreferences",
                Context.MODE_PRIVATE).getString("player_type", PlayerType.STREAM.name());
        // Names are matched with equals instead of valueOf. A stored name that is unknown, or in a
        // different case, falls through to STREAM instead of throwing.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
