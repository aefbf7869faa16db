/*
 * Checks the round engine's rules directly on a booted but hidden game: answer scoring, the
 * percent and grade, settling a round into world percent, coins and play counts, and the timer.
 * enterRound resets the round fields to round 15 before each test. Coin and play totals carry over
 * between tests, so tests read them first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scoring, settling and timer rules of the round engine, on the booted game held still. */
public class RoundRulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootToMenu(true);
        // Hidden: the loop draws and updates nothing, so the rules run alone.
        GameCanvas.flags |= 2;
        Thread.sleep(300);
    }

    /** Round 15 entered as practice (gameType 1) at level 0, or as a test (0). */
    @Before
    public void enterRound() {
        GameCanvas.stateQueue[GameCanvas.stateHead] = 15;
        GameCanvas.gameType = 1;
        GameCanvas.variant = 0;
        GameCanvas.levelChoice = 0;
        GameCanvas.storyMode = false;
        GameCanvas.resetLevel();
    }

    @Test
    public void quickRightAnswersScoreMoreThanSlowOnesAndWrongOnesTakeAway() {
        // row 0: points 30..60 by percent, fast under 1500 ms, slow over 4000 ms at percent 0
        GameCanvas.answerTime = 0;
        GameCanvas.scoreAnswer(true);
        // A right answer at once, at percent 0, scores 45 and raises the percent by one.
        assertEquals(45, GameCanvas.roundScore);
        assertEquals(1, GameCanvas.currentPercent);
        GameCanvas.answerTime = 5000;
        GameCanvas.scoreAnswer(true);
        // An answer taking 5000 ms, past the slow mark, adds only 15.
        assertEquals(45 + 15, GameCanvas.roundScore);
        GameCanvas.answerTime = 2000;
        GameCanvas.scoreAnswer(false);
        // A wrong answer takes 30 away; the third wrong finds the score at 0 and leaves it there
        // rather than going below.
        assertEquals(60 - 30, GameCanvas.roundScore);
        GameCanvas.scoreAnswer(false);
        GameCanvas.scoreAnswer(false);
        assertEquals(0, GameCanvas.roundScore);
        assertEquals(2, GameCanvas.rightCount);
        assertEquals(3, GameCanvas.wrongCount);
        // After three wrong answers the percent is back at 0 and the grade comes out at 5.
        assertEquals(0, GameCanvas.currentPercent);
        assertEquals(5, GameCanvas.grade);
    }

    @Test
    public void practiceKeepsThePercentInsideItsLevel() {
        GameCanvas.levelChoice = 2;
        GameCanvas.resetLevel();
        // Level 2 starts at 66; a wrong answer cannot push it below that, and 40 right answers
        // stop it at 99.
        assertEquals(66, GameCanvas.currentPercent);
        GameCanvas.scoreAnswer(false);
        assertEquals(66, GameCanvas.currentPercent);
        for (int i = 0; i < 40; i++) {
            GameCanvas.scoreAnswer(true);
        }
        assertEquals(99, GameCanvas.currentPercent);
        assertEquals(0, GameCanvas.grade);
    }

    @Test
    public void aTestRoundSettlesItsWorldPercentFromTheScore() {
        GameCanvas.gameType = 0;
        GameCanvas.resetLevel();
        int bank = GameCanvas.coinBank;
        GameCanvas.startPercent = 50;
        GameCanvas.roundScore = 1000;
        GameCanvas.settleRound();
        // From a start of 50, a score of 1000 settles to 56 and pays 60 coins; a score of 0 from
        // the same start settles to 48.
        assertEquals(56, GameCanvas.saveData[331]);
        assertEquals(1000, GameCanvas.worldScores[0]);
        assertEquals(bank + 60, GameCanvas.coinBank);
        GameCanvas.roundScore = 0;
        GameCanvas.settleRound();
        assertEquals(48, GameCanvas.saveData[331]);
        GameCanvas.startPercent = 99;
        GameCanvas.roundScore = 9000;
        GameCanvas.settleRound();
        // From 99 with a score of 9000, the world percent stops at 100.
        assertEquals(100, GameCanvas.saveData[331]);
    }

    @Test
    public void practiceSettlesCreditsAndPlayCounts() {
        int bank = GameCanvas.coinBank;
        int plays = GameCanvas.achievementTotals[0];
        GameCanvas.settleRound();
        // A practice round at level 0 with no score pays 90 coins and counts one more play.
        assertEquals(bank + 90, GameCanvas.coinBank);
        assertEquals(plays + 1, GameCanvas.achievementTotals[0]);
    }

    @Test
    public void theFirstTestCountsItsQuestionsAndPaysNothing() {
        GameCanvas.gameType = 0;
        GameCanvas.storyMode = true;
        GameCanvas.resetLevel();
        int percent = GameCanvas.currentPercent;
        int bank = GameCanvas.coinBank;
        GameCanvas.scoreAnswer(true);
        GameCanvas.scoreAnswer(false);
        // Two answers leave one question, so the story round started with three; one right and one
        // wrong lift the percent by 10, and settling pays nothing.
        assertEquals(1, GameCanvas.questionsLeft);
        assertEquals(percent + 10, GameCanvas.currentPercent);
        GameCanvas.settleRound();
        assertEquals(bank, GameCanvas.coinBank);
    }

    @Test
    public void theTimerRunsOnlyInItsModeAndEndsPastItsLimit() {
        GameCanvas.frameDelta = 1000;
        GameCanvas.setTimer(1, 2);
        // setTimer leaves the timer paused, so the first second does not count. In mode 1 it then
        // ends on the third second against a 2 s limit, while in mode 0 it does not end within
        // five seconds.
        assertFalse(GameCanvas.updateTimer(false));
        GameCanvas.timerPaused = false;
        assertFalse(GameCanvas.updateTimer(false));
        assertFalse(GameCanvas.updateTimer(false));
        assertTrue(GameCanvas.updateTimer(false));
        GameCanvas.setTimer(0, 2);
        for (int i = 0; i < 5; i++) {
            assertFalse(GameCanvas.updateTimer(false));
        }
    }
}
