import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite resource: blank placeholder frames of their size, animations over those frames, and the
 * game's text, drawn and measured with a MIDP system font.
 *
 * Resource format, all bytes unsigned: [0] glyph height (0 for picture sprites), [1] frame count F,
 * then F pairs (width, height), then the animation count A, then per animation its length L and L
 * frame indices. Missing or all-zero data is a sprite with no frames and no animations.
 */
public final class Sprite {
    /** Width of the widest line and number of lines of the last measured or boxed text. */
    public static int textWidth;
    public static int lineCount;
    public static boolean textScrolling;

    static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final int[] paletteColors = {0xFFFFFF, 0xFFD800, 0x303030};

    public byte[] data;
    public int[] frames;
    public byte[] metrics = new byte[1];
    public int spacing;
    public int initParam;
    int[][] animations = new int[0][];
    int palette;
    int animation;
    int animationTick;
    boolean animationLoops;

    public Sprite(byte[] data, int off) {
        this.data = data;
        if (data == null || data.length <= off + 1) {
            frames = new int[0];
            return;
        }
        int pos = off;
        metrics[0] = data[pos++];
        frames = new int[(data[pos++] & 0xFF) * 2];
        for (int i = 0; i < frames.length && pos < data.length; i++) {
            frames[i] = data[pos++] & 0xFF;
        }
        int count = pos < data.length ? data[pos++] & 0xFF : 0;
        animations = new int[count][];
        for (int a = 0; a < count; a++) {
            int length = pos < data.length ? data[pos++] & 0xFF : 0;
            animations[a] = new int[length];
            for (int i = 0; i < length && pos < data.length; i++) {
                animations[a][i] = data[pos++] & 0xFF;
            }
        }
    }

    public static void clearCache() {
    }

    public void init(int param, boolean isFont) {
        initParam = param;
    }

    public void setPalette(int index) {
        palette = index;
    }

    /** Frames are blank placeholders: the outline of the frame's box, centred on (x, y). */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        if (frame >= 0 && frame * 2 + 1 < frames.length && frames[frame * 2] > 0) {
            int color = g.getColor();
            g.setColor(0x808080);
            g.drawRect(x - frames[frame * 2] / 2, y - frames[frame * 2 + 1] / 2, frames[frame * 2] - 1, frames[frame * 2 + 1] - 1);
            g.setColor(color);
        }
    }

    public int getFrameCount(int anim) {
        return anim >= 0 && anim < animations.length ? animations[anim].length : 0;
    }

    public void drawAnimFrame(Graphics g, int anim, int index, int x, int y, int flags, int dx, int dy) {
        if (index >= 0 && index < getFrameCount(anim)) {
            drawFrame(g, animations[anim][index], x, y, flags, dx, dy);
        }
    }

    public void setAnimation(int anim, boolean loop) {
        animation = anim;
        animationTick = 0;
        animationLoops = loop;
    }

    public boolean isAnimationDone() {
        return !animationLoops && animationTick >= getFrameCount(animation);
    }

    /** Draws the current frame of the animation and moves it one frame on. */
    public void drawAnimation(Graphics g, int x, int y, int flags, int dx, int dy) {
        int length = getFrameCount(animation);
        if (length == 0) {
            animationTick = 0;
            return;
        }
        if (animationLoops) {
            animationTick %= length;
        }
        if (animationTick < length) {
            drawAnimFrame(g, animation, animationTick++, x, y, flags, dx, dy);
        }
    }

    public void drawNumber(Graphics g, int number, int x, int y, int anchor) {
        drawString(g, String.valueOf(number), x, y, anchor);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        String[] lines = split(text, Integer.MAX_VALUE);
        drawLines(g, lines, x, y, anchor, lines.length * pitch());
    }

    /** Sets textWidth and lineCount for the text, lines broken at '|'. */
    public void measureText(String text) {
        String[] lines = split(text == null ? "" : text, Integer.MAX_VALUE);
        textWidth = widest(lines);
        lineCount = lines.length;
    }

    public int drawTextBox(Graphics g, String text, int x, int y, int w, int h, int scroll, boolean wrap) {
        return drawTextBox(g, text, x, y, w, h, scroll, wrap, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the text wrapped to a w x h box anchored at (x, y). Text taller than the box scrolls one
     * pixel per call of scroll: the result is 1 while the caller should pass scroll + 1 next frame,
     * and 0 when the text fits, when scroll is negative (no scrolling), or at the end of a cycle.
     */
    public int drawTextBox(Graphics g, String text, int x, int y, int w, int h, int scroll, boolean wrap, int anchor) {
        if (text == null) {
            text = "";
        }
        String[] lines = split(text, wrap ? w : Integer.MAX_VALUE);
        lineCount = lines.length;
        textWidth = widest(lines);
        int height = lines.length * pitch();
        int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
        int top = (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
        int textX = (anchor & Graphics.HCENTER) != 0 ? left + w / 2 : (anchor & Graphics.RIGHT) != 0 ? left + w : left;
        int textAnchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        if (height <= h) {
            int textY = (anchor & Graphics.VCENTER) != 0 ? top + (h - height) / 2 : (anchor & Graphics.BOTTOM) != 0 ? top + h - height : top;
            drawLines(g, lines, textX, textY, textAnchor, height);
            return 0;
        }
        // A pause of 10 frames at each end of the scroll.
        int offset = scroll < 10 ? 0 : Math.min(scroll - 10, height - h);
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(left, top, w, h);
        drawLines(g, lines, textX, top - offset, textAnchor, height);
        g.setClip(clipX, clipY, clipW, clipH);
        return scroll >= 0 && scroll < height - h + 20 ? 1 : 0;
    }

    int pitch() {
        return Math.max((metrics[0] & 0xFF) + spacing, font.getHeight());
    }

    static int widest(String[] lines) {
        int width = 0;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, font.stringWidth(lines[i]));
        }
        return width;
    }

    /** Breaks the text at each '|' and, within width, between words. */
    static String[] split(String text, int width) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('|', start);
            String part = end < 0 ? text.substring(start) : text.substring(start, end);
            while (font.stringWidth(part) > width) {
                int cut = part.length();
                while (cut > 1 && font.substringWidth(part, 0, cut) > width) {
                    cut--;
                }
                int space = part.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                lines.addElement(part.substring(0, cut));
                part = part.substring(cut).trim();
            }
            lines.addElement(part);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    void drawLines(Graphics g, String[] lines, int x, int y, int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        int horizontal = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
        int color = g.getColor();
        Font previous = g.getFont();
        g.setFont(font);
        int index = palette >= 0 && palette < paletteColors.length ? palette : 0;
        for (int i = 0; i < lines.length; i++) {
            // An outline in the opposite tone keeps the text readable on any background.
            g.setColor(index == 2 ? 0xFFFFFF : 0);
            for (int d = 0; d < 4; d++) {
                g.drawString(lines[i], x + (d - 1) % 2, y + i * pitch() + (d - 2) % 2, Graphics.TOP | horizontal);
            }
            g.setColor(paletteColors[index]);
            g.drawString(lines[i], x, y + i * pitch(), Graphics.TOP | horizontal);
        }
        g.setFont(previous);
        g.setColor(color);
    }
}
