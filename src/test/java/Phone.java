import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/** Starts the game once in MicroEmulator's headless device, then drives its frames by hand. */
final class Phone {

    static Image screen;
    static boolean titleAtStart;

    /**
     * Every test calls this; only the first call starts the game, and later calls return at once
     * because screen is set last.
     */
    static synchronized void start() throws Exception {
        if (screen != null) {
            return;
        }
        // The device set up as org.microemu.app.Headless does; the game's classes stay on the test's loader
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "RescueMIDlet" });
        long end = System.currentTimeMillis() + 60000;
        while (!GameMath.frameDone || (GameScene.gameFlags & 2) == 0) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the game did not load");
            }
            Thread.sleep(50);
        }
        titleAtStart = SoundManager.isPlaying();
        // From here only frames() advances the game; the pause lets a frame already under way
        // finish first.
        GameMath.instance.stop();
        Thread.sleep(300);
        screen = Image.createImage(GameMath.screenWidth, GameMath.screenHeight);
    }

    /** Frames as the loop runs them: a step, then a paint. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameMath.instance.step();
            GameMath.instance.paint(screen.getGraphics());
        }
    }

    static void press(int keyCode) {
        GameMath.instance.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        GameMath.instance.keyReleased(keyCode);
    }

    static void tap(int keyCode) {
        // The key is down for exactly one frame.
        press(keyCode);
        frames(1);
        release(keyCode);
    }

    /** Launches world w, stage s from the loadout menu with hints already seen, and plays up to the stage's start. */
    static void launch(int w, int s) {
        GameState.unlockFlags = -1;
        GameScene.lives = 3;
        GameScene.gameFlags = 2;
        GameScene.worldIndex = (short) w;
        GameScene.stageIndex = (short) s;
        GameState.menuRow = 4;
        tap(Canvas.KEY_NUM5);
        frames(20);
    }

    /** Plays frames until the test holds, at most n. */
    static boolean until(int n, java.util.function.BooleanSupplier test) {
        while (!test.getAsBoolean()) {
            // The test is checked before each frame, so n = 0 checks once without playing; false
            // means n frames passed without it holding.
            if (n-- == 0) {
                return false;
            }
            frames(1);
        }
        return true;
    }

    /** No enemies left to come or in play. */
    static void clearEnemies() {
        for (int i = 0; i < 14; i++) {
            GameScene.typeQuota[i] = 0;
        }
        // Each destroy must lower activeEnemies, or this never ends.
        while (GameScene.activeEnemies > 0) {
            GameScene.killedByShot = false;
            GameScene.enemies[GameScene.enemySlots[0]].destroy(false, false);
        }
        GameScene.specialType = -1;
    }

    /** One enemy of the type through the game's own wave, placed dx, dy px from the ship. */
    static Enemy spawn(int type, int dx, int dy) {
        GameScene.typeQuota[type] = 1;
        GameScene.spawnWave();
        // The enemy the wave just added is taken as the last active slot.
        Enemy e = GameScene.enemies[GameScene.enemySlots[GameScene.activeEnemies - 1]];
        // Offsets are whole pixels and positions carry 16 fraction bits, so dx = 10 adds 655360.
        e.posX = GameScene.wrapX(GameScene.shipX + (dx << 16));
        e.posY = GameScene.wrapY(GameScene.shipY + (dy << 16));
        return e;
    }

    static Object field(Class c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Whether the scene's message queue holds the text index. */
    static boolean queued(int id) throws Exception {
        int[] queue = (int[]) field(GameScene.class, "messageQueue");
        int count = ((Integer) field(GameScene.class, "messageCount")).intValue();
        for (int i = 0; i < count; i++) {
            if (queue[i] == id) {
                return true;
            }
        }
        return false;
    }
}
