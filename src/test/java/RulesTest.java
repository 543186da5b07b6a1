/*
 * Tests of the game's fixed-point maths, key bits and auto-fire, the world's wrap at its 416 px
 * edge and popup text wrapping. Every test runs against the one game that Phone.start brings up,
 * stepping frames by hand, so static game state is shared between tests; those that need play
 * launch a stage and clear enemies first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: maths, keys, the world's wrap and popup lines. */
public class RulesTest {

    @Before
    public void start() throws Exception {
        // After the first call Phone.start returns at once, so all tests use the same running
        // game.
        Phone.start();
    }

    @Test
    public void fixedPointMathsHoldsOnEveryQuarter() {
        // Angles are 16.16 fixed point with 256 units per turn: 64 << 16 is a quarter turn, and 1
        // << 24 is a full turn, so the last line checks periodicity.
        assertEquals(0, GameMath.sin(0));
        assertEquals(65536, GameMath.sin(64 << 16));
        assertEquals(-65536, GameMath.cos(128 << 16));
        assertEquals(-65536, GameMath.sin(-(64 << 16)));
        assertEquals(GameMath.sin(5 << 16), GameMath.sin((5 << 16) + (1 << 24)));
        // dirX and dirY hold 32 directions scaled to 256: index 0 points up (negative y), 8 right,
        // 16 down and 24 left.
        assertEquals(-256, GameMath.dirY[0]);
        assertEquals(256, GameMath.dirX[8]);
        assertEquals(256, GameMath.dirY[16]);
        assertEquals(-256, GameMath.dirX[24]);
        // angleTo counts 16 steps per turn, half the resolution of dirX and dirY: up 0, up-right
        // 2, right 4, down 8, left 12.
        assertEquals(0, GameMath.angleTo(5, 5, 5, -20));
        assertEquals(2, GameMath.angleTo(0, 0, 10, -10));
        assertEquals(4, GameMath.angleTo(0, 0, 10, 1));
        assertEquals(8, GameMath.angleTo(0, 0, 0, 10));
        assertEquals(12, GameMath.angleTo(0, 0, -10, 0));
        assertEquals(12, GameMath.sqrt(144));
        // The root rounds down: 168 gives 12 because 13 squared is 169.
        assertEquals(12, GameMath.sqrt(168));
        assertEquals(53248, GameMath.sqrt(53248 * 53248));
        // Half of the second length comes back as 128, a fraction scaled to 256; the distance
        // below is a 3-4-5 triangle in 16.16.
        assertEquals(128, GameMath.normalize(1 << 16, 2 << 16));
        assertEquals(5 << 16, GameMath.distance(1 << 16, 1 << 16, 4 << 16, 5 << 16));
        assertEquals(5, GameMath.abs(-5));
        for (int i = 0; i < 50; i++) {
            int r = GameMath.random(3);
            assertTrue(r >= 0 && r < 3);
        }
    }

    @Test
    public void keysMapToGameBitsAndAHeldKeyRepeatsEveryFourFramesInPlay() {
        Phone.launch(0, 0);
        Phone.clearEnemies();
        // Each row pairs a key code with the bit it sets in GameMath.keys; LEFT goes through the
        // canvas game action and -7 is a raw device code.
        int[][] map = { { GameMath.instance.getKeyCode(Canvas.LEFT), 0x1000 }, { Canvas.KEY_NUM0, 0x200000 },
                { -7, 0x40000 }, { Canvas.KEY_NUM9, 0x10000 } };
        for (int i = 0; i < map.length; i++) {
            Phone.press(map[i][0]);
            assertEquals(map[i][1], GameMath.keys & map[i][1]);
            Phone.release(map[i][0]);
            GameMath.consumeKey(-1);
        }
        // A shot shows as shotCooldown equal to 300, so a press and release with no frame between
        // them must still fire once.
        Phone.press(Canvas.KEY_NUM5);
        Phone.release(Canvas.KEY_NUM5);
        int shots = 0;
        for (int i = 0; i < 20; i++) {
            Phone.frames(1);
            shots += GameScene.shotCooldown == 300 ? 1 : 0;
        }
        assertEquals("a tap between frames fires once", 1, shots);
        // Holding the key across the same 20 frames gives three shots, not one each frame.
        Phone.press(Canvas.KEY_NUM5);
        shots = 0;
        for (int i = 0; i < 20; i++) {
            Phone.frames(1);
            shots += GameScene.shotCooldown == 300 ? 1 : 0;
        }
        Phone.release(Canvas.KEY_NUM5);
        assertEquals(3, shots);
    }

    @Test
    public void theWorldWrapsAtItsEdgeForDistancesSpritesAndTheChain() {
        // Across the edge x = 1 and x = 415 are 2 px apart, inside the 3 px limit, while 405 is 12
        // px away.
        assertTrue(GameScene.isNear(1 << 16, 0, 415 << 16, 0, 3 << 16));
        assertFalse(GameScene.isNear(1 << 16, 0, 405 << 16, 0, 3 << 16));
        // 416 << 16 is 27262976, so -1 wraps to one unit less.
        assertEquals(27262975, GameScene.wrapX(-1));
        assertEquals(0, GameScene.wrapY(416 << 16));
        Phone.launch(0, 0);
        Phone.clearEnemies();
        GameScene.cameraX = 400;
        // With the camera at 400 px, x = 10 px lies at 10 + 416 - 400 = 26 on screen.
        assertEquals(26, GameScene.relX(10 << 16));
        GameScene.cameraX = 0;
        GameScene.cameraY = 0;
        // A sprite at 414 px with the camera at 0 is drawn at 414 - 416 = -2, as hitX records.
        assertTrue(GameScene.drawSprite(Phone.screen.getGraphics(), GameScene.SPR_MINE, 414 << 16, 50 << 16));
        assertEquals(-2, GameScene.hitX);
        // a towed spaceman follows the ship across the edge
        GameScene.shipX = 3 << 16;
        Phone.frames(1);
        int man = GameScene.idleSlots[0];
        GameScene.spacemanX[man] = GameScene.shipX;
        GameScene.spacemanY[man] = GameScene.shipY;
        assertTrue(Phone.until(3, () -> GameScene.activeCount == 1));
        // Heading 24 points left, so thrusting carries the ship from 3 px across the edge to
        // beyond 300 px.
        GameScene.heading = 24;
        Phone.press(Canvas.KEY_NUM2);
        Phone.frames(10);
        Phone.release(Canvas.KEY_NUM2);
        assertTrue(GameScene.shipX > 300 << 16);
        assertTrue(GameScene.isNear(GameScene.spacemanX[man], GameScene.spacemanY[man], GameScene.shipX, GameScene.shipY, 30 << 16));
    }

    @Test
    public void popupTextWrapsWholeWordsWithinItsWidth() throws Exception {
        javax.microedition.lcdui.Font font = GameMath.fonts[3];
        String text = "  alpha beta gamma delta epsilon extraordinarily-long-word zeta eta theta";
        // The width fits "alpha beta" with 2 px to spare, and the hyphenated word is wider than
        // that.
        int width = font.stringWidth("alpha beta") + 2;
        GameState.wrapText(new StringBuffer(text), width, 3, 0, 100);
        java.util.Vector lines = (java.util.Vector) Phone.field(GameState.class, "lines");
        assertEquals(lines.size(), GameState.popupLineCount);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // A line may exceed the width only when it is a single word, and each break is made
            // only when the next word would not fit.
            assertTrue(line, line.indexOf(' ') < 0 || font.stringWidth(line) <= width);
            if (i + 1 < lines.size()) {
                String next = (String) lines.elementAt(i + 1);
                assertTrue("no room left for the next word", font.stringWidth(line + " " + next.split(" ")[0]) > width);
            }
            joined.append(i > 0 ? " " : "").append(line);
        }
        // Joining the lines with single spaces rebuilds the trimmed text, so no word is lost or
        // split.
        assertEquals(text.trim(), joined.toString());
        assertTrue(lines.contains("extraordinarily-long-word"));
        GameState.endPopup();
        assertEquals(0, GameState.popupLineCount);
    }
}
