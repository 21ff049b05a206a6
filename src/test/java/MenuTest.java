import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The splash screens, HELP, INFORMATION and QUIT. */
public class MenuTest extends Emulator {
    @Test
    public void splashHelpInformationAndQuit() throws Exception {
        start();
        // a key skips each splash screen: 0, 1, -1, then the menu
        assertEquals(0, num("screenMode"));
        key(FIRE);
        assertEquals(1, num("screenMode"));
        key(SOFT_RIGHT);
        assertEquals(-1, num("screenMode"));
        key(FIRE);
        assertEquals(2, num("screenMode"));
        assertEquals(0, num("menuMode"));

        // HELP opens with fire and goes back with the left soft key
        keys(new int[]{DOWN, FIRE});
        assertEquals(8, num("menuMode"));
        key(SOFT_LEFT);
        assertEquals(0, num("menuMode"));
        // INFORMATION opens and goes back with the right soft key
        keys(new int[]{DOWN, DOWN, FIRE});
        assertEquals(1, num("menuMode"));
        key(SOFT_RIGHT);
        assertEquals(0, num("menuMode"));

        // QUIT asks; NO returns to the menu
        keys(new int[]{DOWN, DOWN, DOWN, FIRE});
        assertEquals(16, num("menuMode"));
        keys(new int[]{DOWN, FIRE});
        assertEquals(0, num("menuMode"));
        // YES destroys the MIDlet, and the emulator's launcher takes its place
        Object midlet = MIDletBridge.getCurrentMIDlet();
        keys(new int[]{DOWN, DOWN, DOWN, FIRE, FIRE});
        assertFalse(((Boolean) get("running")).booleanValue());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
