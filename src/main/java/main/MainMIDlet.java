/*
 * Builds one GameCanvas, shows it through the static Display and calls its tick when the platform
 * starts the app; static fields let other code reach the running MIDlet and its canvas.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class MainMIDlet extends MIDlet {
    public static GameCanvas gameCanvas;
    public static MainMIDlet instance;
    public static Display display;

    public MainMIDlet() {
        instance = this;
        gameCanvas = new GameCanvas();
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
    }

    public void startApp() {
        gameCanvas.tick();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Closes and clears the music before telling the platform the app is done, then drops the
     * static instance.
     */
    public static void gameExit() {
        if (GameCanvas.music != null) {
            GameCanvas.music.close();
            GameCanvas.music = null;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
