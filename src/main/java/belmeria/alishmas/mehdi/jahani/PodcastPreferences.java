/*
 * Reads the stored player type from a private shared-preferences file.
 */
package belmeria.alishmas.mehdi.jahani;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type kept under PLAYER_TYPE in the app's audio preferences, STREAM by default.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.example.audioapp.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
