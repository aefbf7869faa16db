import javax.microedition.lcdui.Graphics;

/** The round engine's entry points: one handler per round code 15 to 24. */
public final class Box {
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

    static void handleCode15(int phase) { }
    static void handleCode16(int phase) { }
    static void handleCode17(int phase) { }
    static void handleCode18(int phase) { }
    static void handleCode19(int phase) { }
    static void handleCode20(int phase) { }
    static void handleCode21(int phase) { }
    static void handleCode22(int phase) { }
    static void handleCode23(int phase) { }
    static void handleCode24(int phase) { }
}
