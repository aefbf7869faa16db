import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the in-game promotion component, which no public repository serves. It lists the
 * suite's URL-* properties that are present; up (21) and down (32) move, select (25) sets url to the
 * chosen entry, and the back soft key (26) ends it.
 */
public final class Loader {
    static final String[] KEYS = {"URL-PHBJ", "URL-LMNS", "URL-PSDK", "URL-BRAIN", "URL-OPERATOR"};

    public static String url;
    static String[] names;
    static String[] urls;
    static int count;
    static int selected;
    static String title;

    public static void load(MIDlet midlet) {
        init(midlet);
    }

    public static void init(MIDlet midlet) {
        names = new String[KEYS.length];
        urls = new String[KEYS.length];
        count = 0;
        for (int i = 0; i < KEYS.length; i++) {
            String value = midlet.getAppProperty(KEYS[i]);
            if (value != null) {
                names[count] = KEYS[i].substring(4);
                urls[count++] = value;
            }
        }
    }

    public static void start(String heading, int language) {
        title = heading;
        selected = 0;
        url = null;
    }

    /** Takes one key; true when the list is left. */
    public static boolean update(int key) {
        if (key == 21 && selected > 0) {
            selected--;
        } else if (key == 32 && selected < count - 1) {
            selected++;
        } else if (key == 25 && count > 0) {
            url = urls[selected];
        }
        return key == 26;
    }

    public static void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xFFFFFF);
        g.drawString(title == null ? "" : title, 64, 2, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < count; i++) {
            int y = 20 + i * (font.getHeight() + 2);
            if (i == selected) {
                g.setColor(0x3060C0);
                g.fillRect(0, y, 128, font.getHeight());
                g.setColor(0xFFFFFF);
            }
            g.drawString(names[i], 64, y, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
