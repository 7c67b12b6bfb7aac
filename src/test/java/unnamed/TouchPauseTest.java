package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Touch (per screen), the pause screen 105 entered when the platform hides the canvas,
 * and the weather particles on the title and the map. One running game, methods in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchPauseTest {
    /**
     * All tests share one running game, so each test starts in the state the previous one left;
     * the name order fixed above is what makes that state predictable.
     */
    static final GameHarness h = GameHarness.boot(125);

    static Object canvasField(String name) {
        return GameHarness.get("GameCanvas", h.canvas(), name);
    }

    static int intField(String name) {
        return ((Number) canvasField(name)).intValue();
    }

    /**
     * Holds the press 150 ms, then waits 250 ms after release, so the game handles both events
     * before the caller reads any field.
     */
    static void tap(int x, int y) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.pointerPressed(x, y);
        GameHarness.pause(150);
        da.pointerReleased(x, y);
        GameHarness.pause(250);
    }

    /** Taps the centre of a box the game keeps as x, y, width, height fields. */
    static void tapBox(String x, String y, String w, String hgt) {
        // Centre of the box, for example x 200, width 30, y 40, height 20 gives a tap at 215, 50.
        tap(intField(x) + intField(w) / 2, intField(y) + intField(hgt) / 2);
    }

    static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    /** Waits for the map with the script idle, tapping through any dialogue or message. */
    static void settle() {
        // At most 40 rounds of 300 ms, about 12 seconds.
        for (int i = 0; i < 40; i++) {
            GameHarness.pause(300);
            if (h.state() == 18 && ((Number) GameHarness.get("ScriptRunner", null, "state")).intValue() == 5)
                return;
            // States 8 and 10 wait for a tap to go on, so the screen centre is tapped.
            if (h.state() == 8 || h.state() == 10)
                tap(120, 160);
        }
        fail("the map never settles: state " + h.state());
    }

    @Test
    public void a_tapOnTheRightCornerDeclinesMusic() {
        tap(230, 312);
        h.await(1, 5000);
        // Static fields, read without an instance.
        assertEquals(0, ((Number) GameHarness.get("GameCanvas", null, "volume")).intValue());
        assertNull(GameHarness.get("GameCanvas", null, "music"));
    }

    @Test
    public void b_titleMenuByTouch() {
        // A title that never gets ready is not failed here; the assertion after the first tap
        // catches it.
        long end = System.currentTimeMillis() + 20000;
        while (!((Boolean) GameHarness.get("GameCanvas", null, "ready")).booleanValue()
                && System.currentTimeMillis() < end) {
            GameHarness.pause(100);
        }
        tap(120, 150);
        assertTrue("a tap opens the menu", (Boolean) canvasField("titleMenuShown"));
        GameHarness.pause(500);
        tapBox("arrowRightX", "arrowRightY", "arrowHitW", "arrowHitH");
        assertEquals(1, intField("index"));
        tapBox("arrowRightX", "arrowRightY", "arrowHitW", "arrowHitH");
        assertEquals(2, intField("index"));
        tapBox("arrowLeftX", "arrowLeftY", "arrowHitW", "arrowHitH");
        assertEquals(1, intField("index"));
        // Leaves index at 1, which f_ relies on: one left-arrow tap brings it to 0.
        tapBox("barX", "barY", "barWidth", "barHeight");
        h.await(35, 2000);
        tap(230, 312);
        h.await(1, 2000);
    }

    @Test
    public void c_hiddenCanvasPausesAndLeftSoftResumes() {
        Displayable game = display().getCurrent();
        display().setCurrent(new Form("call"));
        GameHarness.pause(300);
        assertEquals(105, h.state());
        display().setCurrent(game);
        GameHarness.pause(300);
        assertEquals("showing the canvas again keeps the pause", 105, h.state());
        // FIRE must not resume; only the left soft key or the left corner does.
        h.key(GameHarness.FIRE);
        assertEquals(105, h.state());
        h.key(GameHarness.SOFT1);
        assertEquals(1, h.state());
        // the left corner resumes as well
        display().setCurrent(new Form("call"));
        GameHarness.pause(300);
        display().setCurrent(game);
        GameHarness.pause(300);
        assertEquals(105, h.state());
        tap(10, 312);
        assertEquals(1, h.state());
    }

    @Test
    public void d_noPauseWhileKeysAreLocked() {
        Displayable game = display().getCurrent();
        // precondition: keys locked as during a scripted wait; the resume key would be dropped
        GameHarness.set("GameCanvas", null, "inputLocked", Boolean.TRUE);
        display().setCurrent(new Form("call"));
        GameHarness.pause(300);
        assertEquals(1, h.state());
        // Unlock before the canvas comes back, or later tests lose their input.
        GameHarness.set("GameCanvas", null, "inputLocked", Boolean.FALSE);
        display().setCurrent(game);
        GameHarness.pause(300);
    }

    @Test
    public void e_titleRainFalls() {
        // Relies on the title still showing after d_; entry 0 of the list is taken as the rain.
        Object list = canvasField("effectList");
        assertTrue("rain on the title", ((Number) GameHarness.call("SparseArray", list, "size")).intValue() > 0);
        Object rain = GameHarness.call("SparseArray", list, "get", 0);
        Object drop = ((Object[]) GameHarness.get(null, rain, "particles"))[0];
        // The same particle object is read twice, so a changed y means it moved.
        int y = ((Number) GameHarness.get(null, drop, "y")).intValue();
        GameHarness.pause(300);
        assertTrue("drops move", ((Number) GameHarness.get(null, drop, "y")).intValue() != y);
    }

    @Test
    public void f_mapTouchWalksOpensTheMenuAndTheFieldRains() {
        // open the menu by a tap, new game, and pay the activation through the stand-in's test switch
        tap(120, 150);
        tapBox("arrowLeftX", "arrowLeftY", "arrowHitW", "arrowHitH");
        assertEquals(0, intField("index"));
        tapBox("barX", "barY", "barWidth", "barHeight");
        h.await(2, 5000);
        // sendResult is never reset, so it stays SENT for the rest of the run.
        GameHarness.set("SmsChannel", null, "sendResult", GameHarness.get("SmsChannel", null, "SENT"));
        tap(120, 160);
        h.await(16, 5000);
        for (int i = 0; i < 10 && h.state() != 18; i++) {
            tap(10, 312); // the pay screen's left soft corner
            GameHarness.pause(300);
        }
        h.await(18, 15000);
        settle();
        Object player = GameHarness.get("GameCanvas", null, "player");
        int y = ((Number) GameHarness.get(null, player, "y")).intValue();
        tap(120, 300); // well below the hero
        assertTrue("a tap below walks down", ((Number) GameHarness.get(null, player, "y")).intValue() > y);
        // walk on south into the field, whose tile script turns the rain on
        for (int i = 0; i < 20 && ((Number) GameHarness.get(null, player, "y")).intValue() < 13 * 16; i++) {
            // Adding cameraX keeps each tap in line with the hero, so it walks south only.
            tap(((Number) GameHarness.get(null, player, "x")).intValue() + intField("cameraX"), 300);
        }
        settle();
        assertTrue("rain is on in the field", intField("weatherType") > 0);
        // Gives the weather time to fill the effect list.
        GameHarness.pause(1500);
        Object list = canvasField("effectList");
        assertTrue(((Number) GameHarness.call("SparseArray", list, "size")).intValue() > 0);
        tap(10, 312);
        h.await(7, 2000);
        GameHarness.pause(1000); // the menu box opens
        Object menu = canvasField("tabMenu");
        // Indexed as entry, then box, then x, y, width, height; the tap hits the centre of entry
        // 3's first box.
        int[][][] bounds = (int[][][]) GameHarness.get(null, menu, "textBounds");
        tap(bounds[3][0][0] + bounds[3][0][2] / 2, bounds[3][0][1] + bounds[3][0][3] / 2);
        assertEquals("a tap on an entry selects it", 3, ((Number) GameHarness.get(null, menu, "selectedIndex")).intValue());
        tap(230, 312);
        h.await(18, 2000);
    }
}
