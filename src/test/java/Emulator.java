import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless emulator, as the emulator starts it, presses keys
 * through the emulator's display and reads the game's state. The game's classes live in the
 * emulator's MIDlet class loader, so their fields are read by reflection.
 */
public class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Class canvasClass;
    static Object canvas;
    static DisplayAccess display;

    /** Starts the MIDlet and waits for its canvas; the splash screens are still up. */
    public static void start() throws Exception {
        Headless.main(new String[]{"SH"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        while ((canvas = get("instance")) == null) {
            Thread.sleep(20);
        }
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Thread.sleep(200);
    }

    /** Starts the MIDlet and skips the three splash screens to the main menu. */
    public static void startToMenu() throws Exception {
        start();
        key(FIRE);
        key(FIRE);
        key(FIRE);
        waitFor("screenMode", 2);
    }

    /** Presses and releases a key and gives the game a few frames to act on it. */
    public static void key(int code) throws Exception {
        display.keyPressed(code);
        Thread.sleep(60);
        display.keyReleased(code);
        Thread.sleep(100);
    }

    public static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Holds a key down for the given time. */
    public static void hold(int code, long millis) throws Exception {
        display.keyPressed(code);
        Thread.sleep(millis);
        display.keyReleased(code);
        Thread.sleep(100);
    }

    public static Object get(String name) throws Exception {
        Field field = field(name);
        return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : canvas);
    }

    public static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static boolean flag(int n) throws Exception {
        return ((boolean[]) get("doneFlags"))[n];
    }

    static Field field(String name) throws Exception {
        Field field = canvasClass.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Reads a field of a game object, such as a Sprite. */
    public static Object of(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The string the game holds for index n, read through the game's own getString. */
    public static String string(int n) throws Exception {
        return (String) canvasClass.getMethod("getString", new Class[]{int.class}).invoke(null, new Object[]{new Integer(n)});
    }

    /** Waits up to five seconds for a numeric field to reach a value, and fails otherwise. */
    public static void waitFor(String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (num(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + num(name) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }
}
