package id.pritafen.laguindiaoffline;

import android.content.Context;

public class PodcastPreferences {
    /**
     * The player type saved by name under PLAYER_TYPE. With none saved, or a name this version
     * does not know, the stream player is used.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("id.pritafen.laguindiaoffline.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", null);
        if (name != null) {
            // Compared by name instead of valueOf, so an unknown saved name falls through to
            // STREAM rather than throwing.
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name))
                    return type;
            }
        }
        return PlayerType.STREAM;
    }
}
