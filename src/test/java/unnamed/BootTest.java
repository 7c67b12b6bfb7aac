/*
 * Boots the game through the harness, waits for state 125, then checks that a frame has been
 * painted.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsToMusicPrompt() {
        GameHarness h = GameHarness.boot(125);
        assertNotNull(h.screen());
    }
}
