/*
 * Starts the app and holds the statics shared by both games. startApp creates the MainCanvas,
 * shows it and runs it on a new thread. The static helpers hold the menu labels, a shared random
 * source, the background music and quitting. Init must run before nextInt, as it creates the
 * Random.
 */
package app;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
    public static Midlet instance;

    /**
     * MenuMain[2] and GameMenu[1] are the sound labels, which Init rewrites from the saved
     * setting.
     */
    public static String[] MenuMain = { "Mishap", "Adventure", "Sound On", "Help", "Scores", "About", "Exit" };
    public static String[] GameMenu = { "Continue", "Sound On", "Help", "Quit" };
    // The about pages, shown one after another by menu states 3 to 6.
    public static String[][] Info = {
        { "Two games", "in one:", "Mishap and", "Adventure." },
        { "Mishap:", "lead the heroes", "through ten levels", "and win the ending." },
        { "Adventure:", "walk the board,", "take the pieces", "and score points." },
        { "Version 1.0", "Thank you", "for playing!" },
    };

    private static Random random;
    private static Player music;

    public Midlet() {
        instance = this;
    }

    protected void startApp() {
        MainCanvas canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        StopMusic();
    }

    // Runs once the settings are loaded, so both menus show the saved sound label.
    public static void Init() {
        random = new Random();
        // The chained assignment gives both menus the same label string.
        MenuMain[2] = GameMenu[1] = MainCanvas.soundOn ? "Sound On" : "Sound Off";
    }

    // Starts the background music from its beginning, only while the sound is on.
    public static void ReplayMusic() {
        StopMusic();
        if (!MainCanvas.soundOn) {
            return;
        }
        try {
            InputStream stream = Midlet.class.getResourceAsStream("/music.mid");
            music = Manager.createPlayer(stream, "audio/midi");
            // A loop count of -1 repeats the music without end.
            music.setLoopCount(-1);
            music.start();
        } catch (Exception ex) {
            // On any failure the music is dropped, so StopMusic has nothing to stop later.
            music = null;
        }
    }

    public static void StopMusic() {
        if (music != null) {
            try {
                // An exception from stop is swallowed, so close still runs and the player is
                // released.
                music.stop();
            } catch (Exception ex) {
            }
            music.close();
            music = null;
        }
    }

    public static void quitApp() {
        // destroyApp stops the music first; notifyDestroyed then tells the platform the MIDlet has
        // ended.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static int nextInt() {
        // The unsigned shift clears the sign bit, so the result runs from 0 to Integer.MAX_VALUE
        // and a % on it is never negative; -6 becomes 2147483645.
        return random.nextInt() >>> 1;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }
}
