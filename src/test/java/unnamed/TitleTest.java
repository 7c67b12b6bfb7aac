/*
 * Boots the game at the music prompt (state 125) and plays the title menu by keys. a answers the
 * prompt, and b waits for the intro to end and opens the menu. c to g each visit an entry and come
 * back to the title (state 1). h selects exit and checks that the game thread, the music player
 * and the MIDlet's static instance are all gone. Results are checked by reading canvas fields, the
 * record store and pixels of the last frame. Each test starts from where the previous one left the
 * screen, so the methods must run in name order.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the music prompt to the title menu and each of its entries, played by keys. The
 * methods share one running game and run in name order; the last one exits the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    /**
     * Shared by every test; one game runs for the whole class.
     */
    static final GameHarness h = GameHarness.boot(125);

    static Object canvasField(String name) {
        return GameHarness.get("GameCanvas", h.canvas(), name);
    }

    static int index() {
        return ((Number) canvasField("index")).intValue();
    }

    static int volume() {
        return ((Number) GameHarness.get("GameCanvas", null, "volume")).intValue();
    }

    /** Moves the title cursor by keys to the given entry. */
    static void moveTo(int entry) {
        // At most eight RIGHT presses, enough to cycle through indices 0 to 6 (5 is skipped). The
        // assert fails if the entry is never reached.
        for (int i = 0; i < 8 && index() != entry; i++) {
            h.key(GameHarness.RIGHT);
        }
        assertEquals(entry, index());
    }

    /** Number of distinct colours in a region of the last frame: 1 when nothing is drawn there. */
    static int colours(int x, int y, int w, int hgt) {
        // The region covers x to x + w - 1 and y to y + hgt - 1; a plain fill gives 1.
        BufferedImage img = h.screen();
        java.util.HashSet<Integer> set = new java.util.HashSet<Integer>();
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + hgt; j++)
                set.add(img.getRGB(i, j));
        return set.size();
    }

    @Test
    public void a_musicPromptYesPlaysMusicAndOpensTitle() {
        assertEquals(125, h.state());
        // Left soft is the yes answer; the title is state 1.
        h.key(GameHarness.SOFT1);
        h.await(1, 5000);
        Object music = GameHarness.get("GameCanvas", null, "music");
        assertNotNull("left soft on the prompt starts the music", music);
        assertNotNull(GameHarness.get("MusicPlayer", music, "player"));
        assertTrue(volume() > 0);
    }

    @Test
    public void b_titleMenuOpensOnlyAfterTheIntroAnimation() {
        // A key while the intro animation still runs is dropped.
        if (!((Boolean) GameHarness.get("GameCanvas", null, "ready")).booleanValue()) {
            h.key(GameHarness.FIRE);
            assertFalse((Boolean) canvasField("titleMenuShown"));
        }
        // Polls every 100 ms and fails after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!((Boolean) GameHarness.get("GameCanvas", null, "ready")).booleanValue()) {
            assertTrue("intro animation never ends", System.currentTimeMillis() < end);
            GameHarness.pause(100);
        }
        h.key(GameHarness.FIRE);
        assertTrue("the first key opens the menu", (Boolean) canvasField("titleMenuShown"));
        // The cursor starts on entry 0.
        assertEquals(0, index());
        GameHarness.pause(600);
        // the menu box is drawn around y 271..305
        assertTrue(colours(80, 275, 80, 25) > 1);
    }

    @Test
    public void c_cursorWrapsAndSkipsMoreGames() {
        // From 4, RIGHT skips 5 to reach 6, then wraps to 0. LEFT goes from 0 back to 6, then
        // skips 5 to reach 4.
        moveTo(4);
        h.key(GameHarness.RIGHT);
        assertEquals("entry 5 is skipped", 6, index());
        h.key(GameHarness.RIGHT);
        assertEquals(0, index());
        h.key(GameHarness.LEFT);
        assertEquals(6, index());
        h.key(GameHarness.LEFT);
        assertEquals(4, index());
        // Key code 54 is the character '6'.
        h.key(54); // '6' moves like right
        assertEquals(6, index());
        // Right soft on the title leaves the game in state 1.
        h.key(GameHarness.SOFT2);
        assertEquals(1, h.state());
    }

    @Test
    public void d_continueShowsTheThreeSlotsAndRightSoftGoesBack() {
        moveTo(1);
        h.key(GameHarness.FIRE);
        // State 35 is the slot list, which has one row for each of three slots.
        h.await(35, 2000);
        Object menu = canvasField("loadSlotMenu");
        assertNotNull(menu);
        assertEquals(3, ((Number) GameHarness.get("GridMenu", menu, "rows")).intValue());
        GameHarness.pause(300);
        // soft-key labels in both bottom corners
        assertTrue("left label", colours(2, 300, 26, 18) > 2);
        assertTrue("right label", colours(212, 300, 26, 18) > 2);
        h.key(GameHarness.SOFT2);
        h.await(1, 2000);
    }

    @Test
    public void e_helpScrollsByItselfThenByKeysAndGoesBack() {
        moveTo(2);
        h.key(53); // '5' selects
        h.await(36, 2000);
        String[] help = (String[]) canvasField("helpText");
        assertTrue(help.length > 10);
        long end = System.currentTimeMillis() + 20000;
        // Polls every 100 ms until auto-scroll ends, and fails after 20 s.
        while (!((Boolean) canvasField("helpScrollDone")).booleanValue()) {
            assertTrue("auto-scroll never ends", System.currentTimeMillis() < end);
            GameHarness.pause(100);
        }
        // The text fits this screen, so the auto-scroll ends at once; to try the keys it is
        // shifted as if it had scrolled 30 pixels up (precondition).
        GameHarness.set("GameCanvas", h.canvas(), "helpScrollY", -30);
        h.key(GameHarness.UP);
        int y = ((Number) canvasField("helpScrollY")).intValue();
        // One UP must move back toward 0 without overshooting it, so y lies in (-30, 0].
        assertTrue("up scrolls back", y > -30 && y <= 0);
        h.key(GameHarness.SOFT2);
        h.await(1, 2000);
    }

    @Test
    public void f_aboutShowsItsOwnTextAndLeftSoftGoesBack() {
        // Read before moving, so it still holds the help text left by e.
        String[] help = (String[]) canvasField("helpText");
        moveTo(4);
        // Left soft on entry 4 opens the same text state, 36, as help, but with a shorter text.
        h.key(GameHarness.SOFT1);
        h.await(36, 2000);
        String[] about = (String[]) canvasField("helpText");
        assertTrue(about.length > 1 && about.length < help.length);
        h.key(GameHarness.SOFT1);
        h.await(1, 2000);
    }

    static int savedVolume() throws Exception {
        // With false, openRecordStore does not create the store, so a missing store throws instead
        // of reading as empty.
        RecordStore rs = RecordStore.openRecordStore("HTMS", false);
        try {
            // Record ids start at 1; the volume is that record's first byte.
            return rs.getRecord(1)[0];
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void g_settingsStepsVolumeInTensSavesItAndMusicFollows() throws Exception {
        moveTo(3);
        h.key(GameHarness.FIRE);
        h.await(33, 2000);
        int v = volume();
        // Each step is 10 and is written to the store at once.
        h.key(GameHarness.UP);
        assertEquals(v + 10, volume());
        assertEquals(v + 10, savedVolume());
        assertNotNull(GameHarness.get("GameCanvas", null, "music"));
        h.key(GameHarness.DOWN);
        // DOWN and '4' each take off 10, so v + 10 becomes v - 10.
        h.key(52); // '4' steps down as well
        assertEquals(v - 10, volume());
        assertEquals(v - 10, savedVolume());
        // up from 100 wraps to 0 and releases the music; down from 0 wraps to 100 and plays again
        GameHarness.set("GameCanvas", null, "volume", (byte) 100); // precondition: full volume
        // RIGHT steps up like UP, so from 100 it wraps to 0.
        h.key(GameHarness.RIGHT);
        assertEquals(0, volume());
        assertNull(GameHarness.get("GameCanvas", null, "music"));
        assertEquals(0, savedVolume());
        // LEFT steps down, so from 0 it wraps to 100.
        h.key(GameHarness.LEFT);
        assertEquals(100, volume());
        assertNotNull(GameHarness.get("GameCanvas", null, "music"));
        assertNotNull(GameHarness.get("MusicPlayer", GameHarness.get("GameCanvas", null, "music"), "player"));
        h.key(GameHarness.SOFT2);
        h.await(1, 2000);
    }

    @Test
    public void h_exitEndsTheLoopReleasesMusicAndNotifiesThePlatform() throws Exception {
        Object canvas = h.canvas();
        // Read before exiting, so the same object can be checked for a released player afterwards.
        Object music = GameHarness.get("GameCanvas", null, "music");
        // Loaded through the canvas's class loader, so the static instance read is the game's own.
        Class midlet = canvas.getClass().getClassLoader().loadClass("main.MainMIDlet");
        moveTo(6);
        h.key(GameHarness.FIRE);
        Thread loop = (Thread) GameHarness.get(null, canvas, "gameThread");
        // Waits up to 5 s for the game loop thread to finish.
        loop.join(5000);
        assertFalse("the game loop ended", loop.isAlive());
        assertNull("the player was released", GameHarness.get(null, music, "player"));
        java.lang.reflect.Field instance = midlet.getField("instance");
        assertNull("gameExit ran", instance.get(null));
    }
}
