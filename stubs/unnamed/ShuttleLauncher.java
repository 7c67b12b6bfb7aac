/*
 * Stand-in for the launcher of the pay kit that PayManager calls. It is not the vendor's SDK: it
 * shows the existing PayCanvas for the chosen item, waits until the pay screen reports its result
 * (setResult, then wakeWaiter), puts the game's screen back (restoreDisplay) and returns that
 * result. Nothing here marks an item as paid: unlocked stays false and is never set.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ShuttleLauncher {
    /** Result codes PayManager handles. */
    public static final byte RESULT_ERROR = -1;
    public static final byte RESULT_PAID = 9;

    /** "Everything paid" override that PayCanvas.isPaid honours. Stays false. */
    public static boolean unlocked = false;

    private static final Object lock = new Object();
    private static int result;
    private static boolean done;
    private static Display display;
    private static Displayable back;

    private ShuttleLauncher() {
    }

    /** Screen size PayCanvas lays its text out for until its canvas measures itself. */
    public static void setViewport(int width, int height) {
        PayCanvas.screenWidth = width;
        PayCanvas.screenHeight = height;
    }

    /**
     * Returns 9 at once when the item's stored count shows it paid. Otherwise it blocks the
     * calling thread until PayCanvas finishes: 9 paid, 10 the player left the pay screen,
     * -1 on an error.
     */
    public static byte launch(MIDlet midlet, Displayable backScreen, byte type, String itemName, String indexPath, String payPath) {
        try {
            PayCanvas.initPay(type, itemName, indexPath, payPath);
            if (PayCanvas.isPaid()) {
                return RESULT_PAID;
            }
            display = Display.getDisplay(midlet);
            back = backScreen;
            synchronized (lock) {
                done = false;
                result = RESULT_ERROR;
            }
            PayCanvas canvas = new PayCanvas();
            PayCanvas.running = true;
            new Thread(canvas).start();
            display.setCurrent(canvas);
            synchronized (lock) {
                while (!done) {
                    lock.wait();
                }
                return (byte) result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            PayCanvas.running = false;
            restoreDisplay();
            return RESULT_ERROR;
        }
    }

    public static void setResult(int value) {
        synchronized (lock) {
            result = value;
        }
    }

    public static void restoreDisplay() {
        if (display != null && back != null) {
            display.setCurrent(back);
        }
    }

    public static void wakeWaiter() {
        synchronized (lock) {
            done = true;
            lock.notifyAll();
        }
    }
}
