/*
 * Runs the game on a MIDP canvas: a thread calls step about every 67 ms, then repaints. step works
 * through a staged load one frame at a time (archive and text, then sounds, then the scene, then
 * the level) before handing each frame to GameScene.update. Key events arrive on another thread
 * and are merged into the shared keys bits under the canvas lock. step and consumeKey take the
 * same lock, so a tap shorter than a frame still acts once. Static helpers give the rest of the
 * game a sine table, 32 unit headings in 8.8, integer roots and outlined text.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's canvas: the frame loop, loading, keys, fixed-point maths and text. */
public final class GameMath extends Canvas implements Runnable {

    public static GameMath instance;
    public static int screenWidth;
    public static int screenHeight;
    public static int focusX;
    public static int focusY;

    // Game key bits
    public static int keys;
    /**
     * Bits of the keys down right now; at the end of each step any bit not held is dropped from
     * keys.
     */
    private static int heldKeys;
    /**
     * Bits pressed since the last step ended; keyReleased uses them to keep a same-frame tap alive
     * for one frame.
     */
    private static int newKeys;
    /**
     * All ones by default, so every key bit reaches keys until setInputMask narrows it.
     */
    private static int inputMask = -1;
    /**
     * Repeat period in frames; a negative value turns repeating off, and 0 acts like 1 because the
     * timer is pre-incremented.
     */
    private static int repeatFrames = -1;
    /**
     * Frames since the last press or repeat; keyPressed zeroes it, so the first repeat waits a
     * full period.
     */
    private static int repeatTimer;

    public static int detailFlags;
    public static int displayFlags = 0x38;
    public static int soundSettings = 7;
    public static boolean frameDone;
    public static boolean loading;
    public static boolean trackLoaded;

    public static final int textCapacity = 64;
    /**
     * Shared scratch text; callers clear it with setLength(0) before building a string, as
     * paintMenu does.
     */
    public static StringBuffer textBuffer = new StringBuffer(textCapacity);
    static final Font[] fonts = {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL) };
    /**
     * Filled in the static block in the same order as fonts, so fontHeights[i] is the line height
     * of fonts[i].
     */
    public static final int[] fontHeights = new int[fonts.length];
    public static int fontIndex = 3;

    public static SoundManager sound;

    // Sine of the 256 steps of a turn, 16.16
    private static final int[] sines = new int[256];
    /**
     * 32 unit vectors in 8.8 (256 is length 1). Index 0 points up and the index grows clockwise.
     */
    public static final int[] dirX = new int[32];
    public static final int[] dirY = new int[32];
    private static final Random rnd = new Random();

    private Thread thread;
    private int loadPhase;
    private int loaded;

    static {
        // Entry i is sin(2*pi*i/256) times 65536: i = 64 gives 65536, and i = 128 gives 0 because
        // the cast truncates the tiny remainder. This loop must run before the next one, which
        // reads the table through sin and cos.
        for (int i = 0; i < 256; i++) {
            sines[i] = (int) (Math.sin(Math.PI * i / 128) * 65536);
        }
        for (int i = 0; i < 32; i++) {
            // i << 19 is i/32 of a turn, and >> 8 turns 16.16 into 8.8. For i = 8 (a quarter turn)
            // dirX is 256 and dirY is 0, so heading 8 points right.
            dirX[i] = sin(i << 19) >> 8;
            // Negated because screen y grows downward, so dirY[0] is -256 and points up. The minus
            // applies before the shift, so negative values round toward minus infinity.
            dirY[i] = -cos(i << 19) >> 8;
        }
        for (int i = 0; i < fonts.length; i++) {
            fontHeights[i] = fonts[i].getHeight();
        }
    }

    public GameMath() {
        // Set first so that static helpers such as consumeKey can lock on the canvas.
        instance = this;
        setFullScreenMode(true);
        // Read after full-screen mode is set, since that can change the canvas size that the focus
        // point is computed from.
        sizeChanged(getWidth(), getHeight());
        sound = new SoundManager();
    }

    public final void start() {
        // Only one loop thread at a time; calling start while it runs does nothing.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void stop() {
        // run checks this field on each pass, so clearing it ends the loop after the current
        // frame; start can then make a new thread.
        thread = null;
    }

    public final void run() {
        while (thread == Thread.currentThread()) {
            long begin = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            // Aims at a 67 ms frame, about 15 a second. A frame that overran still sleeps 1 ms
            // rather than none.
            long wait = 67 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: a loading step until the scene is ready, then a scene update. */
    final void step() {
        // Incremented once a frame.
        detailFlags++;
        synchronized (this) {
            // Key repeat: every repeatFrames frames, the held keys allowed by inputMask go back
            // into keys as if pressed again.
            if (repeatFrames >= 0 && ++repeatTimer >= repeatFrames) {
                repeatTimer = 0;
                keys |= heldKeys & inputMask;
            }
        }
        switch (loadPhase) {
        case 0:
            // Phase 0 takes a single frame: the archive is set up first, then the text tables.
            ResourceArchive.init(this);
            Localizer.reset();
            Localizer.load();
            Localizer.reload();
            loadPhase++;
            break;
        case 1:
            // Phase 1 runs each frame until preloadNext reports it is done. Frames with
            // trackLoaded set advance loaded, which drives the progress bar.
            if (sound.preloadNext()) {
                loadPhase++;
            }
            if (trackLoaded) {
                loaded++;
            }
            break;
        case 2:
            // Phase 2 builds the scene in a frame of its own.
            new GameScene(this);
            loadPhase++;
            break;
        case 3:
            // Phase 3 calls advance every frame until it returns true, then prepares the level
            // once; later phases run the game.
            if (GameScene.advance()) {
                GameScene.prepareLevel();
                loadPhase++;
            }
            if (loading) {
                loaded++;
            }
            break;
        default:
            GameScene.update();
        }
        // Sound is updated every frame, during the loading phases as well.
        sound.update();
        synchronized (this) {
            // Drops the bits of released keys, which also ends a quick tap after its one frame;
            // held keys stay set.
            keys &= heldKeys;
            newKeys = 0;
        }
    }

    protected final void paint(Graphics g) {
        // Once frameDone is set the scene paints everything; until then a progress bar is drawn.
        if (frameDone) {
            GameScene.paint(g);
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        int w = screenWidth - 40;
        g.drawRect(20, focusY - 4, w, 8);
        // The fill grows with loaded and stops at 48. On a 240-pixel screen w is 200, so loaded =
        // 24 fills 100 pixels.
        g.fillRect(20, focusY - 4, w * (loaded < 48 ? loaded : 48) / 48, 8);
    }

    protected final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        focusX = w >> 1;
        focusY = h >> 1;
    }

    protected final void hideNotify() {
        // Hiding the screen opens the pause menu, except before the game has started or while the
        // loadout menu (gameFlags bit 2) is showing.
        if (frameDone && (GameScene.gameFlags & 2) == 0) {
            GameState.triggerPower();
        }
        sound.pause();
    }

    protected final void showNotify() {
        SoundManager.resume();
    }

    // ===== Keys =====

    private int keyBit(int keyCode) {
        // Number keys are checked first. Other codes fall back to game actions, so arrow keys and
        // number keys give the same bits.
        switch (keyCode) {
        case KEY_NUM2:
            return 0x400;
        case KEY_NUM8:
            return 0x800;
        case KEY_NUM4:
            return 0x1000;
        case KEY_NUM6:
            return 0x2000;
        case KEY_NUM5:
            return 0x4000;
        case KEY_NUM0:
            return 0x200000;
        case KEY_NUM7:
            return 0x8000;
        case KEY_NUM9:
            return 0x10000;
        // Codes -6 and -7 both map to 0x40000.
        case -6:
        case -7:
            return 0x40000;
        }
        int action = 0;
        // getGameAction can throw for a code it does not know; such keys map to no bit.
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
        case UP:
            return 0x400;
        case DOWN:
            return 0x800;
        case LEFT:
            return 0x1000;
        case RIGHT:
            return 0x2000;
        case FIRE:
            return 0x4000;
        }
        // Unmapped keys give 0 and so change no state.
        return 0;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        heldKeys |= bit;
        newKeys |= bit;
        // Only bits allowed by inputMask act now, but heldKeys records every key; the repeat in
        // step filters by the mask again.
        keys |= bit & inputMask;
        // Restarts the repeat period so that a fresh press is not repeated early.
        repeatTimer = 0;
    }

    /** A key released before any frame saw it still acts in the next frame. */
    protected final synchronized void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        heldKeys &= ~bit;
        // A key pressed since the last step keeps its bit until the end of the next step, so the
        // frame still sees it; an older press is cleared at once.
        keys &= ~(bit & ~newKeys);
    }

    public static void consumeKey(int mask) {
        // Locks the canvas, the same monitor the synchronized key handlers use, so a press
        // arriving now is not lost in the read-modify-write.
        synchronized (instance) {
            keys &= ~mask;
        }
    }

    /** Which keys are read, and after how many frames a held key acts again (-1: never). */
    public static void setInputMask(int mask, int frames) {
        inputMask = mask;
        repeatFrames = frames;
    }

    // ===== Maths: a turn is 1 << 24, results 16.16 =====

    public static int sin(int a) {
        // a >> 16 picks one of the 256 steps, and & 0xff wraps whole turns and negative angles:
        // -(1 << 22) gives step 192, which is -65536.
        return sines[a >> 16 & 0xff];
    }

    public static int cos(int a) {
        // Adding 64 steps shifts by a quarter turn, and the addition binds before the mask; cos(0)
        // reads sines[64], which is 65536.
        return sines[(a >> 16) + 64 & 0xff];
    }

    /** The heading from point 1 to point 2, in 16 steps (0 up, clockwise). */
    public static int angleTo(int x1, int y1, int x2, int y2) {
        // Tries the 16 even entries of dirX and dirY and keeps the one with the largest dot
        // product, which is the closest heading. The long products keep 16.16 deltas times 8.8
        // components from overflowing. Strict > keeps the lowest index on ties, so two equal
        // points give 0.
        int dx = x2 - x1;
        int dy = y2 - y1;
        int best = 0;
        long most = Long.MIN_VALUE;
        for (int i = 0; i < 16; i++) {
            long dot = (long) dx * dirX[i << 1] + (long) dy * dirY[i << 1];
            if (dot > most) {
                most = dot;
                best = i;
            }
        }
        return best;
    }

    public static int sqrt(int n) {
        // The mask reads n as unsigned, so a negative int is rooted as a value above 2^31.
        return root(n & 0xffffffffL);
    }

    private static int root(long n) {
        long r = 0;
        // Binary digit-by-digit root: bit starts as the largest power of four not above n, and
        // each pass settles one bit of the result. For n = 10, bit 4 leaves n = 6 and r = 4; bit 1
        // leaves n = 1 and r = 3; the result is 3, the floor of the root.
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }

    /** a / b in 8.8. */
    public static int normalize(int a, int b) {
        // The shift is done in long so that a large a cannot overflow. If b is zero an
        // ArithmeticException is thrown. For example, a = 3 and b = 4 give 192.
        return (int) (((long) a << 8) / b);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        // Long deltas keep the squares from overflowing. With 16.16 inputs, the root of the 32.32
        // sum is again 16.16.
        long dx = x2 - x1;
        long dy = y2 - y1;
        return root(dx * dx + dy * dy);
    }

    public static int abs(int d) {
        return d < 0 ? -d : d;
    }

    public static int random(int n) {
        // The result is in 0..n-1, and n must be positive.
        return rnd.nextInt(n);
    }

    // ===== Text =====

    public static void drawText(Graphics g, StringBuffer text, int x, int y,
            int anchor, int colour, int font, boolean outline) {
        drawText(g, text.toString(), x, y, anchor, colour, font, outline);
    }

    public static void drawText(Graphics g, String text, int x, int y,
            int anchor, int colour, int font, boolean outline) {
        // Resets the clip to the whole screen so that a clip left by earlier drawing does not cut
        // the text.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(fonts[font]);
        if (outline) {
            // Outline: black copies one pixel left, right, up and down, then the coloured text
            // drawn over them.
            g.setColor(0);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    /** The byte length of a resource. */
    public static int resourceLength(String path) {
        DataInputStream in = ResourceArchive.open(path);
        // When getLength gives a negative value, the bytes are counted by reading the stream to
        // its end; a read error ends the count with what was read so far.
        int length = ResourceArchive.getLength(-1);
        if (length < 0) {
            length = 0;
            try {
                while (in.read() >= 0) {
                    length++;
                }
            } catch (Exception e) {
            }
        }
        ResourceArchive.close();
        return length;
    }
}
