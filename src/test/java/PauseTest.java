/*
 * Pauses a practice round to check that the clock stands still, resumes into play, then quits
 * through the pause menu's third item to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseStopsTheTimerResumesAndQuitsToTheMenu() throws Exception {
        Phone.bootToMenu(true);
        Phone.openEverything();
        int round = Phone.startPractice();
        assertTrue(Phone.pressUntil(Phone.SELECT, 40, 3));
        // The elapsed time must match before and after 1.5 s of pause.
        long elapsed = GameCanvas.elapsedMs;
        Thread.sleep(1500);
        assertEquals(elapsed, GameCanvas.elapsedMs);
        assertTrue(Phone.pressUntil(Phone.FIRE, round, 3));
        assertEquals(Box.PLAY, GameCanvas.currentStep);

        assertTrue(Phone.pressUntil(Phone.SELECT, 40, 3));
        Phone.press(Phone.DOWN, 2);
        assertEquals(2, GameCanvas.cursorColumn);
        assertTrue(Phone.pressUntil(Phone.FIRE, 41, 3));
        assertTrue(Phone.pressUntil(Phone.SELECT, 6, 3));
        Thread.sleep(500);
        assertEquals(0, GameCanvas.nextScene);
    }
}
