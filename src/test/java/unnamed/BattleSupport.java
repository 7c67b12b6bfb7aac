package unnamed;

import static org.junit.Assert.*;

/**
 * Shared steps of the battle tests: a new game played to the map by keys (the activation is made
 * paid by the test's own call to the SMS stand-in), a walk through the gate into the field, and
 * fights started and played through the game's own code.
 */
abstract class BattleSupport {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, SOFT1 = GameHarness.SOFT1, SOFT2 = GameHarness.SOFT2;
    /** Command menu entries (RenderConfig.battleOptionsWithRush). */
    static final int ATTACK = 0, SKILL = 1, AUTO = 2, ITEM = 3, FLEE = 4, RUSH = 5;

    static GameHarness h;
    private static boolean stepUp;

    /** New game by keys up to the map, then through the gate into the field (first encounter). */
    static GameHarness startInField() {
        // Plays a new game by keys up to the map.
        h = MenuTest.newGameOnMap();
        // Six steps down pass the gate, which runs /village.s and then /field.s.
        for (int i = 0; i < 6; i++) h.key(DOWN); // through the gate: /village.s, then /field.s
        GameHarness.pause(2000);
        if (h.state() == 10) pressUntil(FIRE, 18, 10, 800); // the field's popup
        for (int i = 0; i < 3; i++) h.key(DOWN); // off the named row, onto unnamed field tiles
        assertTrue("encounters on in the field", ((Boolean) gc("hasMenu")).booleanValue());
        return h;
    }

    static void pressUntil(int key, int state, int tries, long wait) {
        for (int i = 0; i < tries && h.state() != state; i++) {
            h.key(key);
            GameHarness.pause(wait);
        }
        assertEquals(state, h.state());
    }

    /** Walks up and down on the unnamed field tiles until a random encounter starts a fight. */
    static void walkUntilBattle(int maxSteps) {
        for (int i = 0; i < maxSteps && h.state() == 18; i++) {
            // Alternating left and right keeps the hero on the same unnamed field tiles.
            stepUp = !stepUp;
            h.key(stepUp ? LEFT : RIGHT);
        }
        // Asserts nothing; callers check the state themselves.
        h.await(15, 3000);
    }

    /**
     * A random encounter without the walk: the step counter is set past the threshold (a shortcut
     * for the 25 ± 10 steps of /field.s), and one step on the field makes the game's own encounter
     * code call battleScreen.enter(0).
     */
    static void encounter() {
        h.await(18, 10000);
        assertTrue("encounters on", ((Boolean) gc("hasMenu")).booleanValue());
        // Set past any threshold, so the next step starts a fight.
        GameHarness.set("GameCanvas", h.canvas(), "enemyTimer", Integer.valueOf(1000));
        walkUntilBattle(6);
        assertEquals("encounter; enemyTimer " + gc("enemyTimer") + " at " + GameHarness.get("Sprite", gcs("player"), "x") + "," + GameHarness.get("Sprite", gcs("player"), "y") + " running " + gc("running"), 15, h.state());
        skipHelp();
    }

    /** Runs one scene-script line through the script runner on the game's own thread. */
    static void runScriptLine(String line) {
        // The runner only takes a line while the map (18) is up.
        h.await(18, 10000);
        Object sr = gc("scriptRunner");
        Object strs = GameHarness.get("ScriptRunner", null, "commandLines");
        GameHarness.call("SparseArray", strs, "reset");
        GameHarness.call("SparseArray", strs, "add", line);
        GameHarness.set("ScriptRunner", sr, "lineIndex", Integer.valueOf(0));
        // State 3 is set last, after the line and the index are in place, so the runner never
        // starts on an empty list.
        GameHarness.set("ScriptRunner", null, "state", Integer.valueOf(3));
    }

    /** The first fight shows the help dialog (BS state 16) over the menu; fire pages through it. */
    static void skipHelp() {
        // The first fight's help box opens from paint once the menu is up, so wait for it to close.
        for (int i = 0; i < 20 && (bs() != 1 || ((Number) GameHarness.get("RenderConfig", null, "selectedTab")).intValue() != 0); i++) {
            if (bs() == 16) h.key(FIRE);
            GameHarness.pause(300);
        }
        assertEquals("the command menu", 1, bs());
    }

    /** Waits until a hero's command menu is up (BS state 1), or the fight ends. */
    static void awaitMenu(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Also stops at the map (18) and the defeat menu (116), so a fight that has ended does not
        // wait the full time.
        while (System.currentTimeMillis() < end && !(h.state() == 15 && bs() == 1) && h.state() != 18 && h.state() != 116) {
            if (h.state() == 15 && bs() == 16) h.key(FIRE);
            GameHarness.pause(100);
        }
    }

    /** Picks a command menu entry by keys. */
    static void command(int entry) {
        assertEquals(1, bs());
        GameHarness.pause(700);                 // the menu takes keys once it has opened
        Object panel = GameHarness.get("BattleScreen", board(), "commandPanel");
        // Six presses cover entries 0..5 from any start.
        for (int i = 0; i < 6 && selected(panel) != entry; i++) h.key(selected(panel) < entry ? RIGHT : LEFT);
        assertEquals("menu entry", entry, selected(panel));
        h.key(FIRE);
        GameHarness.pause(300);
    }

    /** A menu's cursor (read as a field: repeated reflective calls fail in the MIDlet loader). */
    static int selected(Object menu) {
        return ((Number) GameHarness.get("GridMenu", menu, "selectedIndex")).intValue();
    }

    static int bs() {
        return ((Number) GameHarness.get("BattleScreen", null, "state")).intValue();
    }

    static Object board() {
        return gc("battleScreen");
    }

    static Object gc(String field) {
        return GameHarness.get("GameCanvas", h.canvas(), field);
    }

    static Object gcs(String field) {
        return GameHarness.get("GameCanvas", null, field);
    }

    static Object[] opponents() {
        return (Object[]) GameHarness.get("BattleScreen", null, "foeUnits");
    }

    static Object[] team() {
        return (Object[]) GameHarness.get("BattleScreen", null, "heroUnits");
    }

    static int foeCount() {
        return ((Number) GameHarness.get("BattleScreen", board(), "foeCount")).intValue();
    }

    /** An opponent's hp (Actor.hitPoints) and whether it is down (Actor.knockedOut). */
    static int hp(Object actor) {
        return ((Number) GameHarness.get("Actor", actor, "hitPoints")).intValue();
    }

    static void setHp(Object actor, int hp) {
        GameHarness.set("Actor", actor, "hitPoints", Integer.valueOf(hp));
    }

    static boolean down(Object actor) {
        return ((Boolean) GameHarness.get("Actor", actor, "knockedOut")).booleanValue();
    }

    static int[] ints(String staticField) {
        return (int[]) gcs(staticField);
    }

    static int gold() {
        return ((Number) gc("gold")).intValue();
    }

    static long exp(int member) {
        return ((long[]) gc("totalExp"))[member];
    }

    /** Waits for the result pages to pass (keys skip them) and the map to come back. */
    static void awaitEnd(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && h.state() != state) {
            // Only the result pages take FIRE; any other state just waits.
            if (h.state() == 15 && bs() == 15) h.key(FIRE);
            else GameHarness.pause(100);
        }
        assertEquals(state, h.state());
    }

    /** Attacks (every hero turn, first living target) until the fight ends. */
    static void fightToEnd(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Stops at the result pages (bs 15) or when the fight state is left; awaitEnd passes the
        // pages.
        while (System.currentTimeMillis() < end && h.state() == 15 && bs() != 15) {
            awaitMenu(5000);
            if (h.state() == 15 && bs() == 1) {
                command(ATTACK);
                // If the attack left the fight in state 2, FIRE confirms the target under the
                // cursor.
                if (bs() == 2) h.key(FIRE);
            }
        }
    }
}
