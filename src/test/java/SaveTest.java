/*
 * Checks that leaving the game through its exit prompt keeps the save, and that a second start
 * reads it back. The test points user.home at a new directory, starts the game, writes a known int
 * into GameCanvas.saveData and answers the prompt. It then clears the in-memory state and starts
 * again before reading the fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class SaveTest {
    @Test
    public void exitAsksFirstAndASecondStartReadsTheSave() throws Exception {
        // The timestamp gives each run its own empty home, so leftovers from an earlier run cannot
        // make the test pass.
        File home = new File("target/home-" + System.currentTimeMillis());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.start("file");
        Phone.toMenu(true);
        assertTrue(Phone.pressUntil(Phone.FIRE, 44, 6));
        Phone.enterProfile("15061990");
        assertTrue(Phone.waitFor(6, 10));
        // a record, world 0, variant 0, level 0
        GameCanvas.writeInt(211, 321);

        Phone.press(Phone.DOWN, 5);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(41, 5));
        Phone.press(Phone.BACK);
        assertTrue("no returns to the menu", Phone.waitFor(6, 5));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(41, 5));
        Phone.press(Phone.SELECT);
        // Polls at most 30 times at 100 ms, about three seconds, for the game to drop its screen.
        for (int i = 0; i < 30 && GloftMBRC.screen != null; i++) {
            Thread.sleep(100);
        }
        assertNull("yes ends the game", GloftMBRC.screen);

        // A new process would start with none of the first run's state.
        GloftMBRC.display = null;
        // With the buffer zeroed, the checked values can only come from the second start reading
        // the save.
        Arrays.fill(GameCanvas.saveData, (byte) 0);
        Phone.start("file");
        assertTrue(Phone.waitFor(55, 30));
        assertEquals("a", GameCanvas.readString(7));
        assertEquals(1990, GameCanvas.readShort(14));
        assertEquals(321, GameCanvas.readInt(211));
    }
}
