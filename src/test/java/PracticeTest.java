/*
 * Plays a practice round with two right answers and one wrong, then lets time run out. It fakes a
 * new unlock behind the stats and checks that the score and grade land in the round's record slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeTest {
    @Test
    public void practiceRoundPlaysToItsStatsAndSavesTheRecord() throws Exception {
        Phone.bootToMenu(true);
        Phone.openEverything();
        int round = Phone.startPractice();
        assertTrue(round >= 15 && round <= 24);
        Phone.answer(true);
        Phone.answer(true);
        Phone.answer(false);
        // Time runs on to the round's end.
        GameCanvas.elapsedMs = GameCanvas.timeLimitSeconds * 1000 - 300;
        assertTrue(Phone.waitFor(13, 10));
        assertEquals(2, GameCanvas.rightCount);
        assertEquals(1, GameCanvas.wrongCount);
        assertEquals(66, GameCanvas.counters[1]);
        int score = GameCanvas.roundScore;
        // The slot is six per world and three per variant: world 1, variant 0, level 2 gives 6 + 0
        // + 2 = 8.
        int slot = GameCanvas.world * 6 + GameCanvas.variant * 3 + GameCanvas.levelChoice;
        assertTrue(score > 0);
        // A new unlock (world 0's second variant) waits behind the stats; a key held through
        // them opens its list, which stays until the next press.
        GameCanvas.writeInt(391, GameCanvas.readInt(391) & ~2);
        GameCanvas.saveData[331] = 50;
        for (int i = 0; i < 100 && GameCanvas.currentStep != 4; i++) {
            Thread.sleep(100);
        }
        // Held for 2.5 s, the key must pass the stats once and stop on the unlock list at step 6,
        // not run on to the menu.
        GameCanvas.current.keyPressed(Phone.FIRE);
        Thread.sleep(2500);
        GameCanvas.current.keyReleased(Phone.FIRE);
        assertEquals(13, Phone.screen());
        assertEquals(6, GameCanvas.currentStep);
        assertTrue(Phone.pressUntil(Phone.FIRE, 6, 15));
        assertEquals(0, GameCanvas.nextScene);
        // Each slot keeps a four-byte score from offset 211 and a one-byte grade from offset 444.
        assertEquals(score, GameCanvas.readInt(211 + slot * 4));
        assertEquals(GameCanvas.grade, GameCanvas.readByte(444 + slot));
    }
}
