/*
 * Keeps the game flow between stages and the menus drawn over the scene, through static state
 * shared with GameScene. newGame resets lives, score, world and stage, and like nextStage it opens
 * the loadout by setting gameFlags bit 2; triggerPower sets bit 1 for the pause menu. updateMenu
 * reads GameMath.keys for whichever menu is open, and paintMenu draws it. Popup text is
 * word-wrapped once by wrapText into a list of lines, and drawScroll draws a window of them until
 * endPopup clears the list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's flow: loading, new game, stages, the pause and loadout menus and popup text. */
public final class GameState {

    public static boolean ready = false;

    // Hints already shown, medals won, bit 8: damaged in this world
    public static int unlockFlags = 0;
    public static int medalFlags = 0;
    /**
     * nextStage ORs in 8 when gameFlags has 0x100 set at the end of a stage.
     */
    public static int achievedFlags = 0;

    // Popup text, wrapped into lines
    public static int popupLineCount = 0;
    public static int scrollOffset = 0;
    /**
     * Wrapped lines of the current popup; popupLineCount mirrors its size.
     */
    private static Vector lines = new Vector();
    /**
     * Layout kept by wrapText for drawScroll to use.
     */
    private static int wrapWidth;
    private static int wrapFont;
    private static int wrapTop;
    private static int wrapBottom;

    // Loadout menu: 0 ship, 1-3 weapon groups, 4 launch
    public static int menuRow = 0;
    /**
     * The highlighted choice in each of the three weapon groups; nothing here resets it, so it
     * carries across stages and games.
     */
    private static int[] menuPick = new int[3];
    private static final int[] groupSizes = new int[] { 5, 9, 4 };
    /**
     * First text index of each group's names, so group 1 with choice 3 reads translated[27].
     */
    private static final int[] groupNames = new int[] { 13, 24, 18 };

    // ===== Loading =====

    public static void prepare() {
        ready = true;
    }

    public static void refresh() {
        // Paints a frame right away, outside the loop's own repaint.
        GameMath.instance.repaint();
        GameMath.instance.serviceRepaints();
    }

    public static void finish() {
        newGame();
    }

    // ===== Game flow =====

    private static void newGame() {
        // levelComplete, gameOver and finish all come through here, so each starts over from the
        // first stage of the first world.
        GameScene.initWeapons();
        GameScene.lives = 3;
        GameScene.score = 0;
        GameScene.worldIndex = 0;
        GameScene.stageIndex = 0;
        openLoadout();
    }

    public static void nextStage() {
        if ((GameScene.gameFlags & 0x100) != 0) {
            achievedFlags |= 8;
        }
        // Stage index 8 closes a world: after it the world advances and the stage returns to 0.
        // Stages 0 to 7 just step on.
        if (GameScene.stageIndex == 8) {
            GameScene.stageIndex = 0;
            GameScene.worldIndex++;
        } else {
            GameScene.stageIndex++;
        }
        openLoadout();
    }

    public static void levelComplete() {
        newGame();
    }

    public static void gameOver() {
        newGame();
    }

    // ===== Menus =====

    private static void openLoadout() {
        // Bit 2 marks the loadout as open; hideNotify does not pause while it is set.
        GameScene.gameFlags |= 2;
        menuRow = 0;
        GameMath.sound.play((byte) 0, 128, 0);
    }

    /** The menu soft key: opens the pause menu. */
    public static void triggerPower() {
        GameScene.gameFlags |= 1;
        GameMath.sound.play((byte) 0, 128, 0);
    }

    public static void updateMenu() {
        int keys = GameMath.keys;
        // Only the direction bits are consumed, so a held direction moves one row or choice per
        // press or repeat. The fire bit is left in keys.
        GameMath.consumeKey(keys & 0x3c00);
        if ((GameScene.gameFlags & 1) != 0) {
            // While paused, only fire matters: it closes the pause and stops the current sound.
            if ((keys & 0x4000) != 0) {
                GameScene.gameFlags &= ~1;
                SoundManager.stopCurrent();
            }
            return;
        }
        // The row moves before step is applied, so left or right in the same frame acts on the new
        // row.
        if ((keys & 0x400) != 0 && menuRow > 0) {
            menuRow--;
        } else if ((keys & 0x800) != 0 && menuRow < 4) {
            menuRow++;
        }
        // +1 for right and -1 for left; right wins if both are set.
        int step = (keys & 0x2000) != 0 ? 1 : (keys & 0x1000) != 0 ? -1 : 0;
        if (menuRow == 0) {
            if (step != 0) {
                // Adding 5 keeps the modulo non-negative: ship 0 stepped left gives (0 + 5 - 1) %
                // 5 = 4. Choosing a new ship resets its weapons.
                GameScene.shipType = (short) ((GameScene.shipType + 5 + step) % 5);
                GameScene.initWeapons();
            }
            if ((keys & 0x4000) != 0) {
                menuRow++;
            }
        } else if (menuRow < 4) {
            int group = menuRow - 1;
            // The same wrap within each group: group 0 has 5 choices, so choice 0 stepped left
            // gives 4. This line also runs with step 0, which leaves the choice unchanged.
            menuPick[group] = (menuPick[group] + groupSizes[group] + step) % groupSizes[group];
            if ((keys & 0x4000) != 0) {
                // Fire passes the highlighted choice to setWeapon for the current ship; its
                // boolean result is not used here.
                GameScene.setWeapon(GameScene.shipType, group, menuPick[group]);
            }
        } else if ((keys & 0x4000) != 0) {
            // Launch: closes the loadout, stops the menu sound and restarts the scene.
            GameScene.gameFlags &= ~2;
            SoundManager.stopCurrent();
            GameScene.restart();
        }
    }

    public static void paintMenu(Graphics g) {
        int h = GameMath.fontHeights[3];
        int x = GameMath.focusX;
        if ((GameScene.gameFlags & 1) != 0) {
            // In MIDP Graphics, anchor 17 is HCENTER | TOP and 20 is LEFT | TOP.
            GameMath.drawText(g, Localizer.translated[1], x, GameMath.focusY - h, 17, 0xffffff, 3, true);
            GameMath.drawText(g, Localizer.translated[2], x, GameMath.focusY + 2, 17, 0xffffff, 3, true);
            // The medals won, in bit order, as many to a row as the screen holds
            int mx = 4;
            int my = GameMath.focusY + h + 6;
            // Up to 13 medal bits are drawn, 17 pixels apart. A medal that would pass the right
            // edge starts a new row 22 pixels lower.
            for (int bit = 0; bit < 13; bit++) {
                if ((medalFlags & (1 << bit)) != 0) {
                    if (mx + 15 > GameMath.screenWidth) {
                        mx = 4;
                        my += 22;
                    }
                    GameScene.drawSpriteClipped(g, GameScene.SPR_MEDAL, mx, my, 20);
                    mx += 17;
                }
            }
            return;
        }
        int y = 4;
        GameMath.textBuffer.setLength(0);
        // The boss stage shows the world number. Other stages show a running count: world index 1,
        // stage 3 gives 1 * 8 + 3 + 1 = 12.
        if (GameScene.stageIndex == 8) {
            GameMath.textBuffer.append(Localizer.translated[65]).append(' ').append(GameScene.worldIndex + 1);
        } else {
            GameMath.textBuffer.append(Localizer.translated[60]).append(' ')
                    .append(GameScene.worldIndex * 8 + GameScene.stageIndex + 1);
        }
        GameMath.drawText(g, GameMath.textBuffer, x, y, 17, 0xffffff, 3, true);
        y += h + 6;
        // Rows 0 to 3 get a caption from translated[3 + row] above their value, and row 4 is the
        // launch line. Weapon rows also get a capacity bar.
        for (int row = 0; row < 5; row++) {
            String name;
            int colour = 0xffffff;
            if (row == 0) {
                name = Localizer.translated[8 + GameScene.shipType];
                GameScene.drawSpriteClipped(g, GameScene.SPR_SHIP_ICON + GameScene.shipType, 4, y, 20);
            } else if (row < 4) {
                name = Localizer.translated[groupNames[row - 1] + menuPick[row - 1]];
                // Green marks a weapon that is already fitted. The cursor's yellow only replaces
                // white, so green stays visible on the selected row.
                if (GameScene.hasWeapon(row - 1, menuPick[row - 1])) {
                    colour = 0x00ff00;
                }
            } else {
                name = Localizer.translated[7];
            }
            if (row == menuRow) {
                name = new StringBuffer("< ").append(name).append(" >").toString();
                if (colour == 0xffffff) {
                    colour = 0xffff00;
                }
            }
            if (row < 4) {
                GameMath.drawText(g, Localizer.translated[3 + row], x, y, 17, 0xa0a0ff, 3, true);
                y += h;
            }
            GameMath.drawText(g, name, x, y, 17, colour, 3, true);
            y += h + 2;
            if (row > 0 && row < 4) {
                paintCapacity(g, row - 1, y);
                y += 9;
            }
        }
    }

    // One cell a unit of the group's capacity; the highlighted weapon's cells stand out
    private static void paintCapacity(Graphics g, int group, int y) {
        // limit cells, each 8 pixels wide and 10 apart, start at focusX - limit * 5 so the row is
        // centred. The highlighted weapon's cells, from slotOffset to slotOffset + cost, are green
        // and other used cells are grey. A negative slotOffset makes to -1, so no cell is green.
        // Example: limit 5, offset 1 and cost 2 colour cells 1 and 2 green.
        int limit = GameScene.slotLimits[GameScene.shipType][group];
        int used = GameScene.totalCost(group);
        int pick = menuPick[group];
        int from = GameScene.slotOffset(group, pick);
        int to = from < 0 ? -1 : from + GameScene.costOf(group, pick);
        int x = GameMath.focusX - limit * 5;
        for (int i = 0; i < limit; i++) {
            g.setColor(i >= from && i < to ? 0x00ff00 : i < used ? 0x808080 : 0x303030);
            g.fillRect(x + i * 10, y, 8, 5);
        }
    }

    // ===== Popup text =====

    public static void wrapText(StringBuffer text, int width, int font, int top, int bottom) {
        // Clears the previous popup, including its scroll offset, before wrapping the new text.
        endPopup();
        wrapWidth = width;
        wrapFont = font;
        wrapTop = top;
        wrapBottom = bottom;
        Font f = GameMath.fonts[font];
        String s = text.toString();
        int length = s.length();
        int start = 0;
        while (true) {
            // Spaces are skipped so that no line starts with one.
            while (start < length && s.charAt(start) == ' ') {
                start++;
            }
            if (start >= length) {
                break;
            }
            // The first word is always taken, even if it is wider than width, so a long word gets
            // a line to itself and the loop still moves on.
            int end = s.indexOf(' ', start);
            if (end < 0) {
                end = length;
            }
            while (end < length) {
                int next = s.indexOf(' ', end + 1);
                if (next < 0) {
                    next = length;
                }
                // Extends the line by whole words while the text from start to the next space
                // still fits; the space at the break is left out. For example, "aa bb cc" with
                // room for "aa bb" gives "aa bb" and then "cc".
                if (f.substringWidth(s, start, next - start) > width) {
                    break;
                }
                end = next;
            }
            lines.addElement(s.substring(start, end));
            start = end;
        }
        popupLineCount = lines.size();
    }

    /** Draws the wrapped lines from firstLine that fit between top and bottom. */
    public static void drawScroll(Graphics g, int firstLine, int colour, boolean centred, boolean outline) {
        int h = GameMath.fontHeights[wrapFont];
        int y = wrapTop;
        // Stops at the last line, or at the first line whose bottom would pass wrapBottom, so no
        // partial line is drawn.
        for (int i = firstLine; i < popupLineCount && y + h <= wrapBottom; i++) {
            String line = (String) lines.elementAt(i);
            if (centred) {
                GameMath.drawText(g, line, GameMath.focusX, y, 17, colour, wrapFont, outline);
            } else {
                // The subtraction binds before the shift, which centres the block: a 240-pixel
                // screen and width 200 put the left edge at 20.
                GameMath.drawText(g, line, GameMath.screenWidth - wrapWidth >> 1, y, 20, colour, wrapFont, outline);
            }
            y += h;
        }
    }

    public static void endPopup() {
        lines.removeAllElements();
        popupLineCount = 0;
        scrollOffset = 0;
    }
}
