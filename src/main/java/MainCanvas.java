/*
 * Draws every screen of the game on a full-screen MIDP canvas and turns key events into boolean
 * flags that game logic polls. paint picks one drawing routine from GameData.currentState. The
 * race state recentres TileMapRenderer on the player, refreshes the tile caches in GameData and
 * then renders. Most menu screens share a frame of dark fill, title bar, HUD column and corner
 * text boxes, cut from sprite sheets through the static rect arrays, so those arrays must be set
 * before any paint. Text is laid out by wrapText into the shared textLines buffer and drawn by
 * drawWrappedText, so the two calls must run as a pair within one paint. The key callbacks set
 * gameKeys and digitKeys, which stay set until release, consumeKey, consumeDigit or resetKeys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas {
    /**
     * MIDP game action codes, UP, DOWN, LEFT, RIGHT and FIRE. A key whose game action is at
     * position i here sets gameKeys[i], so the order must match the keypad mapping in handleKey,
     * where '2' sets 0 and '5' sets 4.
     */
    private static final int[] GAME_ACTIONS = { 1, 6, 2, 5, 8 };
    /**
     * Set only by keyPressed, not by repeats or releases, and cleared only by resetKeys.
     */
    public boolean anyKeyPressed;
    private int screenWidth;
    private int screenHeight;
    public TileMapRenderer viewport;
    /**
     * Shared by every formatTime call and emptied at the start of each one.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    private GameModel model;
    /**
     * Indexed 0 up, 1 down, 2 left, 3 right, 4 fire, 5 '*', 6 '#', 7 key code 21, as filled by
     * handleKey.
     */
    private boolean[] gameKeys = new boolean[8];
    /**
     * Indexed by key code minus '0', so entry 5 is the '5' key.
     */
    private boolean[] digitKeys = new boolean[10];
    /**
     * Player direction for which the tile caches were last built. -1 matches no direction, so the
     * next updateTiles always rebuilds them.
     */
    private int cachedDirection = -1;
    /**
     * Filled by loadCredits with room for 130 lines, seven leading blanks included.
     */
    private String[] creditLines;
    public int creditLineCount;
    /**
     * Time in milliseconds at which the credits scroll began. drawCreditsScroll measures elapsed
     * time from it.
     */
    public long scrollStartTime;
    /**
     * While listScrollStarted is false, drawBriefing computes listScrollOffset from the time since
     * this value. Once it is true, the offset set from outside is used, clamped only.
     */
    public long listScrollBase;
    public boolean listScrollStarted;
    public int listScrollOffset;
    /**
     * The same pair of timer and flag as the list scroll fields, used by drawTextList for
     * menuScrollOffset.
     */
    public long menuStartTime;
    public boolean menuScrollStarted;
    public int menuScrollOffset;
    /**
     * Only 16 slots at first. drawTextList swaps in an array sized to that screen's lines, so
     * later wraps write into whatever array that screen left behind.
     */
    private String[] textLines = new String[16];
    private int textLineCount;
    /**
     * Index into GameData.texts for drawMessage.
     */
    public int messageIndex = -1;
    /**
     * Indexed by player direction >> 1. Each row gives the tile step {dx, dy} that updateTiles
     * uses to find the tiles in front of the player.
     */
    public static byte[][] frontSteps;
    /**
     * Each rect array is {source x, source y, width, height} of a piece in a sprite sheet, as read
     * by drawSprite.
     */
    public static int[] rectTop;
    public static int[] rectMenu;
    public static int[] rectStatus;
    public static int[] rectHud;
    public static int[] rectTextLeft;
    public static int[] rectTextRight;
    public static int[] rectFill;
    public static int[] rectRow;
    public static int[] rectCell;
    public static int[] rectCellEdge;
    public static int[] rectCellEnd;
    public static int[] rectCellHighlight;
    public static int[] rectEdgeHighlight;
    public static int[] rectArrowHighlight;
    public static int[] rectHeader;
    /**
     * Indexed by GameData.detailIndex in drawRaceList.
     */
    public static int[][] rectTable;
    public static int[] rectLeftArrow;
    public static int[] rectRightArrow;
    public static int[] rectDivider;
    public static int[] rectSlot;
    public static int[] rectItem;
    public static int[] rectItemDim;
    public static int[] rectBar;
    public static int[] rectBarFill;
    public static int[] rectSmallAlt;
    public static int[] rectSmall;
    /**
     * Indexed by model.raceIndex in drawRaceList.
     */
    public static int[][] rectRows;
    /**
     * Font heights cached once in the constructor, so GameData's fonts must exist before the
     * canvas is built.
     */
    public static int largeFontHeight;
    public static int smallFontHeight;
    public static int tinyFontHeight;

    public MainCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        // The height is fixed at 204, not read from getHeight. For a 176-wide screen the next line
        // gives ((204 >> 4) + 1) << 4 = 13 * 16 = 208, and a side of 192 also gives 208.
        screenHeight = 204;
        // tile size: the next multiple of 16 above the larger screen side
        GameData.tileSize = (screenWidth >= screenHeight ? (screenWidth >> 4) + 1 : (screenHeight >> 4) + 1) << 4;
        viewport = new TileMapRenderer();
        largeFontHeight = GameData.largeFont.getHeight();
        smallFontHeight = GameData.smallFont.getHeight();
        tinyFontHeight = GameData.tinyFont.getHeight();
    }

    /**
     * Must be called before updateView and before painting any state that reads model, such as 5,
     * 6, 7, 16 and 19.
     */
    public void setModel(GameModel model) {
        this.model = model;
    }

    /**
     * key is a gameKeys index from 0 to 7. The flag stays true while held, until release or
     * consumeKey.
     */
    public boolean isKeyDown(int key) {
        return this.gameKeys[key];
    }

    /**
     * Takes the character code, for example isDigitHeld(53) for '5', not the digit value.
     */
    public boolean isDigitHeld(int digit) {
        return this.digitKeys[digit - 48];
    }

    public boolean anyDigitHeld() {
        for (int digit = 48; digit <= 57; ++digit) {
            if (this.digitKeys[digit - 48]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads and clears the flag, so a held key reports true once. It reports true again only after
     * keyPressed or keyRepeated sets the flag.
     */
    public boolean consumeKey(int key) {
        boolean wasDown = this.gameKeys[key];
        this.gameKeys[key] = false;
        return wasDown;
    }

    /**
     * Returns the character code of the lowest held digit and clears only that one, or -1 when
     * none is held. With '3' and '7' held, it returns 51 and then 55 on the next call.
     */
    public int consumeDigit() {
        for (int digit = 48; digit <= 57; ++digit) {
            if (this.digitKeys[digit - 48]) {
                this.digitKeys[digit - 48] = false;
                return digit;
            }
        }
        return -1;
    }

    /**
     * The viewport covers the full width and the fixed 204-pixel height.
     */
    public void resetView() {
        viewport.setViewport(0, 0, screenWidth, screenHeight);
    }

    /**
     * Binds the renderer to the current model and map and puts the view back on the player.
     * Resetting cachedDirection makes updateTiles recompute the cached tiles even when the view tile
     * has not changed.
     */
    public void updateView() {
        viewport.setGameState(model);
        viewport.loadLevel(model.level);
        cachedDirection = -1;
        viewport.centerOn(model.player);
        viewport.centerOn(model.player);
        viewport.resetTracking();
        updateTiles();
    }

    public void releaseView() {
        viewport.releaseBuffers();
    }

    /**
     * Resets the clip first, because the sprite and text helpers leave it at 1000x1000 or at their
     * own smaller area.
     */
    private void fillBackground(Graphics graphics, int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void paint(Graphics graphics) {
        // Nothing is drawn while the canvas is hidden.
        if (!isShown()) {
            return;
        }
        // GameData.currentState selects the screen. An unknown state draws nothing and leaves the
        // previous frame in place.
        switch (GameData.currentState) {
        case 5:
            // updateTiles reads TileMapRenderer.viewX and viewY, so it runs after centerOn and
            // before render in the same frame.
            viewport.centerOn(model.player);
            updateTiles();
            viewport.render(graphics);
            break;
        case 11:
            drawMenuTabs(graphics, 0);
            break;
        case 15:
            drawTextList(graphics);
            break;
        case 9:
            drawOptions(graphics);
            break;
        case 12:
            drawMenuTabs(graphics, 1);
            break;
        case 7:
            drawRaceList(graphics);
            break;
        case 6:
            drawLoading(graphics);
            break;
        case 8:
            drawCarChoice(graphics);
            break;
        case 2:
            drawSplash(graphics);
            break;
        case 3:
            drawTitleScreen(graphics);
            break;
        case 10:
            drawCreditsScroll(graphics);
            break;
        case 4:
            drawMainMenu(graphics);
            break;
        case 17:
            drawMessage(graphics);
            break;
        case 18:
            // A plain text page with title 26, body 62, left label 27 and right label 22.
            drawTextScreen(graphics, 26, 62, 27, 22);
            break;
        case 16:
            drawBriefing(graphics);
            break;
        case 13:
            drawStats(graphics);
            break;
        case 19:
            drawReadyScreen(graphics);
            break;
        case 1:
            drawTitle(graphics);
            break;
        default:
            break;
        }
    }

    /**
     * Rebuilds the GameData tile caches only when the view's tile cell changes or the player
     * turns. The view cell is view pixel / tileSize. cornerTiles holds the 2x2 block at that cell,
     * frontTiles the three tiles ahead of the player, and nearbyTiles the ring of up to eight
     * tiles around the player. The map is read row-major, tiles[y * mapSize + x].
     */
    private void updateTiles() {
        int prevTileX = GameData.viewTileX;
        int prevTileY = GameData.viewTileY;
        GameData.viewTileX = TileMapRenderer.viewX / GameData.tileSize;
        GameData.viewTileY = TileMapRenderer.viewY / GameData.tileSize;
        // Keeps the view cell at most mapSize - 2, so the +1 neighbours read below stay inside the
        // row and column. With mapSize 10, a cell of 9 becomes 8 and its neighbour is column 9.
        if (GameData.viewTileX >= GameData.mapSize - 1) {
            GameData.viewTileX--;
        }
        if (GameData.viewTileY >= GameData.mapSize - 1) {
            GameData.viewTileY--;
        }
        if (prevTileX != GameData.viewTileX || prevTileY != GameData.viewTileY || model.player.direction != cachedDirection) {
            GameData.viewOriginX = GameData.viewTileX * GameData.tileSize;
            GameData.viewOriginY = GameData.viewTileY * GameData.tileSize;
            // positions are 16.16 fixed point
            int tileX = model.player.x / GameData.tileSize >> 16;
            int tileY = model.player.y / GameData.tileSize >> 16;
            // The unclamped player cell is published. The clamped copy below serves only the
            // neighbour lookups.
            GameData.playerTileX = tileX;
            GameData.playerTileY = tileY;
            cachedDirection = model.player.direction;
            // Order is top-left, the cell below, the cell to the right, then below-right.
            GameData.cornerTiles[0] = model.map.tiles[GameData.viewTileY * GameData.mapSize + GameData.viewTileX];
            GameData.cornerTiles[1] = model.map.tiles[(GameData.viewTileY + 1) * GameData.mapSize + GameData.viewTileX];
            GameData.cornerTiles[2] = model.map.tiles[GameData.viewTileY * GameData.mapSize + GameData.viewTileX + 1];
            GameData.cornerTiles[3] = model.map.tiles[(GameData.viewTileY + 1) * GameData.mapSize + GameData.viewTileX + 1];
            // A player on the first or last row or column is moved one cell inward, so every ±1
            // step below stays inside the same row and column.
            if (tileX >= GameData.mapSize - 1) {
                tileX--;
            } else if (tileX == 0) {
                tileX++;
            }
            if (tileY >= GameData.mapSize - 1) {
                tileY--;
            } else if (tileY == 0) {
                tileY++;
            }
            // Two direction values share one row, for example directions 4 and 5 both use
            // frontSteps[2].
            byte dx = frontSteps[model.player.direction >> 1][0];
            byte dy = frontSteps[model.player.direction >> 1][1];
            int index = tileY * GameData.mapSize + tileX;
            // A diagonal step takes the side tile, the forward tile and the diagonal tile. A
            // horizontal step takes the three tiles of the next column, for example dx = 1 gives
            // index - mapSize + 1, index + 1 and index + mapSize + 1. A vertical step takes the
            // three tiles of the next row.
            if (dx != 0) {
                if (dy != 0) {
                    GameData.frontTiles[0] = model.map.tiles[index + dx];
                    GameData.frontTiles[1] = model.map.tiles[index + dy * GameData.mapSize];
                    GameData.frontTiles[2] = model.map.tiles[index + dy * GameData.mapSize + dx];
                } else {
                    GameData.frontTiles[0] = model.map.tiles[index - GameData.mapSize + dx];
                    GameData.frontTiles[1] = model.map.tiles[index + dx];
                    GameData.frontTiles[2] = model.map.tiles[index + GameData.mapSize + dx];
                }
            } else {
                GameData.frontTiles[0] = model.map.tiles[index + dy * GameData.mapSize - 1];
                GameData.frontTiles[1] = model.map.tiles[index + dy * GameData.mapSize];
                GameData.frontTiles[2] = model.map.tiles[index + dy * GameData.mapSize + 1];
            }
            // The three tiles above and the three below are added only if their index falls inside
            // the tiles array. nearbyTiles needs room for eight entries.
            GameData.nearbyTileCount = 0;
            for (byte col = 0; col < 3; col += 1) {
                if (index - GameData.mapSize + col - 1 >= 0 && index - GameData.mapSize + col - 1 < model.map.tiles.length) {
                    GameData.nearbyTiles[GameData.nearbyTileCount] = model.map.tiles[index - GameData.mapSize + col - 1];
                    GameData.nearbyTileCount += 1;
                }
                if (index + GameData.mapSize + col - 1 >= 0 && index + GameData.mapSize + col - 1 < model.map.tiles.length) {
                    GameData.nearbyTiles[GameData.nearbyTileCount] = model.map.tiles[index + GameData.mapSize + col - 1];
                    GameData.nearbyTileCount += 1;
                }
            }
            // Left and right are added without a range test. The clamping of tileX above keeps
            // them in the player's row.
            GameData.nearbyTiles[GameData.nearbyTileCount++] = model.map.tiles[index - 1];
            GameData.nearbyTiles[GameData.nearbyTileCount++] = model.map.tiles[index + 1];
        }
    }

    /**
     * Greedy word wrap on spaces into textLines. It returns the line count, which is 0 for an
     * empty string. A single word wider than maxWidth still becomes a line of its own. The text
     * must not need more lines than textLines can hold.
     */
    private int wrapText(String text, int maxWidth, Font font) {
        int start = 0;
        int search = 0;
        textLineCount = 0;
        while (start < text.length()) {
            int end;
            if (search != -1) {
                // Moves the end of the line forward one space at a time while the text up to the
                // next space is narrower than maxWidth. With "aa bb cc", 10 px words, a 4 px space
                // and maxWidth 30, "aa bb" (24 px) fits and the loop stops at the end of the text
                // with end at 5.
                do {
                    end = search;
                    search = text.indexOf(32, end + 1);
                } while (search != -1 && font.stringWidth(text.substring(start, search)) < maxWidth);
                // With no spaces left, the whole rest is taken only if it fits. In the example,
                // "aa bb cc" is 38 px, so the line stays "aa bb". The next pass takes "cc" through
                // the else branch, because search is already -1.
                if (search == -1 && font.stringWidth(text.substring(start, text.length())) < maxWidth) {
                    end = text.length();
                }
            } else {
                end = text.length();
            }
            if (end <= start) {
                // A first word wider than maxWidth takes the line alone.
                end = search == -1 ? text.length() : search;
            }
            textLines[textLineCount] = text.substring(start, end);
            // Skips the space that ended the line.
            start = end + 1;
            textLineCount++;
        }
        return textLineCount;
    }

    /**
     * Draws the lines left by the last wrapText. Line i goes at y + i * (font height +
     * lineSpacing), 2 px right of x. anchor is a Graphics anchor: 17 is HCENTER|TOP, 20 is
     * TOP|LEFT and 36 is BOTTOM|LEFT.
     */
    private void drawWrappedText(Graphics graphics, int x, int y, Font font, int lineSpacing, int anchor) {
        graphics.setFont(font);
        for (int line = 0; line < textLineCount; line++) {
            graphics.drawString(textLines[line], x + 2, y + line * (font.getHeight() + lineSpacing), anchor);
        }
    }

    /**
     * Builds the shared frame in this order: dark fill, optional title, HUD column when bigFonts
     * is true, then the right and left text boxes. The boxes sit in the bottom corners, anchored
     * 40 (bottom right) and 36 (bottom left). An index of -1 skips that part.
     */
    private void drawScreenFrame(Graphics graphics, boolean bigFonts, int titleIndex, int leftLabelIndex, int rightLabelIndex) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        fillDark(graphics);
        if (titleIndex != -1) {
            drawTitleBar(graphics, GameData.texts[titleIndex]);
        }
        if (bigFonts) {
            drawHudFrame(graphics);
        }
        if (rightLabelIndex != -1) {
            drawTextBox(graphics, screenWidth, screenHeight, GameData.texts[rightLabelIndex], GameData.smallFont, 40);
        }
        if (leftLabelIndex != -1) {
            drawTextBox(graphics, 0, screenHeight, GameData.texts[leftLabelIndex], GameData.smallFont, 36);
        }
    }

    private void drawTitle(Graphics graphics) {
        fillBackground(graphics, 0xFFFFFF);
        graphics.setColor(0);
        // Centred as a block. Three 15 px lines give a top of (204 - 45) / 2 = 79.
        int lines = wrapText(GameData.texts[16], screenWidth, graphics.getFont());
        drawWrappedText(graphics, screenWidth / 2, (screenHeight - lines * graphics.getFont().getHeight()) / 2, graphics.getFont(), 0, 17);
    }

    private void drawLoading(Graphics graphics) {
        drawScreenFrame(graphics, true, 37, -1, -1);
        // Text uses the column to the left of the HUD sprites, centred vertically between the
        // header and the bottom strip.
        int width = getPanelWidth();
        int lines = wrapText(GameData.texts[GameData.modeDescriptionIds[model.raceIndex]], width, GameData.smallFont);
        drawWrappedText(graphics, 5, (rectHeader[3] + 6) / 2 + (screenHeight - lines * smallFontHeight - rectTop[3]) / 2, GameData.smallFont, 2, 20);
        // Four progress markers at the bottom right. Markers up to model.raceStep use rectSmall
        // and the rest use rectSmallAlt.
        for (int i = 0; i < 4; i++) {
            if (i <= model.raceStep) {
                // Marker i sits (4 - i) marker widths left of a point 5 px from the right edge, so
                // marker 3 ends exactly there.
                drawSprite(graphics, ImageCache.getImage(57), rectSmall, screenWidth - 5 - (4 - i) * rectSmall[2], screenHeight - 5 - rectSmall[3]);
            } else {
                drawSprite(graphics, ImageCache.getImage(57), rectSmallAlt, screenWidth - 5 - (4 - i) * rectSmallAlt[2], screenHeight - 5 - rectSmallAlt[3]);
            }
        }
        // Align 6 includes bit 2, so the label is centred vertically on the marker row.
        drawShadowedText(graphics, 5, screenHeight - 5 - rectSmallAlt[3] / 2, GameData.texts[36], 0xFFFFFF, GameData.smallFont, 6);
    }

    /**
     * Same layout as drawLoading, with a blinking hint in place of the progress markers.
     */
    private void drawReadyScreen(Graphics graphics) {
        drawScreenFrame(graphics, true, 37, -1, -1);
        int width = getPanelWidth();
        int lines = wrapText(GameData.texts[GameData.modeDescriptionIds[model.raceIndex]], width, GameData.smallFont);
        drawWrappedText(graphics, 5, (rectHeader[3] + 6) / 2 + (screenHeight - lines * smallFontHeight - rectTop[3]) / 2, GameData.smallFont, 2, 20);
        // blink the hint every 16 frames
        if ((GameData.tickCount >> 4 & 1) == 0) {
            drawShadowedText(graphics, screenWidth - 5, screenHeight - 5 - rectSmallAlt[3] / 2, GameData.texts[1], 0xFFFFFF, GameData.smallFont, 10);
        }
    }

    private void drawSplash(Graphics graphics) {
        long now = System.currentTimeMillis();
        // Each splash image stays up for 2000 ms. At 4500 ms the index is 2. Once it passes the
        // last id, nothing is drawn.
        int index = (int) ((now - GameData.stateStartTime) / 2000L);
        if (index < GameData.splashImageIds.length) {
            fillBackground(graphics, 0xFFFFFF);
            graphics.drawImage(ImageCache.getImage(GameData.splashImageIds[index]), screenWidth / 2, screenHeight / 2, 3);
        }
    }

    private void drawTitleScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(ImageCache.getImage(3), screenWidth / 2, screenHeight / 2, 3);
        Image menuIcon = ImageCache.getImage(49);
        // The icon's bottom edge sits 6 px below the header height, and it stands 4 px from the
        // right edge.
        graphics.drawImage(menuIcon, screenWidth - menuIcon.getWidth() - 4, rectHeader[3] + 6 - menuIcon.getHeight(), 20);
        int lines = wrapText(GameData.texts[121], screenWidth, GameData.largeFont);
        graphics.setColor(0);
        // Drawn twice: black 1 px right and down, then white. With bottom anchoring, line i ends
        // at 204 - lh * (lines - i), so the block stops one line above the bottom and leaves room
        // for the hint drawn at the bottom edge.
        drawWrappedText(graphics, 1, screenHeight - largeFontHeight * lines, GameData.largeFont, 0, 36);
        graphics.setColor(0xFFFFFF);
        drawWrappedText(graphics, 0, screenHeight - largeFontHeight * lines - 1, GameData.largeFont, 0, 36);
        if ((GameData.tickCount >> 4 & 1) == 0) {
            drawShadowedText(graphics, screenWidth - 10, screenHeight, GameData.texts[1], 0xFFFFFF, GameData.largeFont, 40);
        }
    }

    private void drawCreditsScroll(Graphics graphics) {
        fillDark(graphics);
        int top = rectHeader[3] + 2;
        graphics.setClip(0, top, screenWidth, screenHeight - top - rectFill[3]);
        long elapsed = System.currentTimeMillis() - scrollStartTime;
        // Scrolls one line per second. lineOffset is in pixels, and first starts one line back so
        // a line partly above the clip still draws. With a 15 px font at 2500 ms, lineOffset is
        // 37, first is 1 and that line starts 22 px above the top.
        int lineOffset = (int) (elapsed * largeFontHeight / 1000L);
        int first = Math.max(0, (int) (elapsed / 1000L) - 1);
        int visible = (screenHeight - top - rectFill[3]) / largeFontHeight + 1;
        int last = Math.min(creditLineCount, first + visible + 1);
        int y = top - (lineOffset - first * largeFontHeight);
        // The seven blank lines from loadCredits put the first real line seven line heights below
        // the top when scrolling starts.
        for (int line = first; line < last; line++) {
            // lines starting with '$' are headings
            if (creditLines[line].length() > 0 && creditLines[line].charAt(0) == '$') {
                drawShadowedText(graphics, screenWidth / 2, y, creditLines[line].substring(1), 0xF7EF6C, GameData.largeFont, 1);
            } else {
                drawShadowedText(graphics, screenWidth / 2, y, creditLines[line], 0xFFFFFF, GameData.largeFont, 1);
            }
            y += largeFontHeight;
        }
        // drawShadowedText sets and then resets its own clip, so the clip set above does not hold.
        // Lines that ran past the area are painted over here and by the title bar.
        graphics.setColor(0x101A55);
        graphics.fillRect(0, screenHeight - rectFill[3], screenWidth, rectFill[3]);
        drawTitleBar(graphics, GameData.texts[7]);
        drawTextBox(graphics, 0, screenHeight, GameData.texts[27], GameData.smallFont, 36);
    }

    private void drawTextList(Graphics graphics) {
        drawScreenFrame(graphics, false, 41, 27, -1);
        wrapText(GameData.texts[122], screenWidth - 10, GameData.smallFont);
        // The key help entries and one separator line go in front of the wrapped lines. textLines
        // is replaced by this exact-size array.
        String[] items = new String[textLineCount + GameData.keyHelpIds.length + 1];
        System.arraycopy(textLines, 0, items, GameData.keyHelpIds.length + 1, textLineCount);
        textLines = items;
        textLineCount += GameData.keyHelpIds.length + 1;
        int i;
        for (i = 0; i < GameData.keyHelpIds.length; i++) {
            textLines[i] = new StringBuffer().append(GameData.keyLabels[i]).append(GameData.texts[GameData.keyHelpIds[i]]).toString();
        }
        textLines[i] = "--------------";
        int top = rectHeader[3];
        // The window shows 7 lines, so the scroll may go up to the line count minus 7 lines. With
        // 12 lines and a 12 px font, that is 60 px.
        int maxScroll = smallFontHeight * (textLineCount - 7);
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        if (!menuScrollStarted) {
            // Starts after a one-second delay and then moves one line height per second.
            menuScrollOffset = (int) ((System.currentTimeMillis() - menuStartTime - 1000L) * smallFontHeight / 1000L);
        }
        if (menuScrollOffset < 0) {
            menuScrollOffset = 0;
        }
        if (menuScrollOffset > maxScroll) {
            menuScrollOffset = maxScroll;
        }
        graphics.setClip(0, top, screenWidth, 7 * smallFontHeight);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        drawWrappedText(graphics, screenWidth / 2, top - menuScrollOffset, GameData.smallFont, 0, 17);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawOptions(Graphics graphics) {
        // The right label (text 17) appears only when row 3 is selected.
        drawScreenFrame(graphics, false, 6, 27, GameData.menuIndex == 3 ? 17 : -1);
        drawSprite(graphics, ImageCache.getImage(57), rectRow, 0, 59);
        // Rows start below the header sprite placed at y 59, each one rectCell[3] tall, as
        // returned by drawMenuRow.
        int y = 59 + rectRow[3];
        for (int row = 0; row < GameData.optionTextIds.length; row++) {
            y = drawMenuRow(graphics, y, 0, GameData.texts[GameData.optionTextIds[row]], row == GameData.menuIndex, row == GameData.menuIndex ? 0xF69300 : 0xFFFFFF);
        }
        int firstRowY = 59 + rectRow[3];
        String label = GameData.texts[GameData.optionTextIds[0]];
        int labelWidth = GameData.smallFont.stringWidth(label);
        // Row 0 shows the name being typed, followed by a space and any pending character.
        String value = GameData.nameInput.getText();
        char suffix = GameData.nameInput.getPendingChar();
        if (suffix != 0) {
            value = new StringBuffer().append(value).append(" ").append(suffix).toString();
        }
        // The cursor is shown on 9 of every 20 frames, when tickCount % 20 is 11 to 19.
        int blink = GameData.tickCount % 20 > 10 ? 1 : 0;
        if (GameData.menuIndex == 0 && blink != 0) {
            value = new StringBuffer().append(value).append("_").toString();
        }
        // The value is placed 20 px past the end of its label, which is measured in the small
        // font.
        drawShadowedText(graphics, rectCell[2] + labelWidth + 20, firstRowY + rectCell[3] / 2 + 1, value, 0xFFFFFF, GameData.largeFont, 2);
        int secondRowY = 59 + rectRow[3] + rectCell[3];
        String label2 = GameData.texts[GameData.optionTextIds[1]];
        int labelWidth2 = GameData.smallFont.stringWidth(label2);
        // Rows 1 and 2 show on or off as text 43 or text 44.
        String toggle = SoundManager.isSoundEnabled() ? GameData.texts[43] : GameData.texts[44];
        drawShadowedText(graphics, rectCell[2] + labelWidth2 + 20, secondRowY + rectCell[3] / 2 + 1, toggle, 0xFFFFFF, GameData.largeFont, 2);
        int thirdRowY = 59 + rectRow[3] + 2 * rectCell[3];
        String label3 = GameData.texts[GameData.optionTextIds[2]];
        int labelWidth3 = GameData.smallFont.stringWidth(label3);
        String toggle3 = GameData.vibrationEnabled ? GameData.texts[43] : GameData.texts[44];
        drawShadowedText(graphics, rectCell[2] + labelWidth3 + 20, thirdRowY + rectCell[3] / 2 + 1, toggle3, 0xFFFFFF, GameData.largeFont, 2);
        // A hint appears near the bottom while the name row is selected.
        if (GameData.menuIndex == 0) {
            drawShadowedText(graphics, 10, screenHeight - 40, GameData.texts[42], 0xFFFFFF, GameData.largeFont, 2);
        }
    }

    /**
     * Copies one sheet piece: it clips to the destination width and height and shifts the whole
     * sheet by the source offset. For a rect of {16, 8, 10, 12} at (50, 60), the sheet is drawn at
     * (34, 52) and only the 10x12 area shows. The clip is left at 1000x1000.
     */
    private static void drawSprite(Graphics graphics, Image image, int[] rect, int x, int y) {
        graphics.setClip(x, y, rect[2], rect[3]);
        graphics.drawImage(image, x - rect[0], y - rect[1], 20);
        graphics.setClip(0, 0, 1000, 1000);
    }

    /**
     * Align bits are 1 centre, 8 right, 2 vertical centre and 0x20 bottom. With 40 at
     * (screenWidth, screenHeight), the box moves left by its full width and up by rectFill[3], so
     * it sits in the bottom-right corner.
     */
    public static void drawTextBox(Graphics graphics, int x, int y, String text, Font font, int align) {
        int textWidth = font.stringWidth(text) + 2;
        if ((align & 1) != 0) {
            x -= textWidth / 2 + rectTextLeft[2];
        } else if ((align & 8) != 0) {
            x -= textWidth + rectTextLeft[2] + rectTextRight[2];
        }
        if ((align & 2) != 0) {
            y -= (rectFill[3] - font.getHeight()) / 2;
        } else if ((align & 0x20) != 0) {
            y -= rectFill[3];
        }
        drawSprite(graphics, ImageCache.getImage(58), rectTextLeft, x, y);
        // Fill pieces are tiled, then one last piece is placed flush with the text end, so the
        // fill is never short. The two may overlap.
        for (int offset = rectTextLeft[2]; offset < rectTextLeft[2] + textWidth - rectFill[2]; offset += rectFill[2]) {
            drawSprite(graphics, ImageCache.getImage(58), rectFill, x + offset, y);
        }
        drawSprite(graphics, ImageCache.getImage(58), rectFill, x + rectTextLeft[2] + textWidth - rectFill[2], y);
        drawSprite(graphics, ImageCache.getImage(58), rectTextRight, x + textWidth + rectTextLeft[2], y);
        int textX = x + (rectTextLeft[2] + 2);
        int textY = y + ((rectFill[3] - font.getHeight()) / 2 + 1);
        // The text is clipped to its width, and the text sits 2 px inside the left cap.
        graphics.setClip(textX, textY, textWidth, font.getHeight());
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(text, textX, textY, 20);
        graphics.setClip(0, 0, 1000, 1000);
    }

    /**
     * Same alignment bits as drawTextBox. Four black copies offset diagonally by 1 px form the
     * outline, and then the text is drawn in its colour.
     */
    public static final void drawOutlinedText(Graphics graphics, int x, int y, String text, int color, Font font, int align) {
        int textWidth = font.stringWidth(text) + 2;
        if ((align & 1) != 0) {
            x -= textWidth / 2;
        } else if ((align & 8) != 0) {
            x -= textWidth;
        }
        if ((align & 2) != 0) {
            y -= font.getHeight() / 2;
        } else if ((align & 0x20) != 0) {
            y -= font.getHeight();
        }
        graphics.setClip(x - 1, y - 1, textWidth, font.getHeight() + 2);
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.drawString(text, x - 1, y - 1, 20);
        graphics.drawString(text, x - 1, y + 1, 20);
        graphics.drawString(text, x + 1, y + 1, 20);
        graphics.drawString(text, x + 1, y - 1, 20);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 20);
        graphics.setClip(0, 0, 1000, 1000);
    }

    /**
     * Same alignment bits. One black copy 1 px right and down forms the shadow, and the clip is 2
     * px wider than the text to hold it. Align 3 centres on both axes.
     */
    public static void drawShadowedText(Graphics graphics, int x, int y, String text, int color, Font font, int align) {
        int textWidth = font.stringWidth(text) + 2;
        if ((align & 1) != 0) {
            x -= textWidth / 2;
        } else if ((align & 8) != 0) {
            x -= textWidth;
        }
        if ((align & 2) != 0) {
            y -= font.getHeight() / 2;
        } else if ((align & 0x20) != 0) {
            y -= font.getHeight();
        }
        graphics.setClip(x, y, textWidth, font.getHeight());
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(text, x + 1, y + 1, 20);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 20);
        graphics.setClip(0, 0, 1000, 1000);
    }

    /**
     * (x, y) is the centre. Image 37 is tiled over width x height and framed with a black
     * rectangle.
     */
    public static void drawTiledPanel(Graphics graphics, int x, int y, int width, int height) {
        Image frame = ImageCache.getImage(37);
        graphics.setClip(x - width / 2, y - height / 2, width + 1, height + 1);
        for (int x2 = x - width / 2; x2 < x + width / 2; x2 += frame.getWidth()) {
            for (int y2 = y - height / 2; y2 < y + height / 2; y2 += frame.getHeight()) {
                graphics.drawImage(frame, x2, y2, 20);
            }
        }
        graphics.setColor(0);
        graphics.drawRect(x - width / 2, y - height / 2, width, height);
        graphics.setClip(0, 0, 1000, 1000);
    }

    private void drawTitleBar(Graphics graphics, String text) {
        drawSprite(graphics, ImageCache.getImage(56), rectHeader, 0, 0);
        // Tiny-font title, outlined, centred vertically in the header and 10 px from the left.
        drawOutlinedText(graphics, 10, (rectHeader[3] - tinyFontHeight) / 2, text, 0xFFFFFF, GameData.tinyFont, 0);
    }

    /**
     * Tiles the fill up to the divider cap, adds one flush fill piece, and then the divider at the
     * right end. The optional arrows sit inside the two ends, and the text is centred on the full
     * width.
     */
    private void drawOptionRow(Graphics graphics, int x, int y, int width, boolean showLeftArrow, boolean showRightArrow, String text, Font font) {
        for (int offset = x; offset < x + width - rectFill[2] - rectDivider[2]; offset += rectFill[2]) {
            drawSprite(graphics, ImageCache.getImage(58), rectFill, offset, y);
        }
        drawSprite(graphics, ImageCache.getImage(58), rectFill, x + width - rectFill[2] - rectDivider[2], y);
        drawSprite(graphics, ImageCache.getImage(57), rectDivider, x + width - rectDivider[2], y);
        if (showLeftArrow) {
            drawSprite(graphics, ImageCache.getImage(57), rectLeftArrow, x, y);
        }
        if (showRightArrow) {
            drawSprite(graphics, ImageCache.getImage(57), rectRightArrow, x + width - rectRightArrow[2] - rectDivider[2], y);
        }
        int textY = y + ((rectFill[3] - font.getHeight()) / 2 + 1);
        graphics.setClip(x, textY, width, font.getHeight());
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(text, x + width / 2, textY, 17);
        graphics.setClip(0, 0, 1000, 1000);
    }

    private int getPanelWidth() {
        // The width left of the HUD column drawn by drawHudFrame.
        return screenWidth - rectHud[2];
    }

    // ticks are hundredths of a second, formatted as m:ss.hh
    public static String formatTime(int ticks) {
        textBuffer.setLength(0);
        // Example: 12345 ticks gives 2 minutes, 345 % 6000 / 100 = 3 seconds padded to ":03", and
        // 45 hundredths, so "2:03.45". Minutes are not padded.
        textBuffer.append(ticks / 6000);
        int seconds = ticks % 6000 / 100;
        textBuffer.append(seconds > 9 ? ":" : ":0");
        textBuffer.append(ticks % 6000 / 100);
        int hundredths = ticks % 100;
        textBuffer.append(hundredths > 9 ? "." : ".0");
        textBuffer.append(ticks % 100);
        return textBuffer.toString();
    }

    /**
     * tabIndex 0 or 1 selects the bestTimes row. Labels come from entryTextBase[3] for tab 0 and
     * entryTextBase[2] for tab 1. The left arrow shows only on tab 1, and the right arrow always
     * shows.
     */
    private void drawMenuTabs(Graphics graphics, int tabIndex) {
        drawScreenFrame(graphics, false, 5, -1, 22);
        int top = rectHeader[3] + 2;
        drawOptionRow(graphics, 0, top, screenWidth * 5 / 6 + 5, tabIndex == 1, true, GameData.texts[GameData.tabTitleIds[tabIndex]], GameData.smallFont);
        int y = top + (rectFill[3] + 6);
        int total = 0;
        for (int k = 0; k < 4; k++) {
            int value = GameData.bestTimes[tabIndex][k];
            int labelIndex = GameData.entryTextBase[tabIndex == 0 ? 3 : 2] + k;
            drawShadowedText(graphics, 7, y, GameData.texts[labelIndex], 0xFFFFFF, GameData.smallFont, 4);
            drawShadowedText(graphics, screenWidth - 7, y, formatTime(value), 0xF7F8A6, GameData.smallFont, 8);
            total += value;
            y += smallFontHeight + 1;
        }
        // A two-colour double rule separates the four times from their sum.
        y++;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xF7F8A6);
        graphics.drawLine(7, y, screenWidth - 7, y);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(7, y + 1, screenWidth - 7, y + 1);
        y += 5;
        drawShadowedText(graphics, 7, y, GameData.texts[72], 0xFFFFFF, GameData.smallFont, 4);
        drawShadowedText(graphics, screenWidth - 7, y, formatTime(total), 0xF7F8A6, GameData.smallFont, 8);
    }

    /**
     * The page after the two tabs, with only a left arrow. Each line sums the four best times of
     * one tab, and the grand total goes below the rule.
     */
    private void drawStats(Graphics graphics) {
        drawScreenFrame(graphics, false, 5, -1, 22);
        int top = rectHeader[3] + 2;
        drawOptionRow(graphics, 0, top, screenWidth * 5 / 6 + 5, true, false, GameData.texts[69], GameData.smallFont);
        int y = top + (rectFill[3] + 6);
        int grandTotal = 0;
        for (int tab = 0; tab < 2; tab++) {
            int sum = 0;
            for (int entry = 0; entry < 4; entry++) {
                sum += GameData.bestTimes[tab][entry];
            }
            drawShadowedText(graphics, 7, y, GameData.texts[GameData.tabTitleIds[tab]], 0xFFFFFF, GameData.smallFont, 4);
            drawShadowedText(graphics, screenWidth - 7, y, formatTime(sum), 0xF7F8A6, GameData.smallFont, 8);
            y += smallFontHeight + 2;
            grandTotal += sum;
        }
        y++;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xF7F8A6);
        graphics.drawLine(7, y, screenWidth - 7, y);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(7, y + 1, screenWidth - 7, y + 1);
        y += 5;
        drawShadowedText(graphics, 7, y, GameData.texts[72], 0xFFFFFF, GameData.smallFont, 4);
        drawShadowedText(graphics, screenWidth - 7, y, formatTime(grandTotal), 0xF7F8A6, GameData.smallFont, 8);
    }

    private void drawTextScreen(Graphics graphics, int titleIndex, int textIndex, int leftIndex, int rightIndex) {
        drawScreenFrame(graphics, false, titleIndex, leftIndex, rightIndex);
        int lines = wrapText(GameData.texts[textIndex], screenWidth, GameData.smallFont);
        int top = rectHeader[3] + 2;
        // The text block is centred between the header and the bottom strip of height rectTop[3].
        int y = top + (screenHeight - top - lines * smallFontHeight - rectTop[3]) / 2;
        graphics.setColor(0xFFFFFF);
        drawWrappedText(graphics, screenWidth / 2, y, GameData.smallFont, 0, 17);
    }

    private void drawRaceList(Graphics graphics) {
        // model.raceIndex selects the item tables. GameData.menuIndex picks one of the 4 slots and must
        // be in 0..3.
        int itemIndex = GameData.detailIndex;
        int titleIndex = 1;
        String detail = "";
        // The title text depends on the table. Modes 2 and 3 also show a best time. Mode 2 reads
        // tab 1 and mode 3 reads tab 0.
        switch (model.raceIndex) {
        case 2:
            titleIndex = 3;
            detail = formatTime(GameData.bestTimes[1][GameData.menuIndex]);
            break;
        case 0:
        case 1:
            titleIndex = 2;
            detail = "";
            break;
        default:
            titleIndex = 4;
            detail = formatTime(GameData.bestTimes[0][GameData.menuIndex]);
            break;
        }
        drawScreenFrame(graphics, false, titleIndex, 27, GameData.unlocked[model.raceIndex][GameData.menuIndex] != 0 ? 17 : -1);
        int top = rectHeader[3] + 2;
        int[] itemRect = rectTable[itemIndex];
        if (model.raceIndex != 0 && model.raceIndex != 1) {
            drawOptionRow(graphics, 0, top, screenWidth, false, false, GameData.texts[GameData.detailTitleIds[itemIndex]], GameData.smallFont);
        } else {
            drawOptionRow(graphics, 0, top, screenWidth, model.raceIndex == 0, model.raceIndex == 1, GameData.texts[GameData.modeTitleIds[model.raceIndex]], GameData.smallFont);
        }
        int iconY = top + (rectFill[3] + 4);
        // The icon column is centred at 7/12 of the width.
        drawSprite(graphics, ImageCache.getImage(36), itemRect, screenWidth * 7 / 12 - itemRect[2] / 2, iconY);
        // A locked entry shows text 30 in red over the icon. An unlocked entry shows the row
        // sprite, and in modes 2 and 3 the best time below it, with the sprite lifted 5 px.
        if (GameData.unlocked[model.raceIndex][GameData.menuIndex] == 0) {
            drawShadowedText(graphics, screenWidth * 7 / 12, iconY + itemRect[3] / 2, GameData.texts[30], 0xFF0000, GameData.smallFont, 3);
        } else {
            int labelShift = 0;
            if (model.raceIndex == 2 || model.raceIndex == 3) {
                drawShadowedText(graphics, screenWidth * 7 / 12, iconY + (itemRect[3] + rectRows[model.raceIndex][3]) / 2, detail, 0xFFFFFF, GameData.smallFont, 1);
                labelShift = 5;
            }
            drawSprite(graphics, ImageCache.getImage(51), rectRows[model.raceIndex], screenWidth * 7 / 12 - rectRows[model.raceIndex][2] / 2, iconY + (itemRect[3] - rectRows[model.raceIndex][3]) / 2 - labelShift);
        }
        int listY = iconY + itemRect[3];
        // The slot column is centred in the gap left of the icon. The four slots are stacked so
        // they centre on the icon's middle.
        int slotX = (screenWidth * 7 / 12 - itemRect[2] / 2 - rectSlot[2]) / 2;
        int slotY = iconY + (itemRect[3] / 2 - 2 * rectSlot[3]);
        for (int slot = 0; slot < 4; slot++) {
            int[] slotRect = rectItem;
            // Unlocked value 0 uses the dim piece and 2 uses rectSlot. Any other value uses
            // rectItem.
            if (GameData.unlocked[model.raceIndex][slot] == 0) {
                slotRect = rectItemDim;
            } else if (GameData.unlocked[model.raceIndex][slot] == 2) {
                slotRect = rectSlot;
            }
            drawSprite(graphics, ImageCache.getImage(50), slotRect, slotX, slotY + slot * rectSlot[3]);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        // A white frame marks the selected slot.
        graphics.drawRect(slotX - 1, slotY + GameData.menuIndex * rectSlot[3] - 1, rectSlot[2] + 1, rectSlot[3] + 1);
        int footerY = slotY + 4 * rectSlot[3];
        String footer = GameData.texts[GameData.entryTextBase[model.raceIndex] + GameData.menuIndex];
        int footerWidth = GameData.smallFont.stringWidth(footer) + 2;
        // The footer text ends 10 px from the right. A cap sits just left of it, and fill pieces
        // run to the screen edge.
        int footerX = screenWidth - 10 - footerWidth;
        int y = listY + 6;
        drawSprite(graphics, ImageCache.getImage(57), rectBar, footerX - rectBar[2], y);
        for (int x = footerX; x < screenWidth; x += rectBarFill[2]) {
            drawSprite(graphics, ImageCache.getImage(57), rectBarFill, x, y);
        }
        // Centred with anchor 17 within the footer width.
        int textX = screenWidth - 10 - footerWidth / 2;
        int textY = y + (rectBarFill[3] - smallFontHeight) / 2;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.setFont(GameData.smallFont);
        graphics.drawString(footer, textX, textY, 17);
    }

    private void drawCarChoice(Graphics graphics) {
        // The right label is hidden while the selected car is locked.
        drawScreenFrame(graphics, false, 48, 27, GameData.locked[GameData.menuIndex] ? -1 : 17);
        int top = rectHeader[3] + 2;
        // The arrows show only when there is a neighbour. The car selection spans 0..3.
        drawOptionRow(graphics, 0, top, screenWidth, GameData.menuIndex > 0, GameData.menuIndex < 3, GameData.texts[GameData.settingsTitleIds[GameData.menuIndex]], GameData.smallFont);
        int y = top + (rectFill[3] + 16);
        drawSprite(graphics, ImageCache.getImage(57), rectRow, 0, y);
        int rowY = y + rectRow[3];
        for (int slot = 0; slot < 4; slot++) {
            // Each stat bar is at least 40 + 4 * value px wide, so a value of 5 gives 60 px unless
            // the label is wider.
            rowY = drawMenuRow(graphics, rowY, 40 + GameData.statValues[GameData.menuIndex][slot] * 4, GameData.texts[GameData.statLabelIds[slot]], true, 0xFFFFFF);
        }
        // The preview is centred at 3/4 of the width, halfway between the top and bottom of the
        // stat rows.
        int centerY = (y + rectRow[3] + rowY) / 2;
        int index = GameData.menuIndex;
        Image image = ImageCache.getImage(GameData.previewImageIds[index]);
        graphics.setClip(screenWidth / 4 * 3 - image.getWidth() / 2, centerY - image.getHeight() / 2, image.getWidth(), image.getHeight());
        graphics.drawImage(image, screenWidth / 4 * 3, centerY, 3);
        if (GameData.locked[GameData.menuIndex]) {
            drawShadowedText(graphics, screenWidth / 4 * 3, centerY, GameData.texts[30], 0xFF0000, GameData.smallFont, 3);
        }
    }

    private void fillDark(Graphics graphics) {
        fillBackground(graphics, 0x101A55);
    }

    /**
     * Stacks sprites from the bottom: a full strip along the bottom, then the HUD, status and menu
     * pieces on the right, each right-aligned above the last.
     */
    private void drawHudFrame(Graphics graphics) {
        drawSprite(graphics, ImageCache.getImage(54), rectTop, 0, screenHeight - rectTop[3]);
        drawSprite(graphics, ImageCache.getImage(55), rectHud, screenWidth - rectHud[2], screenHeight - rectTop[3] - rectHud[3]);
        drawSprite(graphics, ImageCache.getImage(55), rectStatus, screenWidth - rectStatus[2], screenHeight - rectTop[3] - rectHud[3] - rectStatus[3]);
        drawSprite(graphics, ImageCache.getImage(55), rectMenu, screenWidth - rectMenu[2], screenHeight - rectTop[3] - rectHud[3] - rectStatus[3] - rectMenu[3]);
    }

    /**
     * Draws one row and returns the y for the next one. The body is max(text width + 2, minWidth)
     * wide, with a start piece, tiled edge pieces, one flush edge piece and an end cap. A selected
     * row uses the highlight pieces, and its text is centred vertically in the large font.
     */
    private int drawMenuRow(Graphics graphics, int y, int minWidth, String text, boolean selected, int color) {
        drawSprite(graphics, ImageCache.getImage(57), selected ? rectCellHighlight : rectCell, 0, y);
        int max = Math.max(GameData.smallFont.stringWidth(text) + 2, minWidth);
        for (int x = 0; x < max - rectCellEdge[2]; x += rectCellEdge[2]) {
            drawSprite(graphics, ImageCache.getImage(57), selected ? rectEdgeHighlight : rectCellEdge, rectCell[2] + x, y);
        }
        drawSprite(graphics, ImageCache.getImage(57), selected ? rectEdgeHighlight : rectCellEdge, rectCell[2] + max - rectCellEdge[2], y);
        drawSprite(graphics, ImageCache.getImage(57), selected ? rectArrowHighlight : rectCellEnd, rectCell[2] + max, y);
        drawShadowedText(graphics, rectCell[2], y + rectCell[3] / 2, text, color, GameData.largeFont, 2);
        return y + rectCell[3];
    }

    private void drawMainMenu(Graphics graphics) {
        fillDark(graphics);
        drawHudFrame(graphics);
        drawSprite(graphics, ImageCache.getImage(56), rectHeader, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Image image = ImageCache.getImage(49);
        graphics.drawImage(image, screenWidth - image.getWidth() - 4, rectHeader[3] + 6 - image.getHeight(), 20);
        // Unlike the shared frame, this screen always shows both corner labels (texts 17 and 8)
        // and no title text.
        drawTextBox(graphics, screenWidth, screenHeight, GameData.texts[17], GameData.smallFont, 40);
        drawTextBox(graphics, 0, screenHeight, GameData.texts[8], GameData.smallFont, 36);
        drawSprite(graphics, ImageCache.getImage(57), rectRow, 0, 53);
        int y = 51 + rectRow[3];
        // The selected row is drawn in orange.
        for (int i = 0; i < GameData.introMenuIds.length; i++) {
            y = drawMenuRow(graphics, y, 0, GameData.texts[GameData.introMenuIds[i]], i == GameData.menuIndex, i == GameData.menuIndex ? 0xF69300 : 0xFFFFFF);
        }
    }

    private void drawBriefing(Graphics graphics) {
        // The left label shows only for mode 0, and the HUD column is drawn.
        drawScreenFrame(graphics, true, -1, model.mode == 0 ? 27 : -1, 22);
        // Only race 0 uses help title 0. Every other race uses 3.
        int index = model.raceIndex == 0 ? 0 : 3;
        drawTitleBar(graphics, GameData.helpTitles[index]);
        int width = getPanelWidth();
        int top = rectHeader[3];
        Image image = ImageCache.getImage(model.raceIndex == 0 ? 45 : 46);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(image, width / 2, top, 17);
        int textTop = top + (image.getHeight() + 2);
        graphics.setColor(0xFFFFFF);
        String text;
        // The message type selects which text table to use. Type 0 is primary, type 2 is
        // secondary, and any other type is the default. GameData.selectedRace is added as the page
        // offset.
        switch (model.mode) {
        default:
            text = GameData.texts[GameData.defaultTextBase[model.raceIndex] + GameData.selectedRace];
            break;
        case 0:
            text = GameData.texts[GameData.primaryTextBase[model.raceIndex] + GameData.selectedRace];
            break;
        case 2:
            text = GameData.texts[GameData.secondaryTextBase[model.raceIndex] + GameData.selectedRace];
            break;
        }
        // The wrap width is the panel width plus 2, matching the 2 px offset in drawWrappedText.
        wrapText(text, width + 2, GameData.smallFont);
        // The window shows 3 lines. The scroll timing and clamping follow drawTextList, with a
        // limit of the line count minus 3.
        int maxScroll = smallFontHeight * (textLineCount - 3);
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        if (!listScrollStarted) {
            listScrollOffset = (int) ((System.currentTimeMillis() - listScrollBase - 1000L) * smallFontHeight / 1000L);
        }
        if (listScrollOffset < 0) {
            listScrollOffset = 0;
        }
        if (listScrollOffset > maxScroll) {
            listScrollOffset = maxScroll;
        }
        graphics.setClip(0, textTop, screenWidth, 3 * smallFontHeight);
        drawWrappedText(graphics, width / 2, textTop - listScrollOffset, GameData.smallFont, 0, 17);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawMessage(Graphics graphics) {
        drawScreenFrame(graphics, false, 59, -1, 22);
        int width = getPanelWidth();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int y = rectHeader[3] + 6;
        graphics.setColor(0xFFFFFF);
        // messageIndex starts at -1, so it must be set to a text index before this screen is
        // shown.
        wrapText(GameData.texts[messageIndex], width, GameData.smallFont);
        // Text is centred in the panel, 26 px below the area top.
        drawWrappedText(graphics, width / 2, y + 26, GameData.smallFont, 0, 17);
    }

    /**
     * Expects GameData.loadLines to fill creditSourceLines. Seven blank lines are placed first,
     * then each source line is copied, wrapped to the screen width minus 10 when it is wider. The
     * total must stay within 130 lines. The source array is dropped afterwards, so a second call
     * needs loadLines to run again.
     */
    public void loadCredits() {
        GameData.loadLines("/credits.txt");
        creditLines = new String[130];
        int lineCount = 0;
        for (int i = 0; i < 7; i++) {
            creditLines[lineCount++] = "";
        }
        for (int i = 0; i < GameData.creditSourceLines.length; i++) {
            if (GameData.largeFont.stringWidth(GameData.creditSourceLines[i]) > screenWidth - 10) {
                int next = wrapCreditText(GameData.creditSourceLines[i], screenWidth - 10, GameData.largeFont, lineCount);
                // A wrapped heading keeps its '$' on the first piece only. The loop adds '$' to
                // the following pieces, starting at lineCount + 1, so every piece draws as a
                // heading.
                if (GameData.creditSourceLines[i].charAt(0) == '$') {
                    for (int j = lineCount + 1; j < next; j++) {
                        creditLines[j] = new StringBuffer().append("$").append(creditLines[j]).toString();
                    }
                }
                lineCount = next;
            } else {
                creditLines[lineCount++] = GameData.creditSourceLines[i];
            }
        }
        creditLineCount = lineCount;
        GameData.creditSourceLines = null;
    }

    /**
     * Uses the same greedy wrap as wrapText, but writes pieces into creditLines from index and
     * returns the next free index.
     */
    private int wrapCreditText(String text, int maxWidth, Font font, int index) {
        int space = 0;
        int end;
        for (int start = 0; start < text.length(); start = end + 1) {
            if (space != -1) {
                do {
                    end = space;
                    space = text.indexOf(32, end + 1);
                } while (space != -1 && font.stringWidth(text.substring(start, space)) < maxWidth);
                if (space == -1 && font.stringWidth(text.substring(start, text.length())) < maxWidth) {
                    end = text.length();
                }
            } else {
                end = text.length();
            }
            if (end <= start) {
                end = space == -1 ? text.length() : space;
            }
            creditLines[index++] = text.substring(start, end);
        }
        return index;
    }

    public void clearCredits() {
        creditLines = null;
    }

    protected void keyPressed(int keyCode) {
        anyKeyPressed = true;
        handleKey(keyCode, true);
    }

    /**
     * Repeats set the flag again after consumeKey, but do not set anyKeyPressed.
     */
    protected void keyRepeated(int keyCode) {
        handleKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    private void handleKey(int key, boolean down) {
        // Keypad digits 2, 8, 4, 6 and 5 set up, down, left, right and fire. Every digit, those
        // included, is also recorded in digitKeys.
        if (key >= 48 && key <= 57) {
            switch (key) {
            case 50:
                this.gameKeys[0] = down;
                break;
            case 52:
                this.gameKeys[2] = down;
                break;
            case 53:
                this.gameKeys[4] = down;
                break;
            case 54:
                this.gameKeys[3] = down;
                break;
            case 56:
                this.gameKeys[1] = down;
                break;
            }
            this.digitKeys[key - 48] = down;
            return;
        }
        switch (key) {
        case 21:
            this.gameKeys[7] = down;
            return;
        case 22:
            // Key code 22 sets the same flag as fire.
            this.gameKeys[4] = down;
            return;
        case 35:
            this.gameKeys[6] = down;
            return;
        case 42:
            this.gameKeys[5] = down;
            return;
        default:
            // Keys not handled above go through getGameAction, and a match sets the flag at that
            // action's position in GAME_ACTIONS. Keys with no listed action are ignored.
            int gameAction = getGameAction(key);
            for (int index = 0; index < GAME_ACTIONS.length; index++) {
                if (gameAction == GAME_ACTIONS[index]) {
                    this.gameKeys[index] = down;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Clears every held flag and anyKeyPressed, so a key held across the call reads as up until it
     * is pressed or repeated again.
     */
    public void resetKeys() {
        for (int i = 0; i < this.gameKeys.length; i++) {
            this.gameKeys[i] = false;
        }
        for (int i = 0; i < this.digitKeys.length; i++) {
            this.digitKeys[i] = false;
        }
        this.anyKeyPressed = false;
    }
}
