/*
 * Plants a record score and finds it on the records screen by moving the cursor to world 1 and
 * variant 1. It then opens help from the menu it returns to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsAndHelpTest {
    @Test
    public void recordsShowASavedScoreAndHelpOpensFromTheMenu() throws Exception {
        Phone.bootToMenu(true);
        // world 1, variant 1, level 2
        GameCanvas.writeInt(211 + 11 * 4, 123);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(11, 5));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.menuCursor[0]);
        assertEquals(1, GameCanvas.menuCursor[1]);
        // This offset formula gives the same slot as the one written: (1 * 2 + 1) * 3 + 2 = 11, so
        // 211 + 44.
        assertEquals(123, GameCanvas.readInt(211 + ((GameCanvas.menuCursor[0] * 2 + GameCanvas.menuCursor[1]) * 3 + 2) * 4));
        assertTrue(Phone.pressUntil(Phone.BACK, 6, 3));

        // The menu comes back at its first item.
        Thread.sleep(500);
        assertEquals(0, GameCanvas.cursorColumn);
        // Help is the fifth menu item.
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(10, 5));
        assertTrue(Phone.pressUntil(Phone.BACK, 6, 3));
    }
}
