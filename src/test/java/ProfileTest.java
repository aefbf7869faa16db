/*
 * Creates a profile dated 31 April, which the editor stores as 30 April. It then edits only the
 * birth date from the profile screen and returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfileTest {
    @Test
    public void theEditorRefusesAnImpossibleDateAndTheProfileEditsOneField() throws Exception {
        Phone.bootToMenu(true);
        assertTrue(Phone.pressUntil(Phone.FIRE, 44, 6));
        Phone.enterProfile("31041990");
        assertTrue(Phone.waitFor(6, 10));
        assertEquals("a", GameCanvas.readString(7));
        assertEquals(30, GameCanvas.readByte(17));
        assertEquals(4, GameCanvas.readByte(16));
        assertEquals(1990, GameCanvas.readShort(14));

        // The third menu item opens the profile, screen 12.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(12, 5));
        assertEquals("a", GameCanvas.menuLabels[0]);
        // Selecting the profile's third line opens the editor on the date alone.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(44, 5));
        Thread.sleep(500);
        for (char digit : "01011985".toCharArray()) {
            Phone.press(digit);
        }
        Phone.press(Phone.SELECT);
        assertTrue("the profile opens again", Phone.waitFor(12, 10));
        // The date is shown without leading zeros.
        assertEquals("1.1.1985", GameCanvas.menuLabels[2]);
        Phone.press(Phone.BACK);
        assertTrue(Phone.waitFor(6, 5));
        Thread.sleep(1500);
        assertEquals(6, Phone.screen());
    }
}
