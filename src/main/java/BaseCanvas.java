/*
 * Provides the shared groundwork for the game canvas: a current state number that indexes 78-entry
 * static per-state menu tables, key slots filled from keypresses, wrapped text drawing with a drop
 * shadow, bounded random numbers, and storage of an int array in a record store. Key events pass
 * through slotOf, which maps device key codes to slot numbers, and then update keyStates, which
 * subclasses read. drawText writes to canvasGraphics, so canvasGraphics must be set before any
 * text is drawn, and drawText uses fitLength for line breaking. saveRecords and loadSettings both
 * use record 1 of the same store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Base of the game canvas: state number and per-state tables, key slots, fonts and text drawing,
 * the 240x320 back buffer, random numbers and the settings record.
 */
public abstract class BaseCanvas extends Canvas {

    /**
     * Indexes menuSelection, returnStates and menuLength, so it must stay in the range 0..77.
     */
    public int state = 0;

    /** Key slots 0..10: up, down, left, right, fire, left soft, right soft, previous, next, end turn, any. */
    public byte[] keyStates = null;

    public int keyThreshold = 3;

    public int repeatThreshold = 1;

    /**
     * Highlighted row of each state's menu, one entry per state number.
     */
    public static int[] menuSelection = new int[78];

    public static int[] returnStates = new int[78];

    /**
     * Number of menu rows of each state; the static block sets every state to 1 and then overrides
     * a few.
     */
    public static int[] menuLength = new int[78];

    public static int selectedIndex = 0;

    public static int subCursor = 0;

    public int splashStep = 0;

    public int tickCount = 0;

    public String[] texts = null;

    public Random random = new Random();

    public Image backBuffer = null;

    public Graphics canvasGraphics = null;

    public Image defaultImage = null;

    public Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public Font messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static int lineHeight = 16;

    public static int textTop = 70;

    public static int glyphWidth = 7;

    public static int barHeight = 16;

    public static int arrowSize = 8;

    public static int cornerSize = 8;

    public static int cornerInset = 10;

    public static int marginY = 30;

    public int boxSize = 10;

    public int textShadowColor = 0;

    public int[][] portraitFrames = {{0, 48}, {48, 48}, {96, 48}, {144, 48}, {192, 48}};

    public int framePeriod = 45;

    public Object pendingEvent = null;

    /**
     * Must be declared after menuFont, because field initializers run in order and would otherwise
     * copy a null font.
     */
    private Font textFont = menuFont;

    /**
     * openRecordStore is called with create set to true, so the first save or load creates this
     * store.
     */
    private static final String RECORD_STORE = "jtf";

    static {
        for (int s = 0; s < 78; s++) {
            menuLength[s] = 1;
        }
        // Pairs of {state, row count}: for example, state 25 gets 6 rows and state 1 gets 5.
        int[] rows = {1, 5, 9, 4, 11, 3, 13, 5, 18, 4, 19, 2, 21, 2, 22, 2, 23, 2, 25, 6, 26, 2, 27, 2, 39, 3, 48, 2, 49, 2, 58, 2};
        for (int i = 0; i < rows.length; i += 2) {
            menuLength[rows[i]] = rows[i + 1];
        }
    }

    protected BaseCanvas() {
        // lineHeight and barHeight are static, so each new canvas overwrites them with its own
        // font height plus 2 pixels of spacing.
        lineHeight = menuFont.getHeight() + 2;
        barHeight = lineHeight;
    }

    public int nextRandom(int n) {
        // n must be positive. The unsigned shift clears the sign bit, so the remainder lies in
        // 0..n-1; for example, nextInt() = -7 gives 2147483644, and with n = 10 the result is 4.
        return (random.nextInt() >>> 1) % n;
    }

    public void selectFont(Font f, boolean flag) {
        textFont = f;
        if (canvasGraphics != null) {
            canvasGraphics.setFont(f);
        }
    }

    /**
     * Draws s wrapped at width w, skipping its first firstLine lines, with a shadow in colour
     * textShadowColor. Returns a negative value when lines remain below the box of height h.
     */
    public int drawText(String s, int x, int y, int w, int h, int firstLine, boolean flag, int anchor) {
        if (s == null) {
            return 0;
        }
        Graphics g = canvasGraphics;
        g.setFont(textFont);
        // The caller's colour is saved here so it can be restored after each shadow and before the
        // early return.
        int color = g.getColor();
        int lineNo = 0;
        int drawn = 0;
        int start = 0;
        // The loop condition uses <= so that an empty string or a text ending in '\n' still yields
        // one final empty paragraph; the loop stops once start reaches length + 1.
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String para = s.substring(start, end);
            start = end + 1;
            // This is a do-while, so an empty paragraph still takes up one blank line.
            do {
                int cut = fitLength(para, w);
                String line = para.substring(0, cut).trim();
                para = para.substring(cut).trim();
                // Skipped lines are counted like drawn ones, so firstLine scrolls by wrapped
                // lines, not by paragraphs.
                if (lineNo++ < firstLine) {
                    continue;
                }
                // For example, with lineHeight 16 and h 40, two lines fit (32 pixels), and the
                // third (48 pixels) returns -1.
                if ((drawn + 1) * lineHeight > h) {
                    g.setColor(color);
                    return -1;
                }
                int ly = y + drawn * lineHeight;
                g.setColor(textShadowColor);
                g.drawString(line, x + 1, ly + 1, anchor);
                g.setColor(color);
                g.drawString(line, x, ly, anchor);
                drawn++;
            } while (para.length() > 0);
        }
        return drawn;
    }

    /** Length of the longest start of s, broken at a space where possible, that fits in width w. */
    private int fitLength(String s, int w) {
        if (textFont.stringWidth(s) <= w) {
            return s.length();
        }
        // The cut starts at 1 so each pass consumes at least one character, even when a single
        // glyph is wider than w.
        int fit = 1;
        while (fit < s.length() && textFont.substringWidth(s, 0, fit + 1) <= w) {
            fit++;
        }
        // The search includes index fit, the first character that no longer fits. For "ab cd"
        // where only "ab c" fits, fit is 4, the space is at 2, and "ab" is drawn. A space at index
        // 0 is not used as a break.
        int space = s.lastIndexOf(' ', fit);
        return space > 0 ? space : fit;
    }

    public void saveRecords(int[] r) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < r.length; i++) {
                out.writeInt(r[i]);
            }
            byte[] data = bytes.toByteArray();
            // Only record 1 is used: the first save adds it, and later saves overwrite it. On an
            // exception the previous record stays as it was.
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public void loadSettings(int[] dst) {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Reads at most one int per 4 stored bytes; entries of dst beyond the stored data
                // keep their values, and with no record dst is left untouched.
                for (int i = 0; i < dst.length && i < data.length / 4; i++) {
                    dst[i] = in.readInt();
                }
            }
        } catch (Exception ex) {
        }
    }

    protected void keyPressed(int keyCode) {
        int slot = slotOf(keyCode);
        if (slot >= 0) {
            // A press sets bits 0 and 1 both in its own slot and in slot 10. A release clears only
            // bit 1, so bit 0 still shows that a press happened.
            keyStates[slot] |= 3;
            keyStates[10] |= 3;
        }
    }

    protected void keyReleased(int keyCode) {
        int slot = slotOf(keyCode);
        if (slot >= 0) {
            keyStates[slot] &= ~2;
            keyStates[10] &= ~2;
        }
    }

    private int slotOf(int keyCode) {
        switch (keyCode) {
            // Soft keys are matched by raw code, because their codes differ between devices.
            case -6: case -21: case 21:
                return 5;
            case -7: case -22: case 22:
                return 6;
            case KEY_NUM2:
                return 0;
            case KEY_NUM8:
                return 1;
            case KEY_NUM4:
                return 2;
            case KEY_NUM6:
                return 3;
            case KEY_NUM5:
                return 4;
            case KEY_NUM1: case KEY_STAR:
                return 7;
            case KEY_NUM3: case KEY_POUND:
                return 8;
            case KEY_NUM0:
                return 9;
            default:
                break;
        }
        // The number keys above are matched before game actions so they keep their slots.
        // getGameAction can throw for an unknown code, and any unmatched key gives -1, which the
        // key handlers ignore.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 0;
                case DOWN:
                    return 1;
                case LEFT:
                    return 2;
                case RIGHT:
                    return 3;
                case FIRE:
                    return 4;
                default:
                    return -1;
            }
        } catch (Exception ex) {
            return -1;
        }
    }
}
