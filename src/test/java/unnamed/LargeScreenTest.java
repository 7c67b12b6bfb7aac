package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** On a screen larger than 240x320 the game draws its 240x320 layout centred. */
public class LargeScreenTest {
    @Test
    public void largerScreenIsCentredForDrawingAndTouch() {
        GameHarness h = GameHarness.boot(125);
        // Precondition: the phone has a 320x480 screen. The emulator's display is enlarged and the
        // boot steps are run again, as they are at start, so step 1 measures the new size.
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 320, 480));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        // the headless display keeps its first frame buffer; drop it so the next one has the new size
        GameHarness.set(null, GameHarness.get(null, h, "display"), "displayImage", null);
        GameHarness.set("GameCanvas", null, "loadProgress", 0);
        GameHarness.set("GameCanvas", null, "state", (byte) 0);
        h.await(125, 30000);
        // (320 − 240) / 2 = 40.
        assertEquals(40, ((Number) GameHarness.get("GameCanvas", h.canvas(), "screenOffsetX")).intValue());
        // (480 − 320) / 2 = 80.
        assertEquals(80, ((Number) GameHarness.get("GameCanvas", h.canvas(), "screenOffsetY")).intValue());
        GameHarness.pause(500);
        BufferedImage img = h.screen();
        assertEquals(320, img.getWidth());
        assertEquals(480, img.getHeight());
        // the "yes" label sits 4 pixels in from the bottom-left corner of the centred 240x320 area
        assertTrue("label inside the centred area", lit(img, 40, 380, 40, 20));
        // The strip left of the area, x 0–40, stays black.
        assertFalse("nothing left of it", lit(img, 0, 0, 40, 480));
        // Everything below y 400 stays black.
        assertFalse("nothing below it", lit(img, 0, 400, 320, 80));
        // a tap on that label answers the prompt
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // (50, 390) lies inside the label's box.
        da.pointerPressed(50, 390);
        GameHarness.pause(150);
        da.pointerReleased(50, 390);
        // Answering the prompt moves the game to state 1.
        h.await(1, 5000);
    }

    static boolean lit(BufferedImage img, int x, int y, int w, int hgt) {
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + hgt; j++)
                if ((img.getRGB(i, j) & 0xFFFFFF) != 0)
                    return true;
        return false;
    }
}
