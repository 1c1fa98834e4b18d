/*
 * Plays one short sound clip at a time, optionally with a vibration. initPlayers builds five AMR
 * players from resources "/0" to "/4" at volume 80; playClip stops the current clip, starts the
 * requested one when sound is on and vibrates for the matching vibrationPattern entry. Clip
 * indices and pattern entries share one numbering.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    /**
     * Vibration length per clip index; 0 means no vibration.
     */
    private static final int[] vibrationPattern;
    private static final Player[] players;
    private static Player currentPlayer = null;

    static {
        vibrationPattern = new int[]{
                0, 100, 50, 400, 0
        };
        players = new Player[5];

    }

    /**
     * A failure for one slot is ignored; if createPlayer itself fails the slot stays null, which
     * playClip skips, while a later failure leaves the player in place.
     */
    public static void initPlayers() {
        for (int i = 0; i < players.length; i++) {
            try {
                DataInputStream dis = GameRenderer.openResource("/" + i);
                players[i] = Manager.createPlayer(dis, "audio/amr");
                players[i].realize();
                VolumeControl vc = (VolumeControl) players[i].getControl("VolumeControl");
                vc.setLevel(80);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A null or failing player is skipped through the caught exception.
     */
    public static void prefetchPlayers() {
        for (int i = 0; i < players.length; i++) {
            try {
                players[i].prefetch();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stopping the current clip makes switching sound off silence it at once.
     */
    public static void toggleSound() {
        soundEnabled = !soundEnabled;
        stopPlayer();
    }

    public static void playClip(int index) {
        // A negative index gives neither sound nor vibration.
        if (index < 0) {
            return;
        }

        stopPlayer();

        if (soundEnabled) {
            currentPlayer = players[index];
            if (currentPlayer != null) {
                try {
                    currentPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (vibrationEnabled) {
            try {
                int duration = vibrationPattern[index];
                if (duration != 0) {
                    GameMidlet.display.vibrate(duration);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * currentPlayer is cleared even when stop throws, so the same player is not stopped twice.
     */
    public static void stopPlayer() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentPlayer = null;
        }
    }
}
