/*
 * Walks a fresh profile through the first test: the editor, then five fixed rounds of three
 * questions each. It then goes back to the editor and on to the menu, with story mode off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstTestTest {
    @Test
    public void theFirstTestRunsItsFiveRoundsAndOpensTheGame() throws Exception {
        Phone.bootToMenu(true);
        assertTrue("an incomplete profile opens the editor", Phone.pressUntil(Phone.FIRE, 44, 6));
        Phone.enterProfile("15061990");
        assertTrue(Phone.waitFor(6, 10));
        assertTrue(Phone.pressUntil(Phone.FIRE, 101, 6));
        Phone.press(Phone.FIRE);
        // The first test's rounds come in this fixed order.
        int[] order = {21, 17, 20, 15, 23};
        for (int round = 0; round < 5; round++) {
            assertEquals(order[round], Phone.toPlay());
            // Story rounds run with timer state 0, so they end only through their questions.
            assertEquals(0, GameCanvas.timerState);
            for (int question = 0; question < 3; question++) {
                Phone.answer(true);
            }
        }
        assertTrue(Phone.waitFor(141, 20));
        assertTrue(Phone.pressUntil(Phone.FIRE, 44, 20));
        assertEquals(1, GameCanvas.readByte(479));
        Phone.press(Phone.SELECT, 3);
        assertTrue(Phone.waitFor(6, 10));
        assertFalse(GameCanvas.storyMode);
        assertEquals(0, GameCanvas.nextScene);
    }
}
