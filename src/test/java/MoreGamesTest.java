/*
 * Opens the more-games list from the main menu twice. The first visit checks the five loaded names
 * and that a save byte drops from 1 to 0. The second picks the second entry, waits for the suite
 * to close, and looks for that entry's address among the emulator's messages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {
    @Test
    public void moreGamesListsTheSuiteLinksAndAChoiceRequestsItsUrl() throws Exception {
        // The listener keeps the text of every message the emulator shows, where the chosen
        // entry's request is expected to appear.
        final Vector requests = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.addElement(text);
            }
        });
        Phone.bootToMenu(true);
        assertEquals(1, GameCanvas.readByte(18));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(56, 5));
        assertEquals(0, GameCanvas.readByte(18));
        assertEquals(5, Loader.count);
        assertArrayEquals(new String[] {"PHBJ", "LMNS", "PSDK", "BRAIN", "OPERATOR"}, Loader.names);
        assertTrue(Phone.pressUntil(Phone.BACK, 6, 3));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(56, 5));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Allows up to three seconds for the suite to shut down after the choice.
        for (int i = 0; i < 30 && GloftMBRC.screen != null; i++) {
            Thread.sleep(100);
        }
        assertEquals("the game ends", null, GloftMBRC.screen);
        Thread.sleep(500);
        assertTrue(requests.toString(), requests.toString().indexOf("http://localhost/lmns") >= 0);
    }
}
