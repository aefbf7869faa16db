import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseStopsTheTimerResumesAndQuitsToTheMenu() throws Exception {
        Phone.bootToMenu(true);
        Phone.press('1');
        Phone.press('3');
        Phone.press('6');
        Phone.press('9');
        int round = Phone.startPractice();
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(40, 5));
        long elapsed = GameCanvas.chargeProgress;
        Thread.sleep(1500);
        assertEquals(elapsed, GameCanvas.chargeProgress);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(round, 5));
        assertEquals(Box.PLAY, GameCanvas.currentPhase);

        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(40, 5));
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(41, 5));
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(6, 10));
        Thread.sleep(500);
        assertEquals(0, GameCanvas.nextScene);
    }
}
