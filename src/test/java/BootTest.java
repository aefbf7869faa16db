/*
 * Boots answering no to the sound question, then checks that it lands on the main menu, screen 6,
 * with sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsToTheMainMenuAndKeepsTheSoundAnswer() throws Exception {
        Phone.bootToMenu(false);
        assertEquals(6, Phone.screen());
        assertFalse(GameCanvas.soundEnabled);
    }
}
