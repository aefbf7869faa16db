import org.microemu.app.Headless;

/** Starts the suite in MicroEmulator, in this process, and works its keys as a player would. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    /** Starts GloftMBRC headless, with the suite's descriptor for its properties. */
    static void start() throws InterruptedException {
        start("memory");
    }

    /** rms "file" keeps the record store under user.home across starts. */
    static void start(final String rms) throws InterruptedException {
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "GloftMBRC", "--propertiesjad", System.getProperty("suite.jad")});
            }
        }).start();
        for (int i = 0; i < 100 && GloftMBRC.screen == null; i++) {
            Thread.sleep(100);
        }
    }

    /** The state code at the head of the queue: the screen that runs. */
    static int screen() {
        return GameCanvas.stateQueue[GameCanvas.stateHead];
    }

    /** Waits up to seconds for the screen, true once it runs. */
    static boolean waitFor(int screen, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            if (screen() == screen) {
                Thread.sleep(300);
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Presses and releases a key, a few frames each, as a player would. */
    static void press(int keyCode) throws InterruptedException {
        // Screens ignore keys for a few frames after each change of step.
        for (int i = 0; i < 30 && GameCanvas.flashTimer != 0; i++) {
            Thread.sleep(50);
        }
        GameCanvas.current.keyPressed(keyCode);
        Thread.sleep(300);
        GameCanvas.current.keyReleased(keyCode);
        Thread.sleep(300);
    }

    /** Presses the key until the screen changes, pressing again only while it has not. */
    static boolean pressUntil(int keyCode, int screen, int tries) throws InterruptedException {
        for (int i = 0; i < tries && screen() != screen; i++) {
            int before = screen();
            press(keyCode);
            for (int wait = 0; wait < 10 && screen() == before; wait++) {
                Thread.sleep(100);
            }
            if (screen() != before) {
                return waitFor(screen, 10);
            }
        }
        return waitFor(screen, 2);
    }

    static void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Keys in the sum of the round's question, or a wrong one. */
    static void answer(boolean right) throws InterruptedException {
        // Waits twice: the feedback's end and the next question are set a moment apart.
        for (int wait = 0; wait < 2; wait++) {
            for (int i = 0; i < 50 && (Box.left < 0 || Box.feedback); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(300);
        }
        String sum = String.valueOf(Box.left + Box.right + (right ? 0 : 1));
        for (int i = 0; i < sum.length(); i++) {
            press(sum.charAt(i));
        }
    }

    /** From the main menu with practice open: the first world, variant and level, to the play. */
    static int startPractice() throws InterruptedException {
        press(DOWN);
        press(FIRE);
        press(LEFT, 2);
        for (int i = 0; i < 12 && !(screen() >= 15 && screen() <= 24); i++) {
            press(FIRE);
            Thread.sleep(500);
        }
        return toPlay();
    }

    /** Waits for a round's instructions, then leaves them and waits for its questions. */
    static int toPlay() throws InterruptedException {
        for (int i = 0; i < 100 && !(screen() >= 15 && screen() <= 24 && GameCanvas.nextStep == Box.INSTRUCTIONS); i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 10 && GameCanvas.nextStep == Box.INSTRUCTIONS; i++) {
            press(FIRE);
        }
        for (int i = 0; i < 80 && GameCanvas.currentStep != Box.PLAY; i++) {
            Thread.sleep(100);
        }
        return screen();
    }

    /** In the profile editor: name "a", the first gender, then the birth date's eight digits. */
    static void enterProfile(String date) throws InterruptedException {
        press('2');
        Thread.sleep(1500);
        press(SELECT);
        press(SELECT);
        Thread.sleep(500);
        for (int i = 0; i < date.length(); i++) {
            press(date.charAt(i));
        }
        press(SELECT);
    }

    /** The menu's own cheat, keys 1, 3, 6 and 9: every world, variant and menu item open. */
    static void openEverything() throws InterruptedException {
        press('1');
        press('3');
        press('6');
        press('9');
    }

    /** Boots to the main menu, answering the sound question with yes or no. */
    static void bootToMenu(boolean sound) throws InterruptedException {
        start();
        toMenu(sound);
    }

    /** From the start to the main menu. */
    static void toMenu(boolean sound) throws InterruptedException {
        if (!waitFor(55, 30)) {
            throw new AssertionError("no sound question, screen " + screen());
        }
        Thread.sleep(4500);
        if ((GameCanvas.counters[0] == 1) == sound) {
            press(DOWN);
        }
        press(FIRE);
        if (!waitFor(5, 20)) {
            throw new AssertionError("no title, screen " + screen());
        }
        Thread.sleep(1200);
        press(FIRE);
        if (!waitFor(6, 20)) {
            throw new AssertionError("no main menu, screen " + screen());
        }
        // The welcome dialog over the menu closes with a key or two.
        for (int i = 0; i < 6 && GameCanvas.nextStep != 1; i++) {
            press(FIRE);
        }
    }
}
