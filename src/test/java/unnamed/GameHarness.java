package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real MIDlet in MicroEmulator without a window, through the emulator's own MIDlet class
 * loader (which also serves the game's resources), so a test presses keys as a player does and reads
 * the game's state by reflection. One per JVM (surefire forks per test class).
 */
final class GameHarness {
    /**
     * These negative codes are passed directly to the display's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    private static GameHarness instance;
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    /**
     * The repaint listener writes this on the emulator's thread while tests read it, hence
     * volatile.
     */
    private volatile BufferedImage frame;

    private GameHarness() {
        display.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                if (image != null) // null while a test swaps the display's frame buffer
                    frame = (BufferedImage) ((J2SEMutableImage) image).getImage();
            }
        });
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources are looked up on the test class path.
            public InputStream getResourceAsStream(String name) { return GameHarness.class.getResourceAsStream(name); }
            // Every platform request is refused.
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx);
        List params = new ArrayList();
        // The record store lives in memory, so each JVM starts with no saved data.
        params.add("--rms");
        params.add("memory");
        params.add("--device");
        params.add("org/microemu/device/large/device.xml");
        params.add("main.MainMIDlet");
        common.initParams(params, new DeviceEntry("Default", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // The MIDlet class named last is the one started.
        common.initMIDlet(true);
    }

    /** Boots the game once per JVM and waits until it sits in the given state. */
    static synchronized GameHarness boot(int untilState) {
        // Later calls reuse the running game and only wait. A game already past untilState times
        // out, since await waits for equality.
        if (instance == null) instance = new GameHarness();
        instance.await(untilState, 30000);
        return instance;
    }

    void key(int code) {
        // The canvas drops keys while its menu animation runs (animStep below 5), as on a phone.
        for (int i = 0; i < 20 && ((Number) get("GameCanvas", canvas(), "animStep")).intValue() < 5; i++)
            pause(50);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // Each key takes at least 400 ms, or up to 1.4 s when the animation wait runs out.
        pause(200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        pause(200);
    }

    /** Waits until GameCanvas.state equals the given state; fails the test on timeout. */
    void await(int state, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The state is polled every 50 ms, so a state held for less than that can be missed.
        while (state() != state) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + state() + ", expected " + state);
            pause(50);
        }
    }

    int state() {
        return ((Number) get("GameCanvas", null, "state")).intValue();
    }

    /** The running canvas. */
    Object canvas() {
        return get("GameCanvas", null, "instance");
    }

    static Class type(String name) {
        try {
            // Game classes are loaded through the MIDlet's loader. The same name loaded by the
            // test loader would be a different class.
            return Class.forName("unnamed." + name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        // The search starts at the most derived class, so a shadowing field wins over an inherited
        // one.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of the game: a static one of class cls when target is null, else one of target. */
    static Object get(String cls, Object target, String name) {
        try {
            // When target is given, cls is ignored.
            return field(target == null ? type(cls) : target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String cls, Object target, String name, Object value) {
        try {
            // Field.set unboxes and may widen but never narrows, so a byte field needs a Byte.
            field(target == null ? type(cls) : target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a game method by name and argument count (the game has no overloads that tests need). */
    static Object call(String cls, Object target, String name, Object... args) {
        try {
            // The first method matching name and argument count wins, searched from the most
            // derived class.
            for (Class c = target == null ? type(cls) : target.getClass(); c != null; c = c.getSuperclass())
                for (Method m : c.getDeclaredMethods())
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    BufferedImage screen() {
        // This is null until the first repaint.
        return frame;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
