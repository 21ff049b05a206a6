import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game played as a player plays it, one part a test, each going on from where the one before
 * stopped: level 0 and its objects, walking, interacting, taking, moving, the digit grid, doors,
 * pausing and the saved game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends Emulator {
    @BeforeClass
    public static void play() throws Exception {
        startToMenu();
    }

    @Test
    public void a_newGameOpensLevelZero() throws Exception {
        key(FIRE);
        waitFor("screenMode", 64);
        assertTrue(num("loadProgress") >= 115);
        assertEquals(0, num("levelId"));
        // the opening text, then the intro chain 27, 293..297, then the level's name
        assertEquals(133, num("subState"));
        assertSame(string(260), get("pendingText"));
        int[] intro = {27, 293, 294, 295, 296, 297};
        for (int i = 0; i < intro.length; i++) {
            key(FIRE);
            assertSame(string(intro[i]), get("dialogText"));
        }
        key(FIRE);
        waitFor("subState", 512);
        assertSame(string(160), get("dialogText"));
        key(FIRE);
        // the hero stands on the start marker, and level 0's objects are in place
        assertArrayEquals(cellOf(sprite(42, -1)), new int[]{(int) Math.round(cell()[0]), (int) Math.round(cell()[1])});
        assertSame(string(10), of(sprite(9, -1), "label"));
        assertArrayEquals(new int[]{3, 10}, cellOf(sprite(9, -1)));
        assertArrayEquals(new int[]{2, 10}, cellOf(sprite(33, -1)));
        assertArrayEquals(new int[]{1, 10}, cellOf(sprite(44, 1)));
        assertEquals(2, num("bagCount"));
    }

    @Test
    public void b_walking() throws Exception {
        // the map scrolls while the hero walks to the right edge, and stops at the level's bounds
        int scrollX = num("scrollX");
        walkTo(7, 12);
        assertTrue(num("scrollX") < scrollX);
        hold(RIGHT, 1500);
        // the border (code 19) stops the hero on the last open cell
        assertTrue(cell()[1] < 14.5);
        assertTrue(-num("scrollX") + num("screenWidth") <= ((int[][]) get("levelBounds"))[0][2]);
        // a solid object (the note chest) stops the hero in front of it
        walkTo(10, 9);
        hold(RIGHT, 800);
        assertTrue(cell()[1] < 10.5);
        assertTrue(cell()[1] > 9.5);
    }

    @Test
    public void c_interacting() throws Exception {
        dismiss();
        // the focus marker is on the chest ahead; fire opens the action menu at OBSERVE
        Object chest = get("focusSprite");
        assertArrayEquals(new int[]{10, 11}, cellOf(chest));
        key(FIRE);
        assertEquals(1, num("subState"));
        assertEquals(0, num("menuCursor"));
        assertSame(string(299), get("dialogText"));
        key(DOWN);
        assertSame(string(301), get("dialogText"));
        key(UP);
        key(FIRE);
        // OBSERVE shows the object's label
        assertEquals(132, num("subState"));
        assertSame(of(chest, "label"), get("menuText"));
        key(FIRE);
        assertEquals(0, num("subState"));
        // with nothing in focus, fire does nothing
        walkTo(6, 12);
        hold(RIGHT, 100);
        assertFalse(((Boolean) get("hasHover")).booleanValue());
        key(FIRE);
        assertEquals(0, num("subState"));
    }

    @Test
    public void d_taking() throws Exception {
        // a note goes into the bag, which opens on it; the chest leaves
        walkTo(10, 10);
        face(RIGHT);
        act(1);
        assertEquals(4, num("subState"));
        assertEquals(-9, ((int[]) get("bagItems"))[num("selectIndex")]);
        dismiss();
        // an item goes into the inventory and shows on the received-items screen
        walkTo(9, 6);
        face(LEFT);
        act(1);
        assertEquals(8, num("subState"));
        assertEquals(0, slot(0));
        dismiss();
        // taking again finds nothing (string 6)
        act(1);
        assertSame(string(6), get("menuText"));
        dismiss();
    }

    @Test
    public void e_moving() throws Exception {
        // a chest is fixed (string 7)
        act(2);
        assertSame(string(7), get("menuText"));
        dismiss();
        // the cabinet slides by its anchor, one pixel a frame, until its frame passes the range,
        // and pushes the hero who stands in its way
        Object cabinet = sprite(9, -1);
        int x = ((Integer) of(cabinet, "x")).intValue();
        walkTo(3, 11);
        face(LEFT);
        act(2);
        assertEquals(16, num("subState"));
        Thread.sleep(2000);
        assertEquals(x + 33, ((Integer) of(cabinet, "x")).intValue());
        assertTrue(((Integer) of(cabinet, "frame")).intValue() >= 32);
        assertNull(of(cabinet, "label"));
        assertTrue(cell()[1] > 12);
        dismiss();
    }

    @Test
    public void f_digitGrid() throws Exception {
        walkTo(3, 10);
        face(UP);
        key(FIRE);
        assertEquals(36, num("subState"));
        // a wrong grid gives 266
        key(SOFT_RIGHT);
        assertSame(string(266), get("dialogText"));
        key(FIRE);
        // the grid in solution gives 265 and item 2, and clears the way
        grid(new int[][]{{2, 2, 0, 0}, {1, 6, 5, 0}, {1, 0, 6, 9}, {0, 3, 3, 2}});
        assertSame(string(265), get("dialogText"));
        assertTrue(flag(36));
        key(FIRE);
        assertEquals(8, num("subState"));
        assertEquals(1, slot(2));
        assertEquals(123456, ((Integer) of(sprite(33, -1), "x")).intValue());
        dismiss();
    }

    @Test
    public void g_doors() throws Exception {
        // OPEN goes to the door's level; the hero arrives at the door of the level left
        walkTo(1, 10);
        face(UP);
        act(3);
        waitForLevel(1);
        assertArrayEquals(cellOf(sprite(44, 0)), new int[]{(int) Math.round(cell()[0]), (int) Math.round(cell()[1])});
        // a locked door says so without the key
        walkTo(1, 11);
        face(UP);
        act(3);
        assertSame(string(17), get("dialogText"));
        dismiss();
        // and opens with the key alone, which is used up
        use(new int[]{2});
        waitForLevel(2);
        assertEquals(-1, slot(2));
        assertArrayEquals(new int[]{16, 12}, new int[]{(int) Math.round(cell()[0]), (int) Math.round(cell()[1])});
        dismiss();
    }

    @Test
    public void h_pause() throws Exception {
        // take the chest, so that the saved game has something to keep
        walkTo(11, 12);
        face(UP);
        act(1);
        dismiss();
        // the left soft key pauses; RESUME returns to the screen left
        key(SOFT_LEFT);
        assertEquals(128, num("subState"));
        key(FIRE);
        assertEquals(0, num("subState"));
        // the canvas hidden pauses too
        display.setCurrent(new Form("other"));
        Thread.sleep(300);
        assertEquals(128, num("subState"));
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Thread.sleep(300);
        // BACK TO MENU asks: NO returns to the pause menu, YES saves and shows the menu
        keys(new int[]{DOWN, FIRE});
        assertEquals(129, num("subState"));
        assertSame(string(292), ((String[]) get("stringCache"))[292]);
        key(FIRE);
        assertEquals(128, num("subState"));
        keys(new int[]{FIRE, UP, FIRE});
        waitForMenu();
    }

    @Test
    public void i_savedGame() throws Exception {
        // PLAY with a save offers CONTINUE or RESTART
        key(FIRE);
        assertEquals(4, num("menuMode"));
        key(FIRE);
        waitFor("screenMode", 64);
        // CONTINUE brings back the level, the place, the items, the notes, the flags and the
        // objects' states
        assertEquals(2, num("levelId"));
        assertEquals(11, Math.round(cell()[0]));
        assertEquals(12, Math.round(cell()[1]));
        assertEquals(2, num("inventoryCount"));
        assertTrue(slot(0) >= 0 && slot(3) >= 0);
        assertEquals(3, num("bagCount"));
        assertTrue(flag(36));
        assertNull(of(sprite(3, -1), "label"));
        assertFalse(((Boolean) of(sprite(3, -1), "animated")).booleanValue());
        // RESTART deletes the save and starts on level 0 with nothing
        dismiss();
        key(SOFT_LEFT);
        keys(new int[]{DOWN, FIRE, UP, FIRE});
        waitForMenu();
        keys(new int[]{FIRE, DOWN, FIRE});
        waitFor("screenMode", 64);
        assertEquals(0, num("levelId"));
        assertEquals(0, num("inventoryCount"));
        assertEquals(2, num("bagCount"));
        assertFalse(flag(36));
    }
}
