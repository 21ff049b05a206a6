import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;

/** The strings of /n/s as the game shows them are the ones written in tools/strings.txt. */
public class StringsTest extends Emulator {
    /** String n as tools/strings.txt writes it. */
    static String written(int n) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader("tools/strings.txt"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(n + " ")) {
                    return line.substring(line.indexOf(' ') + 1).replace("\\n", "\n");
                }
            }
        } finally {
            reader.close();
        }
        throw new AssertionError("string " + n + " is not written");
    }

    /** The string the game cached for n while drawing its screen. */
    static String shown(int n) throws Exception {
        Thread.sleep(100);
        return ((String[]) get("stringCache"))[n];
    }

    @Test
    public void helpInformationAndAnItemShowTheirTexts() throws Exception {
        startToMenu();
        keys(new int[]{DOWN, FIRE});
        assertEquals(written(288), shown(288));
        assertEquals(written(289), shown(289));
        keys(new int[]{SOFT_LEFT, DOWN, DOWN, FIRE});
        assertEquals(written(286), shown(286));
        assertEquals(written(287), shown(287));
        key(SOFT_LEFT);
        // item 0 on the received-items screen: name 174 and description 175
        key(FIRE);
        waitFor("screenMode", 64);
        dismiss();
        take(9, 6, LEFT);
        key(SOFT_RIGHT);
        assertEquals(written(174), shown(174));
        assertEquals(written(175), shown(175));
    }
}
