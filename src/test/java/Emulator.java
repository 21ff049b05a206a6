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

    /** Starts the MIDlet and waits until the emulator shows its canvas; the splash screens are still up. */
    public static void start() throws Exception {
        Headless.main(new String[]{"SH"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        while ((canvas = get("instance")) == null) {
            Thread.sleep(20);
        }
        // a key pressed before the emulator shows the canvas reaches no canvas and is lost
        while ((display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()) == null || display.getCurrent() != canvas) {
            Thread.sleep(20);
        }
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

    static int presses;

    /** Presses a key again while a puzzle or list moves towards a value, and fails past 300 presses. */
    static void again(int code) throws Exception {
        if (++presses > 300) {
            presses = 0;
            throw new AssertionError("no progress, subState " + num("subState"));
        }
        key(code);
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

    /** The hero's foot point in map pixels. */
    public static int[] foot() throws Exception {
        return new int[]{num("heroX") + 8 - num("scrollX"), num("heroY") + 32 - num("scrollY")};
    }

    /** The hero's place as map cell (row, column), the cells the level text uses. */
    public static double[] cell() throws Exception {
        int size = num("mapSize");
        int[] foot = foot();
        double a = (foot[0] - 16 * size + 16) / 16.0;
        double b = (foot[1] - 16) / 16.0;
        return new double[]{(b - a) / 2, (a + b) / 2};
    }

    /**
     * Walks to cell (row, column) along the shortest way over open tiles that no solid object
     * stands on, a straight run of cells at a time.
     */
    public static void walkTo(int row, int col) throws Exception {
        for (int attempt = 0; attempt < 4; attempt++) {
            if (attempt > 0) {
                // no direction key may stay held from a walk that a dialog cut short
                display.keyReleased(LEFT);
                display.keyReleased(RIGHT);
                display.keyReleased(UP);
                display.keyReleased(DOWN);
            }
            walkPath(row, col);
            double[] now = cell();
            if (Math.abs(now[0] - row) < 0.3 && Math.abs(now[1] - col) < 0.3) {
                return;
            }
        }
        throw new AssertionError("could not walk to " + row + "," + col + ", stopped at " + cell()[0] + "," + cell()[1]);
    }

    static void walkPath(int row, int col) throws Exception {
        dismiss();
        int size = num("mapSize");
        double[] now = cell();
        int[][] from = new int[size * size][];
        int start = (int) Math.round(now[0]) * size + (int) Math.round(now[1]);
        int[] queue = new int[size * size];
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        from[start] = new int[]{start};
        boolean[] blocked = blockedCells(size);
        while (head < tail && from[row * size + col] == null) {
            int at = queue[head++];
            int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int k = 0; k < 4; k++) {
                int r = at / size + steps[k][0];
                int j = at % size + steps[k][1];
                int next = r * size + j;
                if (r > 0 && j > 0 && r < size - 1 && j < size - 1 && from[next] == null && (!blocked[next] || next == row * size + col)) {
                    from[next] = new int[]{at};
                    queue[tail++] = next;
                }
            }
        }
        if (from[row * size + col] == null) {
            throw new AssertionError("no way to " + row + "," + col);
        }
        int[] path = new int[size * size];
        int length = 0;
        for (int at = row * size + col; at != start; at = from[at][0]) {
            path[length++] = at;
        }
        int previous = start;
        for (int i = length - 1; i >= 0; i--) {
            // a run of steps along one axis is walked in one stretch
            boolean alongRows = path[i] / size != previous / size;
            while (i > 0 && (path[i - 1] / size != path[i] / size) == alongRows) {
                i--;
            }
            dismiss();
            if (alongRows) {
                walkAxis(0, path[i] / size, DOWN, UP);
            } else {
                walkAxis(1, path[i] % size, RIGHT, LEFT);
            }
            previous = path[i];
        }
    }

    /** Cells whose tile blocks the hero or on which a solid object stands. */
    static boolean[] blockedCells(int size) throws Exception {
        boolean[] blocked = new boolean[size * size];
        boolean[] blockedTiles = (boolean[]) get("blockedTiles");
        for (int r = 0; r < size; r++) {
            for (int j = 0; j < size; j++) {
                int x = 16 * size - 16 + 16 * (j - r);
                int y = 16 + 16 * (j + r);
                boolean floor = (x - 16) % 32 == 0;
                Object map = get(floor ? "floorMap" : "wallMap");
                int tileX = floor ? x / 32 : (x + 16) / 32;
                int tileY = floor ? y / 32 : (y - 16) / 32;
                int[] tiles = (int[]) of(map, "tiles");
                blocked[r * size + j] = blockedTiles[tiles[tileY * ((Integer) of(map, "cols")).intValue() + tileX] + 1];
            }
        }
        Object[] sprites = (Object[]) get("sprites");
        for (int i = 0; i < num("spriteCount"); i++) {
            Object sprite = sprites[i];
            int left = ((Integer) of(sprite, "left")).intValue();
            int right = ((Integer) of(sprite, "right")).intValue();
            if (((Boolean) of(sprite, "solid")).booleanValue() && right >= left && left < 10000) {
                int x = ((Integer) of(sprite, "x")).intValue() + ((Integer) of(sprite, "width")).intValue() / 2;
                int y = ((Integer) of(sprite, "y")).intValue() + ((Integer) of(sprite, "height")).intValue() - 16;
                double a = (x - 16 * size + 16) / 16.0;
                double b = (y - 16) / 16.0;
                int r = (int) Math.round((b - a) / 2);
                int j = (int) Math.round((a + b) / 2);
                if (r >= 0 && j >= 0 && r < size && j < size) {
                    blocked[r * size + j] = true;
                }
            }
        }
        return blocked;
    }

    /** Walks to a cell and turns to the object or door beside it. */
    public static void stand(int row, int col, int direction) throws Exception {
        walkTo(row, col);
        face(direction);
    }

    /** Opens the door under the hero, facing it from this cell, and waits for the next level. */
    public static void door(int row, int col, int direction, int level) throws Exception {
        stand(row, col, direction);
        act(3);
        waitForLevel(level);
        dismiss();
    }

    /** Takes what the object beside that cell holds. */
    public static void take(int row, int col, int direction) throws Exception {
        stand(row, col, direction);
        act(1);
        dismiss();
    }

    /** MOVEs the object beside that cell and waits until it has slid. */
    public static void slide(int row, int col, int direction) throws Exception {
        stand(row, col, direction);
        act(2);
        Thread.sleep(2000);
        dismiss();
    }

    /** Uses the items on the object beside that cell and closes what it shows. */
    public static void useOn(int row, int col, int direction, int[] items) throws Exception {
        stand(row, col, direction);
        use(items);
        dismiss();
    }

    /** Closes the hint or text that the game shows over the walking screen. */
    public static void dismiss() throws Exception {
        for (int i = 0; i < 10 && num("screenMode") == 64; i++) {
            int sub = num("subState");
            if (sub == 4) {
                key(SOFT_LEFT);
            } else if (sub == 8 || sub == 16 || sub == 132 || sub == 133 || sub == 256 || sub == 512) {
                key(FIRE);
            } else {
                return;
            }
        }
    }

    /** Fires on the object in focus and runs action n of its menu: 0 OBSERVE .. 4 BACK, 5 USE. */
    public static void act(int action) throws Exception {
        key(FIRE);
        if (num("subState") == 256) {
            dismiss();
            key(FIRE);
        }
        if (num("subState") != 1) {
            throw new AssertionError("no action menu, subState " + num("subState"));
        }
        int cursor = num("menuCursor");
        for (; cursor < action; cursor++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Sets the digit grid (puzzle 36) to these rows and submits it with the right soft key. */
    public static void grid(int[][] digits) throws Exception {
        presses = 0;
        int[][] grid = (int[][]) get("puzzleGrid");
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                while (num("cursorX") != col) {
                    again(RIGHT);
                }
                while (num("cursorY") != row) {
                    again(DOWN);
                }
                key(FIRE);
                while (grid[row][col] != digits[row][col]) {
                    again(UP);
                }
                key(FIRE);
            }
        }
        key(SOFT_RIGHT);
    }

    /** Puts picker entries (0..4 show items 8..12) into the god code's four slots in turn. */
    public static void godCode(int[] picks) throws Exception {
        presses = 0;
        for (int i = 0; i < picks.length; i++) {
            while (num("menuCursor") != picks[i]) {
                again(LEFT);
            }
            key(FIRE);
        }
    }

    /** Spells a five-letter word on the letter wheels and submits it. */
    public static void letters(String word) throws Exception {
        presses = 0;
        int[] entry = (int[]) get("letterEntry");
        for (int i = 0; i < 5; i++) {
            while (num("cursorX") != i) {
                again(RIGHT);
            }
            while (entry[i] != word.charAt(i)) {
                again(UP);
            }
        }
        key(SOFT_RIGHT);
    }

    /** Sets the three levers (0 up, 1 middle, 2 down) and submits them. */
    public static void levers(int[] states) throws Exception {
        presses = 0;
        int[] levers = (int[]) get("digitStates");
        for (int i = 0; i < 3; i++) {
            while (num("cursorX") < i) {
                again(RIGHT);
            }
            while (num("cursorX") > i) {
                again(LEFT);
            }
            while (levers[i] < states[i]) {
                again(DOWN);
            }
            while (levers[i] > states[i]) {
                again(UP);
            }
        }
        key(SOFT_RIGHT);
    }

    /** Fires on the colour lock's bar of each colour in turn. */
    public static void bars(int[] colors) throws Exception {
        presses = 0;
        int[] shown = (int[]) get("lockColors");
        for (int k = 0; k < colors.length; k++) {
            int target = 0;
            while (target < 4 && shown[target] != colors[k]) {
                target++;
            }
            while (num("cursorX") < target) {
                again(RIGHT);
            }
            while (num("cursorX") > target) {
                again(LEFT);
            }
            key(FIRE);
        }
    }

    /** The first object of the level with this sprite id (and this frame, unless -1). */
    public static Object sprite(int id, int frame) throws Exception {
        Object[] all = (Object[]) get("allSprites");
        for (int i = 0; i < all.length; i++) {
            if (((Integer) of(all[i], "spriteId")).intValue() == id && (frame == -1 || ((Integer) of(all[i], "frame")).intValue() == frame)) {
                return all[i];
            }
        }
        throw new AssertionError("no sprite " + id + " on level " + num("levelId"));
    }

    /** The map cell an object stands on: a door's or marker's foot point, an image's bottom cell. */
    public static int[] cellOf(Object sprite) throws Exception {
        int size = num("mapSize");
        int x = ((Integer) of(sprite, "x")).intValue();
        int y = ((Integer) of(sprite, "y")).intValue() + 16;
        if (of(sprite, "image") != null) {
            x += ((Integer) of(sprite, "width")).intValue() / 2;
            y += ((Integer) of(sprite, "height")).intValue() - 32;
        }
        double a = (x - 16 * size + 16) / 16.0;
        double b = (y - 16) / 16.0;
        return new int[]{(int) Math.round((b - a) / 2), (int) Math.round((a + b) / 2)};
    }

    /** The position of an item in the inventory, or -1. */
    public static int slot(int item) throws Exception {
        Object[] inventory = (Object[]) get("inventory");
        for (int i = 0; i < num("inventoryCount"); i++) {
            if (((int[]) of(inventory[i], "frames"))[0] == item) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the inventory, selects these items one by one and closes it again. */
    public static void select(int[] items) throws Exception {
        presses = 0;
        key(SOFT_RIGHT);
        for (int k = 0; k < items.length; k++) {
            int index = slot(items[k]);
            if (index < 0) {
                throw new AssertionError("item " + items[k] + " is not carried");
            }
            int target = num("inventoryCount") / 2 - index;
            while (num("selectIndex") < target) {
                again(LEFT);
            }
            while (num("selectIndex") > target) {
                again(RIGHT);
            }
            key(FIRE);
        }
        key(SOFT_RIGHT);
    }

    /** Selects the items and uses them on the object in focus. */
    public static void use(int[] items) throws Exception {
        select(items);
        dismiss();
        key(FIRE);
        key(FIRE);
    }

    static void walkAxis(int axis, double target, int more, int less) throws Exception {
        double now = cell()[axis];
        if (Math.abs(now - target) < 0.2) {
            return;
        }
        boolean up = target > now;
        display.keyPressed(up ? more : less);
        long stuck = System.currentTimeMillis();
        double last = now;
        while (up ? now < target - 0.1 : now > target + 0.1) {
            Thread.sleep(5);
            now = cell()[axis];
            if (now != last) {
                last = now;
                stuck = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stuck > 400) {
                break;
            }
        }
        display.keyReleased(up ? more : less);
        Thread.sleep(100);
    }

    /** Turns to face a direction with one short step that a neighbour blocks or that is undone. */
    public static void face(int code) throws Exception {
        hold(code, 45);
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

    /** Waits until the level is loaded and play goes on. */
    public static void waitForLevel(int level) throws Exception {
        waitFor("levelId", level);
        waitFor("nextLevel", -1);
        waitFor("screenMode", 64);
        Thread.sleep(100);
    }

    /** Waits for the main menu, drawn with its images reloaded, so that keys reach it. */
    public static void waitForMenu() throws Exception {
        waitFor("screenMode", 2);
        while (get("logoImage") == null) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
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
