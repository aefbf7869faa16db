import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DailyTestTest {
    @Test
    public void aDailyTestPlaysOneRoundPerWorldToItsResultsAndHistory() throws Exception {
        Phone.bootToMenu(true);
        Phone.press('1');
        Phone.press('3');
        Phone.press('6');
        Phone.press('9');
        assertEquals(1, GameCanvas.readByte(479));
        int[] visits = new int[5];
        for (int world = 0; world < 5; world++) {
            visits[world] = GameCanvas.saveData[386 + world];
        }
        Phone.press(Phone.FIRE);
        for (int world = 0; world < 5; world++) {
            assertEquals(15 + world * 2 + visits[world] % 2, Phone.toPlay());
            Phone.answer(true);
            GameCanvas.chargeProgress = GameCanvas.fontHeight * 1000 - 300;
            Thread.sleep(1000);
        }
        assertTrue(Phone.waitFor(14, 20));
        for (int i = 0; i < 40 && GameCanvas.lastTouchY != 10; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(10, GameCanvas.lastTouchY);
        Phone.press(Phone.FIRE);
        assertTrue("the history", Phone.waitFor(8, 5));
        assertTrue(Phone.pressUntil(Phone.FIRE, 14, 5));
        Thread.sleep(1000);
        assertEquals(10, GameCanvas.lastTouchY);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(6, 10));
    }
}
