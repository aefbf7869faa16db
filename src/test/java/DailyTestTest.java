/*
 * Plays a daily test from the main menu through one round per world, then its results and history
 * screens, and back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DailyTestTest {
    @Test
    public void aDailyTestPlaysOneRoundPerWorldToItsResultsAndHistory() throws Exception {
        Phone.bootToMenu(true);
        Phone.openEverything();
        assertEquals(1, GameCanvas.readByte(479));
        // Each world's visit count is read before the test starts, since its parity picks which of
        // that world's two rounds comes up.
        int[] visits = new int[5];
        for (int world = 0; world < 5; world++) {
            visits[world] = GameCanvas.saveData[386 + world];
        }
        for (int i = 0; i < 3 && Phone.screen() == 6; i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(1000);
        }
        for (int world = 0; world < 5; world++) {
            // Each world has two rounds: world 2 with an odd count plays 15 + 4 + 1 = 20.
            assertEquals(15 + world * 2 + visits[world] % 2, Phone.toPlay());
            Phone.answer(true);
            // Moving the clock to 300 ms short of the limit ends the round after a single answer.
            GameCanvas.elapsedMs = GameCanvas.timeLimitSeconds * 1000 - 300;
            Thread.sleep(1000);
        }
        assertTrue(Phone.waitFor(14, 20));
        for (int i = 0; i < 40 && GameCanvas.nextStep != 10; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(10, GameCanvas.nextStep);
        assertTrue("the history", Phone.pressUntil(Phone.FIRE, 8, 3));
        // Leaving the history returns to the results at the same step.
        assertTrue(Phone.pressUntil(Phone.FIRE, 14, 5));
        Thread.sleep(1000);
        assertEquals(10, GameCanvas.nextStep);
        for (int i = 0; i < 3 && GameCanvas.bannerX != 1; i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue(Phone.pressUntil(Phone.FIRE, 6, 3));
    }
}
