package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Title entry 0 (new game, up to the story intro and its activation) and entry 1
 * (continue: the save list and loading a slot). A slot is filled first by playing: the activation
 * is paid through the test's own call on the SMS stand-in, then the game is saved from the system
 * menu and left for the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameContinueTest {
    /**
     * One harness for the class. b_ needs the map that a_ ends on, so the name order matters.
     */
    static final GameHarness h = GameHarness.boot(125);

    static Object canvasField(String name) {
        return GameHarness.get("GameCanvas", h.canvas(), name);
    }

    static int index() {
        return ((Number) canvasField("index")).intValue();
    }

    static void openTitleMenu() {
        h.await(1, 5000);
        // Wait up to 20 s for the title to be ready before reading its menu flag.
        long end = System.currentTimeMillis() + 20000;
        while (!((Boolean) GameHarness.get("GameCanvas", null, "ready")).booleanValue()
                && System.currentTimeMillis() < end) {
            GameHarness.pause(100);
        }
        GameHarness.pause(300);
        // Fire only when the menu is not shown yet; a second fire would pick an entry.
        if (!((Boolean) canvasField("titleMenuShown")).booleanValue()) {
            h.key(GameHarness.FIRE);
        }
        assertTrue((Boolean) canvasField("titleMenuShown"));
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            h.key(code);
        }
    }

    /** Waits for the map with the script idle, closing any dialogue or message with fire. */
    static void settle() {
        for (int i = 0; i < 40; i++) {
            GameHarness.pause(300);
            // Script state 5 means the runner has nothing pending.
            if (h.state() == 18 && ((Number) GameHarness.get("ScriptRunner", null, "state")).intValue() == 5)
                return;
            // States 8 and 10 are dialogue and message boxes, closed with fire.
            if (h.state() == 8 || h.state() == 10)
                h.key(GameHarness.FIRE);
        }
        fail("the map never settles: state " + h.state());
    }

    /** Menu 7, entry 4 (system) and the given system-menu entry. */
    static void systemMenu(int entry) {
        h.key(GameHarness.SOFT1);
        h.await(7, 3000);
        GameHarness.pause(800);
        select("tabMenu", 4);
        h.await(14, 3000);
        GameHarness.pause(800);
        select("gameMenu", entry);
    }

    /** Steps a menu down to the entry and selects it. */
    static void select(String menu, int entry) {
        // At most eight DOWN presses. The menu's selectedIndex is re-read each time so the loop
        // stops on the entry.
        for (int i = 0; i < 8 && ((Number) GameHarness.get(null, canvasField(menu), "selectedIndex")).intValue() != entry; i++) {
            h.key(GameHarness.DOWN);
        }
        h.key(GameHarness.FIRE);
    }

    @Test
    public void a_newGameShowsTheStoryIntroAndItsLeftSoftStartsTheActivation() {
        h.key(GameHarness.SOFT1);
        openTitleMenu();
        assertEquals(0, index());
        h.key(GameHarness.FIRE);
        h.await(2, 5000);
        GameHarness.pause(500);
        assertNotNull("the intro text is built by drawIntro", canvasField("scrollText"));
        // fire and 5 do nothing on the intro
        h.key(GameHarness.FIRE);
        // 53 is the key code of '5'.
        h.key(53);
        assertEquals(2, h.state());
        // The activation stays in force; this test pays it through the stand-in's test switch.
        GameHarness.set("SmsChannel", null, "sendResult", GameHarness.get("SmsChannel", null, "SENT"));
        h.key(GameHarness.SOFT1);
        h.await(16, 5000);
        Display d = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        long end = System.currentTimeMillis() + 5000;
        while (!d.getCurrent().getClass().getName().equals("unnamed.PayCanvas") && System.currentTimeMillis() < end) {
            GameHarness.pause(100);
        }
        assertEquals("the activation screen opens", "unnamed.PayCanvas", d.getCurrent().getClass().getName());
        // SOFT1 is pressed at most eight times while the pay canvas is still current.
        for (int i = 0; i < 8 && d.getCurrent().getClass().getName().equals("unnamed.PayCanvas"); i++) {
            h.key(GameHarness.SOFT1);
            GameHarness.pause(300);
        }
        h.await(18, 15000);
    }

    @Test
    public void b_continueLoadsTheSavedSlot() {
        settle();
        Object player = GameHarness.get("GameCanvas", null, "player");
        int x = ((Number) GameHarness.get("Sprite", player, "x")).intValue();
        // The position before saving is what the loaded slot must restore.
        int y = ((Number) GameHarness.get("Sprite", player, "y")).intValue();
        // save in slot 0
        systemMenu(1);
        h.await(34, 3000);
        h.key(GameHarness.FIRE);
        h.await(10, 3000);
        h.key(GameHarness.FIRE); // closes the "saved" message
        h.await(18, 3000);
        // back to the title
        systemMenu(5);
        openTitleMenu();
        // RIGHT moves the title index from 0 (new game) to 1 (continue).
        h.key(GameHarness.RIGHT);
        assertEquals(1, index());
        h.key(GameHarness.FIRE);
        h.await(35, 3000);
        Object menu = canvasField("loadSlotMenu");
        // Slot 0, the one just saved, is selected on entry.
        assertEquals(0, ((Number) GameHarness.get("GridMenu", menu, "selectedIndex")).intValue());
        h.key(GameHarness.FIRE);
        h.await(18, 15000);
        settle();
        player = GameHarness.get("GameCanvas", null, "player");
        assertEquals(x, ((Number) GameHarness.get("Sprite", player, "x")).intValue());
        assertEquals(y, ((Number) GameHarness.get("Sprite", player, "y")).intValue());
    }
}
