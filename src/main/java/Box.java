import javax.microedition.lcdui.Graphics;

/**
 * The rounds, codes 15 to 24, and the translucent box. Every round runs the same question routine
 * through GameCanvas's round engine: two numbers to add, the sum keyed in with the digit keys, the
 * numbers growing with the round's percent. Steps in nextStep: 0 instructions, 2 countdown, 3 play,
 * 1 over.
 */
public final class Box {
    static final int INSTRUCTIONS = 0, OVER = 1, COUNTDOWN = 2, PLAY = 3;

    /** The question's two numbers, the digits typed and the sum's digit count. */
    static int left, right, typed, digits;
    /** Whether the last answer was right, and whether its feedback is showing. */
    static boolean correct, feedback;

    public Box() {
    }

    /** Fills the rectangle with rgb over what is drawn, at alphaPercent opacity. */
    static void fillBlended(Graphics g, int rgb, int x, int y, int w, int h, int alphaPercent) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        int pixel = (alphaPercent * 255 / 100) << 24 | (rgb & 0xFFFFFF);
        for (int i = 0; i < w; i++) {
            row[i] = pixel;
        }
        for (int line = 0; line < h; line++) {
            g.drawRGB(row, 0, w, x, y + line, w, 1, true);
        }
    }

    static void handleCode15(int phase) { round(phase); }
    static void handleCode16(int phase) { round(phase); }
    static void handleCode17(int phase) { round(phase); }
    static void handleCode18(int phase) { round(phase); }
    static void handleCode19(int phase) { round(phase); }
    static void handleCode20(int phase) { round(phase); }
    static void handleCode21(int phase) { round(phase); }
    static void handleCode22(int phase) { round(phase); }
    static void handleCode23(int phase) { round(phase); }
    static void handleCode24(int phase) { round(phase); }

    static void round(int phase) {
        if (phase == 0) {
            GameCanvas.resetLevel();
            GameCanvas.textScroll = 0;
            feedback = false;
            left = -1;
            GameCanvas.setFirstStep(COUNTDOWN, INSTRUCTIONS);
        } else if (phase == 1) {
            update();
        } else if (phase == 2) {
            paint(GameCanvas.graphics);
        } else if (phase == 3) {
            GameCanvas.nextScene = 0;
        }
    }

    static void update() {
        GameCanvas.currentStep = GameCanvas.nextStep;
        switch (GameCanvas.currentStep) {
            case INSTRUCTIONS:
                if (GameCanvas.consumeBackKey()) {
                    GameCanvas.nextStep = COUNTDOWN;
                }
                break;
            case COUNTDOWN:
                GameCanvas.nextScene = 0;
                if (GameCanvas.tickCountdown()) {
                    GameCanvas.nextStep = PLAY;
                }
                break;
            case PLAY:
                GameCanvas.tickTimers();
                if (feedback) {
                    // In the story, drawFeedback moves on by itself after the last feedback.
                    if (!GameCanvas.widgets[4].isAnimationDone() || GameCanvas.storyMode && GameCanvas.questionsLeft <= 0) {
                        break;
                    }
                    feedback = false;
                    left = -1;
                }
                // The story's rounds have no timer; they end through drawFeedback.
                if (!GameCanvas.storyMode && GameCanvas.updateTimer(false)) {
                    GameCanvas.settleRound();
                    GameCanvas.nextStep = OVER;
                    break;
                }
                if (left < 0) {
                    ask();
                }
                answer();
                GameCanvas.handleCheatKeys(PLAY);
                break;
            case OVER:
                GameCanvas.leaveState();
                break;
        }
    }

    /** A new question, its numbers growing with the percent; the reaction clock starts. */
    static void ask() {
        int top = 9 + GameCanvas.currentPercent;
        left = GameCanvas.randomInRange(1, top);
        right = GameCanvas.randomInRange(1, top);
        digits = String.valueOf(left + right).length();
        typed = 0;
        GameCanvas.inputDigits = 0;
        GameCanvas.answerTime = 0;
    }

    /** Takes a digit; once the sum's digits are in, scores the answer. */
    static void answer() {
        int value = GameCanvas.readDigitInput(1000);
        if (value < 0) {
            return;
        }
        if (++typed < digits) {
            return;
        }
        correct = value == left + right;
        GameCanvas.scoreAnswer(correct);
        feedback = true;
        if (GameCanvas.storyMode && GameCanvas.questionsLeft <= 0) {
            // The story moves on by itself once the last feedback ends, so it is settled here.
            GameCanvas.settleRound();
        }
    }

    static void paint(Graphics g) {
        int code = GameCanvas.stateQueue[GameCanvas.stateHead];
        if (GameCanvas.currentStep == INSTRUCTIONS) {
            GameCanvas.drawInstructions(false);
            return;
        }
        GameCanvas.drawTitleBar(g, GameCanvas.readString(GameCanvas.textBank, code - 15));
        GameCanvas.drawTimer();
        GameCanvas.drawBalance();
        GameCanvas.drawWorldPanel(0, 20, 128, 91);
        if (GameCanvas.currentStep == COUNTDOWN) {
            GameCanvas.drawCountdown(GameCanvas.countdownMs);
            return;
        }
        if (left >= 0) {
            Sprite font = GameCanvas.widgets[1];
            font.setPalette(0);
            font.drawString(g, left + " + " + right, 64, 50, Graphics.HCENTER | Graphics.VCENTER);
            font.setPalette(1);
            font.drawString(g, typed == 0 ? "?" : String.valueOf(GameCanvas.inputDigits), 64, 72, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (feedback) {
            GameCanvas.drawFeedback(correct);
        }
    }
}
