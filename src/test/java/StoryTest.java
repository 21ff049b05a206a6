import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game played through to the end, as the walkthrough in tools/levels.txt runs it, one part
 * a test: the god code, the inventory and the bag, the exchanges, the letters, the stands and the
 * second loop, a timed colour lock, the levers, the countdown and the final lock with the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends Emulator {
    static final int[] LOCK_ORDER = {8323327, 32767, 65280, 16776960, 16711680};

    @BeforeClass
    public static void play() throws Exception {
        startToMenu();
        key(FIRE);
        waitFor("screenMode", 64);
        dismiss();
    }

    @Test
    public void a_toTheHallOfGods() throws Exception {
        take(9, 6, LEFT);
        slide(4, 10, UP);
        stand(3, 10, UP);
        key(FIRE);
        grid(new int[][]{{2, 2, 0, 0}, {1, 6, 5, 0}, {1, 0, 6, 9}, {0, 3, 3, 2}});
        dismiss();
        door(1, 10, UP, 1);
        take(7, 10, UP);
        useOn(1, 11, UP, new int[]{2});
        waitForLevel(2);
        slide(8, 5, UP);
        useOn(7, 4, LEFT, new int[]{13});
        take(11, 12, UP);
        useOn(1, 11, UP, new int[]{2, 3});
        waitForLevel(3);
        useOn(6, 8, UP, new int[]{5});
        take(6, 8, UP);
        take(7, 10, RIGHT);
        door(1, 10, UP, 4);
        // the stone face wants all five figures before the code opens (string 34)
        stand(4, 9, UP);
        key(FIRE);
        assertSame(string(34), get("dialogText"));
        dismiss();
    }

    @Test
    public void b_godCode() throws Exception {
        take(9, 6, UP);
        take(10, 13, RIGHT);
        take(12, 8, RIGHT);
        stand(4, 9, UP);
        key(FIRE);
        assertEquals(37, num("subState"));
        // a wrong order gives 266 and empties the slots
        godCode(new int[]{0, 1, 2, 3});
        assertSame(string(266), get("dialogText"));
        int[] slots = (int[]) get("codeEntry");
        for (int i = 0; i < 4; i++) {
            assertEquals(-1, slots[i]);
        }
        key(FIRE);
        // codeAnswer solves it, takes the five figures and opens the doors
        godCode(new int[]{4, 3, 2, 1});
        assertSame(string(265), get("dialogText"));
        key(FIRE);
        for (int item = 8; item <= 12; item++) {
            assertEquals(-1, slot(item));
        }
        assertFalse(((Boolean) of(sprite(44, 5), "flipped")).booleanValue());
        door(1, 11, UP, 5);
    }

    @Test
    public void c_inventoryAndUse() throws Exception {
        // browsing moves the centred item
        key(SOFT_RIGHT);
        assertEquals(2, num("subState"));
        int hovered = num("hoveredIndex");
        key(RIGHT);
        assertTrue(num("hoveredIndex") != hovered);
        key(SOFT_LEFT);
        // a wrong combination on the altar gives 270
        stand(6, 10, UP);
        use(new int[]{0, 4});
        assertSame(string(270), get("dialogText"));
        dismiss();
        assertFalse(flag(2));
        // the selection stays: with bread and wine added, the four offerings are taken (51)
        assertEquals(2, num("equippedCount"));
        use(new int[]{6, 14});
        assertSame(string(51), get("dialogText"));
        assertTrue(flag(2));
        assertEquals(-1, slot(14));
        dismiss();
    }

    @Test
    public void d_bag() throws Exception {
        key('0');
        assertEquals(4, num("subState"));
        int[] bag = (int[]) get("bagItems");
        assertEquals(-1, bag[num("selectIndex")]);
        // browsing goes to the next note, the long orders, whose text scrolls
        key(RIGHT);
        assertEquals(-2, bag[num("selectIndex")]);
        key(DOWN);
        assertTrue(num("scrollOffset") > 0);
        key(UP);
        assertEquals(0, num("scrollOffset"));
        key(SOFT_LEFT);
        assertEquals(0, num("subState"));
    }

    @Test
    public void e_exchanges() throws Exception {
        take(10, 12, UP);
        walkTo(4, 11);
        useOn(4, 10, UP, new int[]{7});
        door(6, 4, DOWN, 8);
        slide(10, 8, UP);
        assertTrue(slot(24) >= 0);
        useOn(7, 10, UP, new int[]{13});
        take(8, 11, RIGHT);
        take(13, 13, UP);
        door(14, 11, DOWN, 5);
        door(1, 10, UP, 6);
        take(7, 12, UP);
        take(5, 8, UP);
        // each trader takes its item and promises the next (string 58)
        exchange(10, 7, LEFT, 15);
        exchange(11, 10, DOWN, 16);
        door(1, 11, UP, 7);
        stand(11, 10, UP);
        key(FIRE);
        dismiss();
        take(10, 8, UP);
        exchange(6, 10, UP, 17);
        door(8, 16, RIGHT, 9);
        stand(4, 10, UP);
        key(FIRE);
        dismiss();
        exchange(9, 8, RIGHT, 18);
        exchange(11, 11, RIGHT, 19);
        exchange(6, 12, UP, 20);
        // the ring goes back to the noble, and the chain ends in item 2
        int keys = count(2);
        useOn(9, 8, RIGHT, new int[]{21});
        assertEquals(keys + 1, count(2));
        useOn(6, 6, UP, new int[]{13});
        take(12, 8, RIGHT);
        door(7, 2, DOWN, 7);
        useOn(3, 12, UP, new int[]{23, 24});
        Thread.sleep(2000);
        dismiss();
        door(1, 12, UP, 10);
    }

    static void exchange(int row, int col, int direction, int item) throws Exception {
        stand(row, col, direction);
        use(new int[]{item});
        assertSame(string(58), get("dialogText"));
        assertEquals(item + 1, num("pendingEvent"));
        dismiss();
        assertEquals(-1, slot(item));
        assertTrue(slot(item + 1) >= 0);
    }

    static int count(int item) throws Exception {
        Object[] inventory = (Object[]) get("inventory");
        int n = 0;
        for (int i = 0; i < num("inventoryCount"); i++) {
            n += ((int[]) of(inventory[i], "frames"))[0] == item ? 1 : 0;
        }
        return n;
    }

    @Test
    public void f_letters() throws Exception {
        slide(10, 8, UP);
        useOn(9, 8, LEFT, new int[]{5});
        take(5, 12, UP);
        useOn(4, 10, UP, new int[]{27, 28, 29, 30, 31});
        door(5, 3, DOWN, 0);
        door(1, 10, UP, 1);
        slide(9, 5, UP);
        door(8, 3, DOWN, 11);
        useOn(9, 11, UP, new int[]{5});
        take(9, 11, UP);
        stand(4, 8, UP);
        key(FIRE);
        assertEquals(40, num("subState"));
        // a wrong word gives 266; the letters in letterAnswer give 265 and item 34
        key(SOFT_RIGHT);
        assertSame(string(266), get("dialogText"));
        key(FIRE);
        letters("EGYPT");
        assertSame(string(265), get("dialogText"));
        key(FIRE);
        assertTrue(slot(34) >= 0);
        dismiss();
    }

    @Test
    public void g_standsAndSecondLoop() throws Exception {
        take(10, 8, UP);
        useOn(1, 10, UP, new int[]{2, 3});
        waitForLevel(12);
        useOn(5, 8, UP, new int[]{36});
        useOn(5, 12, UP, new int[]{25});
        useOn(7, 9, DOWN, new int[]{0});
        useOn(7, 12, DOWN, new int[]{26});
        Thread.sleep(2000);
        dismiss();
        assertTrue(flag(23));
        take(6, 9, UP);
        door(9, 10, DOWN, 11);
        door(5, 4, UP, 13);
        // the four pieces on their stands, then the complete stand's text and 88..90
        useOn(5, 5, UP, new int[]{32});
        useOn(5, 11, UP, new int[]{33});
        useOn(11, 7, UP, new int[]{34});
        useOn(11, 12, UP, new int[]{35});
        stand(8, 8, UP);
        act(0);
        assertSame(string(109), get("menuText"));
        int[] dialogs = {88, 89, 90};
        for (int i = 0; i < dialogs.length; i++) {
            key(FIRE);
            assertSame(string(dialogs[i]), get("dialogText"));
        }
        key(FIRE);
        waitForLevel(13);
        assertTrue(((Boolean) get("secondLoop")).booleanValue());
        assertSame(string(263), get("pendingText"));
        dismiss();
    }

    @Test
    public void h_timedLock() throws Exception {
        take(13, 10, UP);
        take(4, 9, UP);
        door(14, 10, DOWN, 11);
        assertTrue(((Boolean) get("timerActive")).booleanValue());
        door(12, 11, DOWN, 1);
        // the countdown runs; the lock opens with item 42 alone selected
        assertTrue(((Boolean) get("timerActive")).booleanValue());
        stand(11, 10, UP);
        select(new int[]{42});
        key(FIRE);
        assertEquals(44, num("subState"));
        // a wrong bar shows the fail screen, where confirming restarts from the save
        int[] shown = (int[]) get("lockColors");
        bars(new int[]{shown[0] == 16776960 ? shown[1] : shown[0]});
        assertEquals(123, num("screenMode"));
        key(FIRE);
        waitForLevel(1);
        assertTrue(((Boolean) get("timerActive")).booleanValue());
        // the target bar gives 265, stops the countdown and opens the sealed door
        stand(11, 10, UP);
        select(new int[]{42});
        key(FIRE);
        bars(new int[]{16776960});
        assertSame(string(265), get("dialogText"));
        assertFalse(((Boolean) get("timerActive")).booleanValue());
        key(FIRE);
        assertTrue(flag(29));
        door(16, 12, DOWN, 0);
    }

    @Test
    public void i_levers() throws Exception {
        stand(7, 14, RIGHT);
        key(FIRE);
        assertEquals(43, num("subState"));
        // another setting gives 266; 2, 1, 0 from the left gives 265 and opens the door
        levers(new int[]{1, 1, 1});
        assertSame(string(266), get("dialogText"));
        key(FIRE);
        levers(new int[]{2, 1, 0});
        assertSame(string(265), get("dialogText"));
        key(FIRE);
        assertTrue(flag(43));
        assertFalse(((Boolean) of(sprite(44, 7), "flipped")).booleanValue());
    }

    @Test
    public void j_countdown() throws Exception {
        door(1, 10, UP, 1);
        assertTrue(((Boolean) get("timerActive")).booleanValue());
        // past 60 seconds the fail screen shows; its left soft key goes to the menu
        Thread.sleep(61500);
        assertEquals(123, num("screenMode"));
        key(SOFT_LEFT);
        waitForMenu();
        // the save taken when the countdown began brings the level back
        keys(new int[]{FIRE, FIRE});
        waitForLevel(1);
        dismiss();
    }

    @Test
    public void k_finalLock() throws Exception {
        door(8, 3, DOWN, 11);
        stand(8, 8, UP);
        select(new int[]{42});
        key(FIRE);
        assertEquals(-1, ((Integer) get("targetColor")).intValue());
        // the bars in lockSolution order open the last lock and lead to the ending on level 0
        bars(LOCK_ORDER);
        assertSame(string(265), get("dialogText"));
        key(FIRE);
        waitForLevel(0);
        int[] ending = {113, 114, 115, 116, 117};
        for (int i = 0; i < ending.length; i++) {
            assertSame(string(ending[i]), get("dialogText"));
            key(FIRE);
        }
        assertEquals(124, num("screenMode"));
        // the end screen's key deletes the save and shows the menu, where PLAY starts anew
        key(FIRE);
        waitForMenu();
        Object[] before = (Object[]) get("allSprites");
        key(FIRE);
        waitForLevel(0);
        assertEquals(0, num("inventoryCount"));
        assertFalse(((Boolean) get("secondLoop")).booleanValue());
        assertNotSame(before, get("allSprites"));
    }
}
