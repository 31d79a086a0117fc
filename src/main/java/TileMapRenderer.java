import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapRenderer {
  
  public static boolean paused = false;
  public static boolean showMinimap = true; 
  
  /**
   * Sprite transforms picked by direction.
   */
  public static final int[] transforms = {0, 6,3,5};

  public static short[] baseTiles;
  public static short[] tilesA;
  public static short[] tilesB;
  public static short[] tilesC;
  
  private long startTimeMillis;
  private int frameCounter;
  
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  
  private int originX;
  private int originY;
  private int bufferCols;
  private int bufferRows;
  
  private int ringX = 0;
  private int ringY = 0;
  private int lastTileX = Integer.MIN_VALUE;
  private int lastTileY = Integer.MIN_VALUE;

  private GameModel gameState;
  
  /**
   * The current level definition being rendered
   */
  private byte[] tileData;
  private int mapWidth;
  private int mapHeight;
  
  /**
   * The minimap image
   */
  private Image minimap;
  private int minimapWidth;
  private int minimapHeight;
  
  /**
   * Tile images: the base set and the set that depends on the level type.
   */
  private Image tilesImage;
  private Image tilesImageExtra;
  
  /**
   * Image holding the tile frames with indices of 500 and above.
   */
  private Image overlayImage;

  /**
   * Image containing current display being built.
   */
  private Image bufferImage;
  private Graphics bufferGraphics;
  
  /**
   * Frame table for tile indices of 160 and above, chosen by the level type.
   */
  private static short[] activeTiles;
  
  /**
   * Arrays used for queueing up tiles.
   */
  private int[] tileXs;
  private int[] tileYs;
  private int tileCount;
  
  
  /**
   * The last x,y the Player was located at.
   */
  private int lastPlayerX;
  private int lastPlayerY;

  
  private static int[] visibleSpriteIndices = new int[40];
  private int visibleSpriteCount = 0;
  
  private int[] effectX = new int[8];
  private int[] effectY = new int[8];
  private int[] effectTimer = new int[8];
  private int effectHead;
  
  private static final int[] colors = {0x66CE92, 0xEA5A00, 0x8026CD, 0xFF24DC, 0x782900};
  
  
  /**
   * Default constructor
   */
  public TileMapRenderer() {
    startTimeMillis = System.currentTimeMillis();
    frameCounter = 0;
    // Capacity of the redraw queue: 165 entries. Each markTiles call adds exactly six entries with
    // no bound check, and each particle adds at most one. The number of opponents plus entities
    // plus particles per frame must keep within this size.
    int tilesInView = 30
                     + 120
                     + 15
                     ;
    tileXs = new int[tilesInView]; 
    tileYs = new int[tilesInView];
  }
  
  /**
   * Sets the on-screen rectangle to draw graphics into.
   * This is the view into the temporary buffer, m_buffer.
   * 
   * @param x Left edge of the view on screen
   * @param y Top edge of the view on screen
   * @param width Width of the view
   * @param height Height of the view
   */
  public void setViewport(int x, int y, int width, int height) {
    this.originX = x;
    this.originY = y;
    viewWidth = width;
    viewHeight = height;
    
    //Ensure the buffer will always be one tile larger than view rect.
    bufferCols = (viewWidth + 16 - 1) / 16 + 1;
    bufferRows = (viewHeight + 16 - 1) / 16 + 1;
    
    // The buffer is created only once, with the size from the first call. A later call with a
    // larger view keeps the old, smaller buffer. On failure bufferGraphics stays null, and render
    // will then fail at its first tile draw.
    if (bufferImage == null) {
      try {
        bufferImage = Image.createImage(bufferCols * 16, 
                                  bufferRows * 16);
        bufferGraphics = bufferImage.getGraphics();
      } catch (Throwable e) {
        Midtown.showAlert("GameDisplay", e + " - m_buffer");
      }
    } 
    tilesImage = ImageCache.getImage(16);
    overlayImage = ImageCache.getImage(21);
  }
  
  /**
   * Release the temporary buffers used, enabling garbage collection.
   */
  public void releaseBuffers() {
    bufferImage = null;
    bufferGraphics = null;
    overlayImage = null;
    tilesImage = null;
    tilesImageExtra = null;
    minimap = null;
  }
  
  public void setGameState(GameModel gs){
    this.gameState = gs;
  }
  
  /**
   * Loads the extra tile image that belongs to the current level type.
   */
  public void loadTiles() {
    // Once loaded, the image is kept until releaseBuffers. A level of another type loaded
    // afterwards therefore keeps the old level-type tiles.
    if (tilesImageExtra != null) {
      return;
    }
    System.gc();
    try {
      switch (gameState.level.type) {
      case 0:
        tilesImageExtra = ImageCache.getImage(17);
        break;
      case 1:
        tilesImageExtra = ImageCache.getImage(18);
        break;
      case 2:
        tilesImageExtra = ImageCache.getImage(19);
        break;
      }
    } catch (Throwable e) {
      // Loading is retried the next time a tile needs this image.
    }
  }
  
  
  /**
   * Load a new level definition's data into the view.
   * 
   * @param level The new level data to load.
   */
  public void loadLevel(MapData level) {
    this.tileData = level.tiles;
    mapWidth = level.width;
    mapHeight = level.height;
    minimapWidth = 50;
    minimapHeight = 50;
    
    loadTiles();  
    
    try {
      this.minimap = level.createMinimap();
    } catch (Throwable e) {
      Midtown.showAlert("GameDisplay", e + " - m_minimap");
    }
    // Picks the upper-layer table for tile bytes of 160 and above. A type other than 0, 1 or 2
    // leaves the previous table in place.
    switch (level.type) {
      case 0:
        activeTiles = TileMapRenderer.tilesA;
        break;
      case 1:
        activeTiles = TileMapRenderer.tilesB;
        break;
      case 2:
        activeTiles = tilesC;
        break;
    }
  }
      
  /**
   * Release tracking state to refresh buffer on next render.
   */
  public void resetTracking() {
    ringX = 0;
    ringY = 0;
    // -2 is chosen so that the next drawTileGrid sees a jump of more than one tile and redraws
    // everything.
    lastTileX = -2;
    lastTileY = -2;
  }
 
  /**
   * Centers the tile rendering engine's view of the map on the given location.
   * 
   * @param target The location to center the view on, in fixed point coordinates.
   */
  public final void centerOn(FixedPoint target) {
    // Positions are 16.16 fixed point, so >> 16 gives whole pixels.
    int targetX = target.x >> 16;
    int targetY = target.y >> 16;
    int prevX = viewX;
    int prevY = viewY;

    viewX = targetX - (viewWidth >> 1);
    viewY = targetY - (viewHeight >> 1);

    // Ensure the view doesn't go off the edges of the map.
    int maxX = (mapWidth << 4) - viewWidth - 1;
    if (viewX > maxX) {
      viewX = maxX;
    } else if (viewX < 0) {
      viewX = 0;
    }
    
    int maxY = (mapHeight << 4) - viewHeight - 1;
    if (viewY > maxY) {
      viewY = maxY;
    } else if (viewY < 0) {
      viewY = 0;
    }
    
    // A jump of more than 16 px, such as a respawn, is halved on each frame instead of being taken
    // at once. This eases the camera in and keeps most moves within the one-tile scroll that
    // drawTileGrid can handle.
    if ((Math.abs(viewX - prevX) > 16) || (Math.abs(viewY - prevY) > 16)) {
      viewX = (prevX + viewX) >> 1;
      viewY = (prevY + viewY) >> 1;
    } 
  }
  
  /**
   * Draw something onto the screen clipped to the indicated rectangle.
   * x, y are the upper-left hand coordinates that the clip rectangle is to be located at, relative to 
   * viewX, viewY.
   */
  private final void drawSprite(Graphics graphics, Image image, int clipX, int clipY, int clipWidth, int clipHeight, int offsetX, int offsetY) {
    if ((clipX <= (-clipWidth)) || (clipX >= viewWidth)) {
      return;
    }
    if ((clipY <= (-clipHeight)) || (clipY >= viewHeight)) {
      return;
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    
    // Draw off-screen, moving the image in relation to the clipped drawing rectangle.
    graphics.drawImage(image, clipX - offsetX, clipY - offsetY, 20);
  }

  /**
   * Draw a region of an image. 
   * 
   * @param graphics
   * @param clipX Left edge of the clip rectangle
   * @param clipY Top edge of the clip rectangle
   * @param clipWidth Width of the clip rectangle
   * @param clipHeight Height of the clip rectangle
   * @param offsetX Horizontal offset of the region from the clip rectangle
   * @param offsetY Vertical offset of the region from the clip rectangle
   * @param x Left edge of the region in the source image
   * @param y Top edge of the region in the source image
   * @param width Width of the region
   * @param height Height of the region
   * @param transform Sprite transform to apply
   */
  private final void drawSpriteRegion(Graphics graphics, Image image, int clipX, int clipY, 
                                      int clipWidth, int clipHeight, int offsetX, int offsetY,
                                      int x, int y, int width, int height, int transform) {
    if ((clipX <= -clipWidth) || (clipX >= viewWidth)) {
      return;
    }
    if ((clipY <= -clipHeight) || (clipY >= viewHeight)) {
      return;
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    // Draw off-screen, moving the image in relation to the clipped drawing rectangle.
    graphics.drawRegion(image, x, y, width, height, transform, clipX - offsetX, clipY - offsetY, 20);
  }

  /**
   * Create a new effect animation at the specified x,y coordinates and add it to to the list of effects to animate.
   * 
   * @param x The x location to center the effect at.
   * @param y The y location to center the effect at.
   */
  private final void addEffect(int x, int y) {
    // A ring of eight slots: the ninth effect added overwrites the oldest, even if that one is
    // still running. It plays for 12 frames. drawEffects takes the frame column as timer / 4, so
    // it moves through columns 3, 2, 1, 0 (offsets 48, 32, 16, 0 px).
    effectTimer[effectHead] = 12;
    effectX[effectHead] = x;
    effectY[effectHead] = y;
    effectHead = (effectHead + 1) % effectTimer.length;
  }
  
  /**
   * Renders the view of the map from the current world position onto the graphics object.
   * 
   * @param graphics
   */
  public final void render(Graphics graphics) {
    frameCounter++;
    tileCount = 0;
    // The order of drawing sets the layering. The tile grid is drawn first, then ground stamps,
    // actors and sprites. After that come the queued upper-layer tiles that cover them, then
    // markers and text, and the HUD last.
    drawTileGrid(graphics);
    
        // Stamp the image under the controlled Player into the tile buffer.
        if (gameState.player.trailVisible) {
          // The player's trail is stamped straight into the tile buffer, so it persists until that
          // buffer area is redrawn. markPlayerTiles then redraws the upper layer on top of it, so
          // the trail does not cover raised tiles.
          int dx = (gameState.player.x - (9 << 16)) >> 16;
          int dy = ((gameState.player.y - (9 << 16)) >> 16) + 9 - 2;
            int diffX = ((gameState.player.x - lastPlayerX) >> 16);
            // The y difference is taken as last minus current because directionOf expects y to
            // grow upwards. The direction mod 8 is split: the low two bits pick the 16 px frame
            // column and direction / 4 picks the transform.
            int diffY = ((lastPlayerY - gameState.player.y) >> 16);
            int direction = (GameData.directionOf(diffX, diffY) % 8);
            int column = direction & 3;
            this.drawTiles(ImageCache.getImage(39), dx, dy, 16, 16, column << 4, 0, transforms[direction / 4]);
          markPlayerTiles(gameState.player);
        }
        if (GameModel.showTraffic){
            drawTraffic(graphics);
        }
  
        // Draw all visible opponents.
        for (int i = 0; i < GameData.opponents.length; i++) {      
          Opponent m = GameData.opponents[i];
          int x = ((m.x) >> 16) - viewX;
          int y = ((m.y) >> 16) - viewY;
          
          // Actors are culled with an 18 px margin, the sprite size drawn by drawCar from x - 9
          // and y - 9.
          if ((x + 18 < 0) 
              || (x - 18 >= viewWidth)) {
            continue;
          }
          if ((y + 18 < 0) 
              || (y - 18 >= viewHeight)) {
            continue;
          }
          
          drawCar(graphics, m);
          if (m.collided) {
            addEffect(m.collisionX, m.collisionY);
          }
          
        }
        
        // Draw expiring entities and queue the animating ones.
        visibleSpriteCount = 0;        
        // This clears the queue and fills it again. Entities that are still animating are queued
        // here but drawn after the player, while entities that have finished their animation are
        // drawn now, beneath the player.
        for (int i = 0; i < 4; i++) {
          drawSpriteGroup(graphics, GameData.cornerTiles[i]);
        }
        // Draw the controlled Player.
        drawCar(graphics, gameState.player);
        // This is stored after the trail stamp, so the next frame's trail direction comes from
        // this frame's movement.
        lastPlayerX = gameState.player.x;
        lastPlayerY = gameState.player.y;
        if (gameState.player.collided) {
          addEffect(gameState.player.collisionX, gameState.player.collisionY);
        }
        
        drawSprites(graphics);
        renderOverlay(graphics);

        // Draw sprites
        for (int i = 0; i < 4; i++) {
          
          drawPedestrians(graphics, GameData.cornerTiles[i]);
        }
        
        drawParticles(graphics);
        
        drawEffects(graphics);
        
        // Redraw the queued tiles over the sprites.
        for (int i = 0; i < tileCount; i++) {
          drawTileIndexTo(graphics, (tileXs[i] + tileYs[i]*mapWidth), (tileXs[i] * 16) - viewX, (tileYs[i] * 16) - viewY);
        }
        
        int px = gameState.player.x >> 16;
        int py = gameState.player.y >> 16;
        int[] bounds = MapData.playBounds[gameState.level.type];
        // When the player stands inside the level's play bounds on a tile with an upper layer, a
        // small sprite is drawn over that tile. The tile row comes from py + 8, the player's feet.
        if ((px > bounds[0]) && (px < bounds[2]) && (py > bounds[1]) && (py < bounds[3])) {
          int i = ((py + 8) >> 4) * gameState.level.width + (px >> 4); 
          if ((i >= 0) && (i < tileData.length)) {
            int tileIndex = tileData[i];
            if (tileIndex < 0) {
              tileIndex += 256;
            }
            
            if (tileIndex >= 160 && activeTiles[tileIndex - 160] != -1) {
              px = px - viewX;
              py = py - viewY;
              Image img = ImageCache.getImage(53);
              this.drawSpriteRegion(graphics, img, px - 5, py, 11, img.getHeight(), 0, 0, (1 & (gameState.player.direction >> 1))*11, 0, 11, img.getHeight(), transforms[(gameState.player.direction >> 2)]);
            }
          }
        }
        
        //Draw all waypoints/markers over everything but the Heads Up Display. 
        for (int i = 0; i < 4; i++) {
          drawMarkers(graphics, GameData.cornerTiles[i]);
        }
        
        // Draw opponent names floating above their sprites.
        graphics.setClip(0, 0, viewWidth, viewHeight);
        for (int i = 0; i < GameData.opponents.length; i++) {      
          Opponent m = GameData.opponents[i];
          int width = GameData.smallFont.stringWidth(GameData.opponentNames[i]);
          
          int x = ((m.x) >> 16) - viewX;
          int y = ((m.y) >> 16) - viewY;
  
          // Perform onscreen check using this text size.
          if ((x >= -width / 2) && (x <= viewWidth + width / 2)) {
            if ((y >= 9 + 4) && (y <= viewHeight + 9 + 4 + GameData.smallFont.getHeight())) {
              MainCanvas.drawShadowedText(graphics, x, y - 2, GameData.opponentNames[i], 0xffffff, GameData.smallFont, Graphics.BOTTOM | Graphics.HCENTER);
            }
          }
        }
   
    switch (gameState.mode) {
      case 0:
        this.drawHud(graphics, gameState.player);
        // Count down the remaining seconds before the start.
        long num = (gameState.modeStartTime + GameModel.COUNTDOWN - System.currentTimeMillis()) / 800;
        if (num > 3) {
          num = 3;
        }
        MainCanvas.drawOutlinedText(graphics, viewWidth / 2, viewHeight / 3, 
            num != 0 ? num + "" : GameData.texts[24], 0xF7F8A6, GameData.largeFont, Graphics.VCENTER | Graphics.HCENTER);
        return;
      case 1:
        this.drawHud(graphics, gameState.player);
        // The message blinks every four ticks while messageTimer runs. In mode 1 it is shown only
        // while the player's score is odd.
        if (GameData.messageTimer > 0 
            && (((GameData.messageTimer >> 2) & 1) == 0)
            && (gameState.raceIndex != 1 || (gameState.player.score & 1) != 0))
          drawMessage(graphics);
        return;
      case 2:
        if (gameState.resultDelay <= 0) {      
          int t = 0;
          int m = 0;
          int u = 0;
          if ((gameState.raceIndex == 2)
              || (gameState.raceIndex == 3)) {
            t = 25;
            m = 15;
            u = 20;
          }
          //Put up dialog and score overview.
          MainCanvas.drawTiledPanel(graphics, viewWidth / 2, viewHeight / 2, viewWidth - 40, 145 + t);
          
          MainCanvas.drawOutlinedText(graphics, viewWidth / 2, 42 - m, GameData.texts[GameData.resultTitles[gameState.raceIndex]], 0xF7EF6C, GameData.largeFont, Graphics.HCENTER);
    
          MainCanvas.drawTextBox(graphics, viewWidth, viewHeight, GameData.texts[22], GameData.smallFont, Graphics.BOTTOM | Graphics.RIGHT);
          
          drawScoreboard(graphics, 77 + u);
          
          if ((gameState.raceIndex == 2) 
              || (gameState.raceIndex == 3)) {
            final int yOffset = 20;
            final int xPad = 30;
            MainCanvas.drawShadowedText(graphics, xPad, 57, GameData.texts[75], 0xF7EF6C, GameData.smallFont, Graphics.VCENTER | Graphics.LEFT);
            MainCanvas.drawShadowedText(graphics, viewWidth - xPad, 57, MainCanvas.formatTime(gameState.raceTime), 0xffffff, GameData.smallFont, Graphics.VCENTER | Graphics.RIGHT);
          
            MainCanvas.drawShadowedText(graphics, xPad, 57+ yOffset, GameData.texts[76], 0xF7EF6C, GameData.smallFont, Graphics.VCENTER | Graphics.LEFT);
            // Picks the best-time table: mode 2 compares against row 1 and mode 3 against row 0.
            // The best time blinks every 8 ticks unless it is slower than this race.
            final int bestRow = (gameState.raceIndex == 2) ? 1 : 0;
            int time = GameData.bestTimes[bestRow][GameData.selectedRace];
            if ((((GameData.tickCount >> 3) & 1) == 0) || time < gameState.raceTime) {
              MainCanvas.drawShadowedText(graphics, viewWidth - xPad, 57+ yOffset, 
                  MainCanvas.formatTime(time), 0xffffff, GameData.smallFont, Graphics.VCENTER | Graphics.RIGHT);
            }
          }
        }
        break;
      case 3:
        if (gameState.resultDelay <= 0) {      
          MainCanvas.drawTiledPanel(graphics, viewWidth / 2, viewHeight / 2, viewWidth - 40, 160);
      
          final int titleIndex = GameData.failTitles[gameState.raceIndex];
          MainCanvas.drawOutlinedText(graphics, viewWidth / 2, 45, GameData.texts[titleIndex], 0xff0000, GameData.largeFont, Graphics.HCENTER);
    
          MainCanvas.drawTextBox(graphics, viewWidth, viewHeight, GameData.texts[22], GameData.smallFont, Graphics.BOTTOM | Graphics.RIGHT);
          
          if (!gameState.isStoryRace())
            MainCanvas.drawTextBox(graphics, 0, viewHeight, GameData.texts[23], GameData.smallFont, Graphics.BOTTOM | Graphics.LEFT);
          drawScoreboard(graphics, 75);
        }
        break;
      case 4:
        MainCanvas.drawTiledPanel(graphics, viewWidth / 2, viewHeight / 2, viewWidth - 40, 130);
      
      MainCanvas.drawOutlinedText(graphics, viewWidth / 2, viewHeight / 3 - 15, GameData.texts[25], 0xF7F8A6, GameData.largeFont, Graphics.VCENTER | Graphics.HCENTER);
      
      for (int i = 0; i < 5; i++) {
        final int color;
        if (GameData.menuIndex == i){
          color = 0xF69300;
        }
        else {
          color = 0xF7F8A6;
        }
        MainCanvas.drawShadowedText(graphics, viewWidth / 2, (viewHeight / 3 + 11) + 19 * i, GameData.texts[GameData.menuItems[i]], color, GameData.smallFont, Graphics.VCENTER | Graphics.HCENTER);
      }
      
      MainCanvas.drawTextBox(graphics, viewWidth, viewHeight, GameData.texts[17], GameData.smallFont, Graphics.BOTTOM | Graphics.RIGHT);
      break;
    }
  }

  private final void drawEffects(Graphics graphics) {
    Image image = ImageCache.getImage(40);
    for (int h = 0; h < effectTimer.length; h++) {
      if (effectTimer[h] > 0) {
        this.drawSprite(graphics, image, effectX[h] - viewX - 8, effectY[h] - viewY - 8,
            16, 16,
            ((effectTimer[h] / 4) * 16), 0);
        effectTimer[h]--;
      }
    }
  }

  private final void renderOverlay(Graphics graphics) {  
  }

  private final void drawScoreboard(Graphics graphics, int y) {
    MainCanvas.drawShadowedText(graphics, viewWidth / 4, y, GameData.texts[32], 0xF7F8A6, GameData.smallFont, Graphics.TOP | Graphics.HCENTER);
    MainCanvas.drawShadowedText(graphics, viewWidth / 2, y, GameData.texts[33], 0xF7F8A6, GameData.smallFont, Graphics.TOP | Graphics.HCENTER);
    MainCanvas.drawShadowedText(graphics, (viewWidth * 3) / 4, y, GameData.texts[34], 0xF7F8A6, GameData.smallFont, Graphics.TOP | Graphics.HCENTER);
                        
    y += (GameData.smallFont.getHeight() + 5);
    // There is one row per ranked actor: every opponent plus the player. ranking must therefore
    // hold at least opponents.length + 1 entries.
    for (int i = 0; i < GameData.opponents.length + 1; i++) {
      Actor p = gameState.ranking[i];
      String name;
      if (p == gameState.player) {
        // A blank player name falls back to the header string also used for the name column.
        if (GameData.nameInput.getText().equals("")) {
          name = GameData.texts[33];
        }
        else {
          name = GameData.nameInput.getText();
        }
      } 
      else
        name = GameData.opponentNames[p.slot >> 1];
      
      MainCanvas.drawShadowedText(graphics, viewWidth / 4, y, (i + 1) + "", 0xffffff, GameData.smallFont, Graphics.TOP | Graphics.HCENTER);
      // The player's own row blinks its name every 8 ticks.
      if (p != gameState.player || ((GameData.tickCount >> 3) & 1) == 0) {
        
        MainCanvas.drawShadowedText(graphics, viewWidth / 2, y, name, 0xffffff, GameData.smallFont, Graphics.TOP | Graphics.HCENTER);
      }

      MainCanvas.drawShadowedText(graphics, (viewWidth * 3) / 4, y, p.score + "", 0xffffff, GameData.smallFont, Graphics.TOP | Graphics.HCENTER);

      y += GameData.smallFont.getHeight();
    }
  }

  private final void drawPedestrians(Graphics g, SpriteGroup s) {
    for (int i = 0; i < s.pedestrianCount; i++) {
      final int n = s.pedestrianStart + i;
      // Timer 0 means idle, drawn as an 8x15 frame from the strip. Timers 1..39 play frameRects r
      // = timer / 2 up to 9, then hold frame 10. From 40 on nothing is drawn.
      if (Pedestrians.timer[n] == 0) {
        int k = Pedestrians.kind[n];
        int t =  PedestrianKinds.baseFrame[k];
        // The frame equal to the kind's base frame uses the first 32 px half of the strip; every
        // other frame uses the second half.
        int u = (Pedestrians.frame[n] == t) ? 0 : 32;
        int v = (Pedestrians.frame[n] / 2) * 8;
        int x = Pedestrians.posX[n] - viewX - 4;
        int y = Pedestrians.posY[n] - viewY - 15 + 8;

        drawSprite(g, ImageCache.getImage(32), x, y, 8, 15, v + u, 0);
      } 
      else if (Pedestrians.timer[n] < 40) {
        int x = Pedestrians.posX[n] - viewX - 7;
        int y = Pedestrians.posY[n] - viewY - 19;
        int r;
        if (Pedestrians.timer[n] < 20) {
          r = Pedestrians.timer[n] / 2;
        }
        else {
          r = 10;
        }
        byte width = Pedestrians.frameRects[r][0];
        byte height = Pedestrians.frameRects[r][1];                    
        drawSpriteRegion(g, ImageCache.getImage(32), x + Pedestrians.frameRects[r][2], y + Pedestrians.frameRects[r][3], width, height, 0, 0, Pedestrians.frameRects[r][4], Pedestrians.frameRects[r][5], width, height, 0);
      }
    }
  }

  private final void drawTraffic(Graphics g) {      
    // The 200x200 clip here does not follow the view size.
    g.setClip(0, 0, 200, 200);
    g.setColor(0x00ff00);
    for (int i = 0; i < EntityPool.count; i++) {
      TrafficCar car = EntityPool.entities[i];
      if (car.id != -1) {
        // Traffic positions are 24.8 fixed point (>> 8), unlike actors, which use >> 16. Type 3
        // cars also queue the tiles they stand on.
        int x = (car.posX >> 8) - viewX - 9;
        int y = (car.posY >> 8) - viewY - 9;
        ImageCache.drawTrafficCar(g, car, x, y, viewWidth, viewHeight);
        
        if (car.type == 3) {
          markTiles(x + viewX, y + viewY, car.direction);
        }
      }
    }
  }

  private final void drawParticles(Graphics g) {
    g.setColor(0x00ff00);
    g.setClip(originX, originY, viewWidth, viewHeight);
    int tss = GameData.tickCount >> 2;
    
    for (int i = 0; i < ParticleSystem.count; i++){
      Particle p = ParticleSystem.particles[i];
      
      // Cycle through three animation frames.
      final int startFrame;
      // Kind 2 particles keep a fixed frame from their index, while the others cycle every 4
      // ticks. The source x is based on variant times three frames, and the source y is based on
      // size and layer.
      if (p.kind == 2){
        startFrame = i % 3;
      } else {
        startFrame = (tss + i) % 3;
      }
      Image img = ImageCache.getImage(27);
      drawSprite(g, img, p.x - 3 - viewX, p.y - 4 - viewY, 
                6, 8, ((p.variant)*3 + 3 + startFrame)*6, (p.size + 1)*8 + p.layer * img.getHeight() / 2);      
      
      //Be careful not to add duplicate entries.
      int x = p.x >> 4;
      int y = p.y >> 4;
      int s;
      // The linear search keeps a tile from being queued twice when several particles share it,
      // because each queued tile is drawn again at the end of render.
      for (s = 0; s < tileCount; s++) {
        if ((x == tileXs[s]) && (y == tileYs[s])) {
          break;
        }
      }
      if (s == tileCount) {
        tileXs[tileCount] = x;
        tileYs[tileCount++] = y;
      }
    }
  }
  
  private final void drawSprites(Graphics g) {
    for (int h = 0; h < visibleSpriteCount; h++) {
      int n = visibleSpriteIndices[h];
      final byte u = EntityTable.kind[n];
      int frameDuration = EntityTable.frameDuration[u];
      
      // frame = timer / frameDuration. It stays within the tables only because drawSpriteGroup
      // queues an entity only while its timer is below animLength.
      int frame = EntityTable.timer[n] / frameDuration;
      
      int x = EntityTable.posX[n] - viewX - EntityTable.width[u] / 2 + EntityTable.offsetX[u][frame];
      int y = EntityTable.posY[n] - viewY - EntityTable.height[u] + 8 + EntityTable.offsetY[u][frame];
            
      byte width = EntityTable.frameWidth[u][frame];
      byte height = EntityTable.frameHeight[u][frame];
      drawSpriteRegion(g, ImageCache.getImage(31), x, y, width, height, 0, 0, EntityTable.srcX[u][frame], EntityTable.srcY[u][frame], width, height, 0);
    }
  }
  
  private final void drawSpriteGroup(Graphics g, SpriteGroup s) {    
    for (int i = 0; i < s.entityCount; i++) {
      final int n = s.entityStart + i;
      final byte u = EntityTable.kind[n];
      if (EntityTable.timer[n] < EntityTable.animLength[EntityTable.kind[n]]) {
        // Past 40 visible animating entities, further ones are dropped for this frame rather than
        // drawn.
        if (visibleSpriteCount < visibleSpriteIndices.length) {
          visibleSpriteIndices[visibleSpriteCount++] = n;
        }
      }
      else if (EntityTable.timer[n] < EntityTable.lifetime[EntityTable.kind[n]]) {
        int frame = EntityTable.frameCount[u] - 1;
        int x = EntityTable.posX[n] - viewX - EntityTable.width[u] / 2 + EntityTable.offsetX[u][frame];
        int y = EntityTable.posY[n] - viewY - EntityTable.height[u] + 8 + EntityTable.offsetY[u][frame];
              
        byte width = EntityTable.frameWidth[u][frame];
        byte height = EntityTable.frameHeight[u][frame];
        drawSpriteRegion(g, ImageCache.getImage(31), x, y, width, height, 0, 0, EntityTable.srcX[u][frame], EntityTable.srcY[u][frame], width, height, 0);
      }              
    }
  }
  
  private final void drawMarkers(Graphics g, SpriteGroup s) {
    // In path mode 1, only the player's next waypoint in the set order is shown; otherwise every
    // flagged waypoint in the group is shown.
    if (PathData.mode == 1 && gameState.player.nextWaypoint < PathData.count) {
      drawMarker(g, PathData.order[gameState.player.nextWaypoint]);
    }
    else  {
    for (int i = 0; i < s.waypointCount; i++) {
      int n = s.waypointStart + i;
      if ((PathData.flags[n] & 1) != 0) {
        drawMarker(g, n);
      }
    }
    }
  }

  private final void drawMarker(Graphics g, int n) {
    //Draw a line from the start to the end of each waypoint.
    if (!gameState.isStoryRace()) {
      int startX = PathData.startX[n] - viewX;
      int startY = PathData.startY[n] - viewY;
      int endX = PathData.endX[n] - viewX;
      int endY = PathData.endY[n] - viewY;
      g.setColor(0x00ff00);
      g.setClip(0, 0, viewWidth, viewHeight);
      g.drawLine(startX, startY, endX, endY);
      g.drawLine(startX - 1, startY, endX - 1, endY);
      g.drawLine(startX, startY - 1, endX, endY - 1);
    }
    
    //Then calculate where to draw the waypoint icon.
    int x = ((PathData.startX[n] + PathData.endX[n]) / 2) - viewX;
    int y = ((PathData.startY[n] + PathData.endY[n]) / 2) - viewY;
    
    if (gameState.isStoryRace()) {
      x -= 15;
      y -= 10;
      drawSprite(g, (gameState.raceIndex == 0) ? ImageCache.getImage(29) : 
                                                    ImageCache.getImage(30), x, y, 31, 19, 0, 0);
    }
    else {
      x -= 7;
      y -= 29;
      // Bob cycle of 0, 1, 2, 1 with a step every 2 ticks, so the marker moves up and down by up
      // to 2 px.
      int p = (GameData.tickCount >> 1) % 4;
      if (p == 3) {
        p = 1;
      }
      drawSprite(g, ImageCache.getImage(28), x, y + p, 15, 26, 0, 0);
    }
  }
  
  /**
   * Draws an actor into the scene.
   * 
   * @param g
   */
  private final void drawCar(Graphics g, Actor p) {
    // Actors are 18 px sprites centered on their position. Tiles are queued from the sprite's
    // lower part (+7), the part that upper-layer tiles can cover.
    int dx = (p.x - (9 << 16)) >> 16;
    int dy = (p.y - (9 << 16)) >> 16;
    dx -= viewX;
    dy -= viewY;

    ImageCache.drawActor(g, p, dx, dy, viewWidth, viewHeight);
    
    markTiles(dx + viewX, dy + (7 + viewY), p.direction);
  }

  /**
   * Queue up the tiles to be redrawn over the sprites in this render.
   * 
   * @param x
   * @param y
   * @param q Direction, which decides the shape of the covered tiles
   */
  private final void markTiles(int x, int y, int q) {
    // Covers a 2x2 block from the tile under (x, y) plus two more tiles. For q % 8 below 3 they
    // are the column to the right; otherwise they are the row below. This matches the way the
    // sprite overhangs in each facing.
    int q0 = q % 8;
    
    tileXs[tileCount] = x >> 4;
    tileYs[tileCount] = y >> 4;
    tileXs[tileCount + 1] = tileXs[tileCount] + 1;
    tileYs[tileCount + 1] = tileYs[tileCount];
    tileXs[tileCount + 2] = tileXs[tileCount];
    tileYs[tileCount + 2] = tileYs[tileCount] + 1;
    tileXs[tileCount + 3] = tileXs[tileCount] + 1;
    tileYs[tileCount + 3] = tileYs[tileCount] + 1;
    
    if (q0 < 3) {
      tileXs[tileCount + 4] = tileXs[tileCount] + 2;
      tileYs[tileCount + 4] = tileYs[tileCount] + 1;
      tileXs[tileCount + 5] = tileXs[tileCount] + 2;
      tileYs[tileCount + 5] = tileYs[tileCount];      
    }
    else {
      tileXs[tileCount + 4] = tileXs[tileCount];
      tileYs[tileCount + 4] = tileYs[tileCount] + 2;
      tileXs[tileCount + 5] = tileXs[tileCount] + 1;
      tileYs[tileCount + 5] = tileYs[tileCount] + 2;   
    }
    tileCount += 6;
  }

  /**
   * Redraws the upper layer of the tiles around the controlled Player into the prebuffer immediately.
   * 
   * @param p
   */
  private final void markPlayerTiles(FixedPoint p) {
    // The 2x2 tiles around the trail stamp. y is taken 16 px below the sprite top, and the row
    // above it is included.
    int x = (p.x >> 16) - 9;
    int y = (p.y >> 16) + 9 + 9 - 2;
    
    int drawX = x & ~(16 - 1);
    int drawY = y & ~(16 - 1);
    int index = (x >> 4) + (y >> 4) * mapWidth;   
    drawTileIndex(index - mapWidth, drawX, drawY - 16);
    drawTileIndex(index - mapWidth + 1, drawX + 16, drawY - 16);
    drawTileIndex(index, drawX, drawY);
    drawTileIndex(index + 1, drawX + 16, drawY);
  }

  /**
   * Draws a region of an image into the ring buffer at map coordinates, repeating
   * the draw on the other side where the buffer wraps around.
   * 
   * @param image
   * @param x
   * @param y
   * @param width
   * @param height
   * @param originX Left edge of the region in the source image
   * @param originY Top edge of the region in the source image
   * @param transform
   */
  private final void drawTiles(Image image, int x, int y, int width, int height, int originX, int originY, int transform) {
      // This converts map pixel coordinates into ring buffer coordinates. The buffer cell at
      // (ringX, ringY) holds the map tile at (viewX >> 4, viewY >> 4). A region can straddle the
      // wrap seams, so it is drawn up to four times: once unwrapped, shifted left, shifted up, and
      // shifted both ways. Each draw is clipped to the buffer quadrant that the shifted copy
      // belongs in.
      int tileX = viewX >> 4;
      int tileY = viewY >> 4;
      int offX = viewX & 0xF;
      int offY = viewY & 0xF;
      int rightWidth = (bufferCols - ringX) << 4;
      int leftWidth = ringX << 4;
      int bottomHeight = (bufferRows - ringY) << 4;
      int topHeight = ringY << 4;
      int visibleRight = rightWidth - offX;
      int visibleBottom = bottomHeight - offY;
      boolean wrapX = visibleRight < viewWidth;
      boolean wrapY = visibleBottom < viewHeight;
      int snappedX = ((viewX >> 4) << 4);
      int snappedY = ((viewY >> 4) << 4);
      int ringLeft = ringX << 4;
      int ringTop = ringY << 4;
      int bufferWidth = bufferCols << 4;
      int bufferHeight = bufferRows << 4;

      int drawX = ringLeft + x - snappedX;
      int drawY = ringTop + y - snappedY;
      // Each draw is skipped when the region lies wholly outside the buffer, so off-screen stamps
      // cost nothing.
      if (drawX > -width && drawX < bufferWidth && drawY > -height && drawY < bufferHeight) {
        bufferGraphics.setClip(ringLeft + x - snappedX, ringTop + y - snappedY, width, height);
        bufferGraphics.clipRect(ringLeft, ringTop, rightWidth, bottomHeight);
        bufferGraphics.drawRegion(image, originX, originY, width, height, transform, ringLeft + x - snappedX, ringTop + y - snappedY, 20);
      }

      if (wrapX)
      {
        int wrappedX = x - snappedX - rightWidth;
        int wrappedY = ringTop + y - snappedY;
        if (wrappedX > -width && wrappedX < bufferWidth && wrappedY > -height && wrappedY < bufferHeight) {
          bufferGraphics.setClip(x - snappedX - rightWidth, ringTop + y - snappedY, width, height);
          bufferGraphics.clipRect(0, ringTop, leftWidth, bottomHeight);
          bufferGraphics.drawRegion(image, originX, originY, width, height, transform, x - snappedX - rightWidth, ringTop + y - snappedY, 20);
        }
        if (wrapY)
        {
          int cornerX = x - snappedX - rightWidth;
          int cornerY = y - snappedY - bottomHeight;
          if (cornerX > -width && cornerX < bufferWidth && cornerY > -height && cornerY < bufferHeight) {
            bufferGraphics.setClip(x - snappedX - rightWidth, y - snappedY - bottomHeight, width, height);
            bufferGraphics.clipRect(0, 0, leftWidth, topHeight);
            bufferGraphics.drawRegion(image, originX, originY, width, height, transform, x - snappedX - rightWidth, y - snappedY - bottomHeight, 20);
          }
        }
      }
      if (wrapY)
      {
        int wrappedX = ringLeft + x - snappedX;
        int wrappedY = y - snappedY - bottomHeight;
        if (wrappedX > -width && wrappedX < bufferWidth && wrappedY > -height && wrappedY < bufferHeight) {
          bufferGraphics.setClip(ringLeft + x - snappedX, y - snappedY - bottomHeight, width, height);
          bufferGraphics.clipRect(leftWidth, 0, rightWidth, topHeight);
          bufferGraphics.drawRegion(image, originX, originY, width, height, transform, ringLeft + x - snappedX, y - snappedY - bottomHeight, 20);
        }
      }
  }

  /**
   * Draws the tiles that are currently on-screen into the buffer, if required,
   * and draws the buffer into the field.
   * 
   * @param g
   */
  private final void drawTileGrid(Graphics g) {      
    int destX = viewX >> 4;
    int destY = viewY >> 4;
    int offX = viewX & (16 - 1);
    int offY = viewY & (16 - 1);
    
    // Draw the map on the back buffer.
    int dx = destX - lastTileX;
    int dy = destY - lastTileY;
    
    // If the last position is more than one square away from the current
    // position along any axis, re-render the entire buffer from scratch, rather than scrolling.
    if ((dx > 1) || (dx < -1) || (dy > 1) || (dy < -1)) {
      int tileIndex = destX + destY * mapWidth;
      int rowSkip = mapWidth - bufferCols;
      for (int row = 0; row < bufferRows; row++) {
        for (int col = 0; col < bufferCols; col++) {
          drawTile(bufferGraphics, tileIndex, col << 4, row << 4);
          tileIndex++;
        }
        tileIndex += rowSkip;
      }
      ringX = 0;
      ringY = 0;   
    } 
    else {
      // The horizontal scroll runs first and uses the old row, lastTileY, because the vertical
      // ring origin has not moved yet. The vertical scroll then uses the new column, destX, so the
      // corner tile of a diagonal move is drawn by the row pass. Swapping the order or the row
      // arguments would leave one stale corner tile.
      if (dx == 1) {
        scrollRight(bufferGraphics, destX, lastTileY);
      } 
      else if (dx == -1) {
        scrollLeft(bufferGraphics, destX, lastTileY);
      }
      if (dy == 1) {
        scrollDown(bufferGraphics, destX, destY);
      }
      else if (dy == -1) {
        scrollUp(bufferGraphics, destX, destY);
      }
    }
    lastTileX = destX;
    lastTileY = destY;
    
    // Now blit the back buffer region that is on-screen onto the screen,
    // split into up to 4 clipping and drawing operations where the buffer wraps.
    
    int baseX = originX - offX;
    int baseY = originY - offY;
    int fullRightX = (((bufferCols - ringX) << 4) - offX);
    int fullLeftX = (ringX << 4);
    int fullBottomY = (((bufferRows - ringY) << 4) - offY);
    int fullTopY = (ringY << 4);
    boolean wrapX = (fullRightX < viewWidth); 
    boolean wrapY = (fullBottomY < viewHeight); 
    
    //Draw the top-left region to be drawn.
    g.setClip(originX, originY, Math.min(fullRightX, viewWidth), Math.min(fullBottomY, viewHeight));
    g.drawImage(bufferImage, baseX - fullLeftX, baseY - fullTopY, 20);

    if (wrapX) {
      //Include the top right region of the screen beyond the buffer edge.
      g.setClip(originX + fullRightX, originY, viewWidth - fullRightX, Math.min(fullBottomY, viewHeight));
      g.drawImage(bufferImage, baseX + (bufferCols << 4) - fullLeftX, baseY - fullTopY, 20);
      
      if (wrapY) {
        //Include the bottom right region of the screen beyond the buffer edge.
        g.setClip(originX + fullRightX, originY + fullBottomY, viewWidth - fullRightX, viewHeight - fullBottomY);
        g.drawImage(bufferImage, baseX + (bufferCols << 4) - fullLeftX, baseY + (bufferRows << 4) - fullTopY, 20);
      }
    }
    
    if (wrapY) {
      //Include the bottom left region of the screen beyond the buffer edge.
      g.setClip(originX, originY + fullBottomY, Math.min(fullRightX, viewWidth), viewHeight - fullBottomY);
      g.drawImage(bufferImage, baseX - fullLeftX, baseY + (bufferRows << 4) - fullTopY, 20);
    }
  }

  /**
   * Scrolls the contents of the buffer left and re-draws a column of tiles on the left side.
   * 
   * @param g
   */
  private final void scrollLeft(Graphics g, int destX, int destY) {
    // Here ringX is moved back first, and the freed slot becomes the new leftmost column, destX.
    // This is the mirror image of scrollRight, which draws first and advances afterwards.
    ringX--;
    if (ringX == -1) {
      ringX = bufferCols - 1;
    }
    int tileIndex = destX + destY * mapWidth;
    int left = ringX << 4;
    
    // Draw the bottom of the column. 
    for (int row = ringY; row < bufferRows; row++) {
      drawTile(g, tileIndex, left, row << 4);
      tileIndex += mapWidth;
    }
    // Draw the top of the column.
    for (int row = 0; row < ringY; row++) {
      drawTile(g, tileIndex, left, row << 4);
      tileIndex += mapWidth;
    }
  }
  
  /**
   * Redraws one column of tiles from the right of the buffer, to scroll to the right.
   * 
   * @param g
   */
  private final void scrollRight(Graphics g, int destX, int destY) {     
    // The slot at ringX holds the column that has just left on the left side. It is reused for the
    // new rightmost column, destX + bufferCols - 1, before ringX moves past it. Rows are written
    // starting at ringY so that each buffer row receives the map row it stands for.
    int tileIndex = destX + (bufferCols - 1) + destY * mapWidth;
    int left = ringX << 4;
    
    // Draw the bottom of the column. 
    for (int row = ringY; row < bufferRows; row++) {
      drawTile(g, tileIndex, left, (row << 4));
      tileIndex += mapWidth;
    }
    // Draw the top of the column.
    for (int row = 0; row < ringY; row++) {
      drawTile(g, tileIndex, left, row << 4);
      tileIndex += mapWidth;
    }
    ringX++;
    if (ringX == bufferCols) {
      ringX = 0;
    }  
  }
  
  /**
   * Scrolls the contents of the buffer up and re-draws a row of tiles from the upper edge
   * to simulate scrolling upwards.
   * 
   * @param g
   * @param destX
   * @param destY
   */
  private final void scrollUp(Graphics g, int destX, int destY) {
    // Same scheme as scrollLeft: the slot that drops off the bottom becomes the new top row,
    // destY. Columns start at ringX so that map columns line up with the horizontally wrapped
    // buffer.
    ringY--;
    if (ringY == -1) {
      ringY = bufferRows - 1;
    }  
    int tileIndex = destX + destY * mapWidth;
    int top = ringY << 4;
    
    //Draw the right half of the row of tiles to be drawn at the top.
    for (int col = ringX; col < bufferCols; col++) {
      drawTile(g, tileIndex, (col << 4), top);
      tileIndex++;
    }
    //Draw the left half of the row of tiles to be drawn at the top.
    for (int col = 0; col < ringX; col++) {
      drawTile(g, tileIndex, (col << 4), top);
      tileIndex++;     
    }
  }

  /**
   * Re-draws a row of tiles from the bottom edge
   * to simulate scrolling downwards.
   * 
   * @param g
   * @param destX
   * @param destY
   */
  private final void scrollDown(Graphics g, int destX, int destY) {
    // The slot at ringY is reused for the new bottom row, destY + bufferRows - 1, before ringY
    // advances.
    int tileIndex = destX + (destY + bufferRows - 1) * mapWidth;
    int bottom = ringY << 4;
    
    // Draw the right half of the row.
    for (int col = ringX; col < bufferCols; col++) {
      drawTile(g, tileIndex, (col << 4), bottom);
      tileIndex++;
    }    
    // Draw the left half of the row.
    for (int col = 0; col < ringX; col++) {
      drawTile(g, tileIndex, (col << 4), bottom);
      tileIndex++;
    }
    ringY++;
    if (ringY == bufferRows) {
      ringY = 0;
    }   
  }

   /**
   * Draws the tile at the indicated tile map index into the buffer.
   * 
   * @param g
   * @param t The index into the tile map of the tile to draw.
   * @param offX Left edge of the destination onto which to draw the tile.
   * @param offY Top edge of the destination onto which to draw the tile.
    */
   private final void drawTile(Graphics g, int t, int offX, int offY) {
     if ((t < 0) || (t >= tileData.length)) {
       return;
     }

     // Tile bytes are signed in Java. Adding 256 maps them to 0..255, so that the 160 split and
     // the table lookups see unsigned values.
     int subindex = tileData[t];
     if (subindex < 0) {
       subindex += 256;
     }    
     g.setClip(offX, offY, 16, 16);             
     // Indices 0..159 are frames in the base strip and 160..255 are frames in the level-type
     // strip. Each frame is 16 px wide, and the strip is moved left so the clip shows only the
     // chosen frame.
     if (subindex < 160) {
       g.drawImage(tilesImage, offX - (subindex << 4), offY, 20);
     } else {
       // If the level-type image could not be loaded, those tiles are left undrawn, and loading is
       // tried again on each such tile.
       if (tilesImageExtra == null) {
         this.loadTiles();
       }
       if (tilesImageExtra != null) {
         g.drawImage(tilesImageExtra, offX - ((subindex - 160) << 4), offY, 20);
       }
     }
   }
   
   private final void drawTileIndex(int t, int dx, int dy) {
     if ((t < 0) || (t >= tileData.length)) {
       return;
     }

     int subindex = tileData[t];
     if (subindex < 0) {
       subindex += 256;
     }    
     int imageIndex;
     Image img;
     // baseTiles and activeTiles map a tile byte to the upper-layer frame drawn over actors. The
     // value -1 means the tile has no upper layer and nothing is drawn. Values of 500 and above
     // pick frame value - 500 from overlayImage instead.
     if (subindex < 160) {
       imageIndex = baseTiles[subindex];
       img = tilesImage;
     } else {
       imageIndex = activeTiles[subindex - 160];
       if (tilesImageExtra == null) {
           this.loadTiles();
       }
       img = tilesImageExtra;
     }
     
     if (imageIndex == -1) {
       return;
     } 
     
     int overlayIndex;
     
     //Frames below 500 come from the tile image chosen above.
     if (imageIndex < 500) {
       overlayIndex = imageIndex;
     }
     
     //Frames from 500 on come from the overlay image.
     else {
       img = overlayImage;
       overlayIndex = imageIndex - 500;
     }
 
     if (img != null) {
       this.drawTiles(img, dx, dy, 16, 16, overlayIndex * 16, 0, 0);
     }
   }
   
   private final void drawTileIndexTo(Graphics g, int t, int dx, int dy) {
     if ((t < 0) || (t >= tileData.length)) {
       return;
     }

     int subindex = tileData[t];
     if (subindex < 0) {
       subindex += 256;
     }    
     int imageIndex;
     Image img;
     if (subindex < 160) {
       imageIndex = baseTiles[subindex];
       img = tilesImage;
     } else {
       imageIndex = activeTiles[subindex - 160];
       // Unlike drawTileIndex, img is read before loadTiles. If the image was missing, this call
       // draws nothing even when the load succeeds; the next call will draw it.
       img = tilesImageExtra;
       if (tilesImageExtra == null) {
         this.loadTiles();
       }
     }
     
     if (imageIndex == -1) {
       return;
     }
     
     int overlayIndex;
     //Frames below 500 come from the tile image chosen above.
     if (imageIndex < 500) {
       overlayIndex = imageIndex;
     }
     
     //Frames from 500 on come from the overlay image.
     else { 
       img = overlayImage;
       overlayIndex = imageIndex - 500;
     }
     if (img != null) {
       this.drawSprite(g, img, dx, dy, 16, 16, overlayIndex * 16, 0);
     }
   }
  
  /**
   * Draws the Player's energy bar, timers, counters and the direction arrow.
   */
  private final void drawHud(Graphics h, PlayerCar p) {
    int energy = Math.abs(p.getEnergy());
    int maxEnergy = p.getMaxEnergy(); 
    // Bar segments from 0 to 7. Example: at half energy e = 3, giving a 17 px wide bar fill.
    // energy is taken as absolute, so a negative value still shows as a bar.
    int e = energy * 7 / maxEnergy;
    
    //draws shadow box first, then contents
    Image shadow = ImageCache.getImage(22);
    int shadowHeight = shadow.getHeight() / 2; 
    h.setClip(1, viewHeight - shadowHeight - 1, shadow.getWidth(), shadowHeight);
    h.drawImage(ImageCache.getImage(22), 1, viewHeight - shadowHeight - 1, 20);
    h.setClip(1, viewHeight - shadowHeight - 1, 5 + e*4, shadowHeight);
    h.drawImage(shadow, 1, viewHeight - 2*shadowHeight - 1, 20);
    
    //Energy number then energy text image
    ImageCache.drawNumber(h, energy * 198 / 8000000, 40, viewHeight - 13, 25, 8, 3, false);
    Image energyText = ImageCache.getImage(23);
    h.setClip(61, viewHeight - 13, viewWidth, viewHeight);
    h.drawImage(energyText, 66, viewHeight - 13, 20);
    
    h.setClip(0, 0, viewWidth, viewHeight);
    h.drawImage(ImageCache.getImage(24), 1, 1, 20);
    
    // The time left blinks in modes 1 and 2 once it is 10 seconds or less.
    if ((gameState.raceIndex != 2 && gameState.raceIndex != 1)
        || (gameState.timeLeft > 10000)
        || (((GameData.tickCount >> 3) & 1) == 0)) {
      drawSprite(h, ImageCache.getImage(26), 26, 4, 4, 10, 0, 0);
      ImageCache.drawNumber(h, gameState.timeLeft / 60000, 12, 2, 25, 8, 2, false);
      ImageCache.drawNumber(h, Math.max(0, (gameState.timeLeft / 1000) % 60), 29, 2, 25, 8, 2, true);
    }
    
    long now = System.currentTimeMillis();
    // For 3 s after the player's place changes, outside modes 1 and 2, the place replaces the score.
    if (now - gameState.positionTime <= 3000 && (gameState.raceIndex != 2) && (gameState.raceIndex != 1)) {
      if (((GameData.tickCount >> 3) & 1) == 0) {
        drawSprite(h, ImageCache.getImage(26), 145, 2, 4, 10, 4, 0);
        ImageCache.drawNumber(h, gameState.position, 135, 2, 25, 8, 1, false);
        ImageCache.drawNumber(h, (GameData.opponents.length) + 1, 151, 2, 25, 8, 1, false);
      }
    }
    else {
      h.setClip(0, 0, viewWidth, viewHeight);
      h.drawImage(ImageCache.getImage(33), 115, 1, 20);

      drawSprite(h, ImageCache.getImage(26), 145, 2, 4, 10, 4, 0);
      int score = p.score;
      int total = PathData.count;
      // In mode 1 both the score and the waypoint total are halved, so each pair of waypoints
      // counts as one.
      if (gameState.raceIndex == 1) {
        score /= 2;
        total /= 2;
      }
      ImageCache.drawNumber(h, score, 135, 2, 25, 8, 1, false);
      ImageCache.drawNumber(h, total, 151, 2, 25, 8, 1, false);
    }

    // Draw the "next objective" marker when desired. 
    if (gameState.player.score < PathData.count && (gameState.raceIndex != 2)) {
      int closest = PathData.current;
      int difY = 0;
      int difX = 0;
      if (PathData.targetType == 0)
        {
        // Aim at the middle of the waypoint line.
        difX = ((PathData.startX[closest] + PathData.endX[closest]) >> 1) - (p.x >> 16);
        difY = ((PathData.startY[closest] + PathData.endY[closest]) >> 1) - (p.y >> 16); 
        }
      else 
        {
        difX = PathData.startX[closest] - (p.x >> 16);
        difY = PathData.startY[closest] - (p.y >> 16);
        }

      // This turns directionOf into eight arrow steps and flips it to the screen's sense. The odd
      // steps use the second 19 px frame, and direction >> 1 picks one of the four transforms.
      int direction = (8 - ((GameData.directionOf(difX, difY) + 1) >> 1)) % 8; 
      int centerX = viewWidth / 2; 
      int sz = 11; 
      int centerY = 14; 
      
      h.setClip(0, 0, viewWidth, viewHeight);
      h.setColor(0x000000);
      h.drawRect(centerX - sz + 1, centerY - sz - 1, sz*2 + 1, sz*2 + 1);
      h.setColor(0xffff00);
      h.drawRect(centerX - sz, centerY - sz, sz*2 + 1, sz*2 + 1);

      //draw the arrow sprite rotated in the indicated direction
      h.setClip(centerX - 9, 5, 19, 19);
      h.drawRegion(ImageCache.getImage(34), (direction & 1)*19, 0, 19, 19, transforms[direction>>1], centerX - 9, 5, 20);
    }
    
    if (showMinimap) {
      drawMinimap(h, p);
    }
  }
  
  /**
   * Draws the message for the current mode, split over two lines when too wide.
   */
  private final void drawMessage(Graphics g) {
    String text = GameData.texts[GameData.modeMessages[gameState.raceIndex]];
    int y = viewHeight / 3;
    if (GameData.largeFont.stringWidth(text) > (viewWidth * 5) / 6) {
      // The text is split at the first space from just before its middle. The second line keeps
      // that space at its start.
      int split = text.indexOf(" ", (text.length() / 2) - 2);      
      MainCanvas.drawOutlinedText(g, viewWidth / 2, y, text.substring(0, split), 0xF7EF6C, GameData.largeFont, Graphics.VCENTER | Graphics.HCENTER);
      text = text.substring(split);
      y += (GameData.largeFont.getHeight() + 4);
    }
    MainCanvas.drawOutlinedText(g, viewWidth / 2, y, text, 0xF7EF6C, GameData.largeFont, Graphics.VCENTER | Graphics.HCENTER);
  }
  
  /**
   * Draws the mini-map of the tilemap with location of waypoints and opponents highlighted
   */
  private final void drawMinimap(Graphics g, PlayerCar p) {
    int clx = (viewWidth - minimapWidth) - 1;
    int cly = (viewHeight - minimapHeight) - 1;
    
    g.setClip(0, 0, viewWidth, viewHeight);
    g.setColor(0xffffff);

    //draw white border around minimap - and clip outside it
    g.drawRect(clx, cly, minimapWidth + 2, minimapHeight + 2);
    g.setClip(clx + 1, cly + 1, minimapWidth + 2, minimapHeight + 2);
    
    // Shifting by 20 turns 16.16 pixels into 16 px tiles, which is one minimap pixel per tile.
    final int px = p.x >> 20;//Player position in tile coordinates
    final int py = p.y >> 20;

    //draw minimap (centered when not too near to an edge).
    final int xOffset;
    // The window follows the player and is clamped so it does not go past the map edges. On maps
    // narrower than 50 tiles, the offset can go negative.
    if ((px < (minimapWidth / 2))) {
      xOffset = 0;
    } else if ((px > (mapWidth - (minimapWidth / 2)))) {
      xOffset = mapWidth - minimapWidth;
    } else {
      xOffset = px - (minimapWidth / 2);
    }
      
    final int yOffset;
    if ((py < (minimapHeight / 2))) {
      yOffset = 0;
    } else if ((py > (mapHeight - (minimapHeight / 2)))) {
      yOffset = mapHeight - minimapHeight;
    } else {
      yOffset = py - (minimapHeight / 2);
    }
    g.drawImage(this.minimap, clx + 1 - xOffset, cly + 1 - yOffset, 20);

    g.setColor(0x00ff00);
    
    // Draw waypoints with current waypoint highlighted
    if (PathData.mode == 1) {
      if (gameState.player.nextWaypoint < PathData.count) {
        final int closest = PathData.order[gameState.player.nextWaypoint];
        drawMinimapDot(g, closest, clx, cly, xOffset, yOffset, true);
      }
    }
    else {
      for (int j = 0; j < PathData.count; j++) {
        final int n = PathData.order[j];
        if ((PathData.flags[n] & 1) != 0) {
          final boolean highlight = n == PathData.current;
          drawMinimapDot(g, n, clx, cly, xOffset, yOffset, highlight);
        }
      }
    }
    
    g.setClip(clx + 1, cly + 1, viewWidth, viewHeight);

    // Draw opponents as small red squares
    g.setColor(0xff4040);
    for (int i = 0; i < GameData.opponents.length; i++) {
      Opponent m = GameData.opponents[i];
      
      //Convert opponent location from map coordinates to minimap coordinates.
      final int x = m.x >> 20;
      final int y = m.y >> 20;      
      // This tests the player's position, not the opponent's.
      if ((px >= 0) && (py >= 0)) {
        g.drawRect(clx + x - xOffset - 1, cly + y - yOffset - 1, 2, 2);
      }
    }

    // Draw Player in black
    g.setColor(0x000000);
    g.drawRect(clx + px - xOffset, cly + py - yOffset, 2, 2);
  }

  private final void drawMinimapDot(Graphics g, int n, int clx, int cly, int xOffset, int yOffset, 
                                    boolean highlight) {
    //Waypoint locations are in pixel coordinates. 
    //Transform them to map coordinates of the minimap.
    final int x = ((PathData.startX[n] + PathData.endX[n]) / 2) >> 4;
    final int y = ((PathData.startY[n] + PathData.endY[n]) / 2) >> 4;
    final int roffset = x - (xOffset + (minimapWidth/2));
    final int goffset = y - (yOffset + (minimapHeight/2));
    // The current waypoint pulses between 3 and 5 px every 8 ticks, while the others stay at 3 px.
    final int sz = highlight ? (((GameData.tickCount >> 3) & 1) == 0) ? 3 : 5 : 3;
    
    // Waypoints inside the window are drawn as dots. Those outside become an arrow on the edge
    // they lie toward, placed along that edge by similar triangles. Example: roffset 40 and
    // goffset 20 give dx = 21 and dy = 21 * 20 / 40 - 1 = 9.
    if ((Math.abs(roffset) <= (minimapWidth/2)) && (Math.abs(goffset) <= (minimapHeight/2))) {
      g.setClip(clx + 1, cly + 1, viewWidth, viewHeight);
      g.fillRect(clx + x - xOffset - (sz >> 1), 
                 cly + y - yOffset - (sz >> 1),
                 sz,
                 sz);
    } else { //Draw arrows at the edges pointing towards the waypoint
      int d;
      int dx;
      int dy;
      if ((roffset > 0) && (roffset >= Math.abs(goffset))) { //pointing right
        dx = minimapWidth / 2 - 4;
        dy = ((dx * goffset)/roffset)-1;
        d = 0;
      } else if ((roffset < 0) && (-roffset >= Math.abs(goffset))){ //pointing left
        dx = -minimapWidth / 2 + 1;
        dy = ((dx * goffset)/roffset)-1;
        d = 2;
      } else if ((goffset > 0) && (Math.abs(roffset) <= goffset)) { //pointing down
        dy = minimapHeight / 2 - 4;
        dx = ((dy * roffset)/goffset)-1;
        d = 3;
      } else { //pointing up
        dy = -minimapHeight / 2 + 1;
        dx = ((dy * roffset)/goffset)-1;
        d = 1;
      }
      dx += clx + (minimapWidth / 2);
      dy += cly + (minimapHeight / 2);
      final int arrowSize = 5; //sprite is 5x5 
      g.setClip(dx, dy, arrowSize, arrowSize);
      Image ar = ImageCache.getImage(52);
      g.drawRegion(ar, 0, 0, arrowSize, arrowSize, transforms[d], dx, dy, 20);
    }
  }
}
