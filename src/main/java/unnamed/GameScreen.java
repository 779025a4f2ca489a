/*
 * Drives a fixed-step game and its menus from one Canvas: the thread started in the constructor
 * calls repaint and serviceRepaints about every 100 ms, and paint advances whatever midlet.state
 * selects. State 0 is the title, 2 is gameplay (updateGame, then renderGame, then
 * checkLevelState), 3 and 10 are scrolling message screens, 14 is a one-frame white wipe to
 * midlet.nextState, and 15 and 16 are menus and name entry. Key handlers OR bits into the shared
 * midlet.keyState, and the per-frame code compares it with lastInput so most actions fire once per
 * change. Levels come from gameconsts and levels .dat resources, and world positions and scroll
 * amounts are 16.16 fixed point.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game logic runs inside paint, so it is serialized with drawing; the background thread only
 * sets the pace.
 */
class GameScreen extends Canvas implements Runnable {
   /**
    * Shared with the menus and key handlers: state, nextState, keyState, currentMenu and tile
    * settings all live on this object.
    */
   private final Nemo midlet;
   /**
    * Created by loadLevel for each level and set to null by unloadLevel, so it is only usable in
    * state 2.
    */
   ScrollLayer scrollLayer;
   int screenWidth;
   int screenHeight;

   // Viewport that the level is actually rendered into
   int viewWidth;

   int offsetX;     // Horizontal offset of the viewport (0 while it spans the screen)

   /**
    * Incremented once per loop of run; drawTitle blinks on a 50-frame cycle and updateScreen
    * blinks the name cursor every third frame.
    */
   int frameCounter;
   /**
    * Largest allowed scrollLayer.scrollY, in 16.16 fixed point.
    */
   int maxScroll;
   /**
    * Top margin that centres the 144-pixel play band vertically, 0 when the screen is not taller
    * than the band.
    */
   int offsetY;

   // Timing
   Thread gameThread;
   /**
    * A non-null title image means no game is in progress: menus then offer New Game rather than
    * Continue.
    */
   Image titleImage;

   /**
    * Absolute deadline set by setTimeLimit from Nemo.currentTime().
    */
   long timeLimit;
   long nextTick;
   long timerStart;

   // Sprites and HUD
   SpriteList spriteList;
   /**
    * HUD sprites are built in loadLevel; hudDigits and hudTextFont are also built on demand by
    * applyMenuFonts for the menus.
    */
   Sprite hudBoostIcon;
   Sprite hudLivesIcon;
   Sprite hudTimeLabel;
   Sprite hudPickupIcon;
   Sprite hudDigits;
   Sprite hudTextFont;

   /**
    * Slots become null once their entity scrolls off the left edge, so every loop over this array
    * checks for null.
    */
   Entity[] entities;     // All spawned level objects
   Flasher player;                 // The player character

   // Level data
   byte[] levelData;
   /**
    * Only holds data during loadLevel and is released once the constants are copied out.
    */
   byte[] gameConstData;
   int levelIndex;
   /**
    * Each offset points at the 8-byte header of one level block in levelData.
    */
   int[] levelOffsets;              // Byte offsets of each level's data
   int[][] columnHeights;           // Column heights of each tile kind, from gameconsts*.dat
   public boolean keepTileIndices; // Whether tile indices are used without the -1 offset

   // Animation timers
   long frameStart;               // Timestamp when current frame started
   long frameEnd;                 // Timestamp when current frame ended
   /**
    * Indexed by levelIndex, so it covers levels 0 to 3; updateMessage ends the game when
    * levelIndex reaches 4.
    */
   String[] tileNames = new String[]{"/tiles1.png", "/tiles1.png", "/tiles2.png", "/tiles2.png"};  // Tile set per level

   // Player movement
   int verticalSpeed = 4;       // Vertical player speed
   int horizontalSpeed = 4;

   // Last processed input state
   int lastInput = 0;

   // Message image cache: [0]=character image, [1]=text/dialog image
   Image[] messageImages;
   /**
    * Picks what updateMessage does next: 0 level intro, 1 level failed, 2 level completed, 3 final
    * score, 4 closing text.
    */
   int messageType;

   // Message layout
   int messageHeight;

   // Text shown when a level is failed, per level
   int[] failedTextIndices;
   // Text shown when a level is completed, per level
   int[] completedTextIndices;

   // Portrait images for the message screens
   String[] imagePaths = new String[]{"/marlin.png", "/diving_mask.png", "/arrow.png", "/turtle.png", "/nemo.png"};

   /**
    * Horizontal scroll per frame in 16.16 fixed point, recomputed by every updateGame call.
    */
   private int scrollStep;
   int messageWidth;          // Saved width parameter
   String messageText;        // Saved text parameter
   /**
    * Copied from the screen size by each showMessage call and used for message layout.
    */
   public int canvasWidth;
   public int canvasHeight;

   /**
    * How far the message text has scrolled up, in pixels; transitionDone compares it with
    * messageHeight.
    */
   int messageOffset;
   /**
    * Scratch buffer for the five score digits, least significant first.
    */
   public int[] hudDigitValues;
   /**
    * totalScroll (16.16) at the last 5-point distance award.
    */
   int lastScrollTrigger;
   /**
    * Frames since showMessage; drawMessage increments it on each call.
    */
   int messageTimer;

   /**
    * The thread is started last, after resetToTitle has set state 14 with nextState 0, so the
    * first frame is a white wipe into the title.
    */
   public GameScreen(Nemo nemo) {
      this.frameCounter = 0;
      this.levelIndex = 0;
      this.timerStart = 0L;
      this.verticalSpeed = 4;
      this.horizontalSpeed = 4;
      this.lastInput = 0;
      this.hudDigitValues = new int[5];
      this.scrollStep = 2;
      this.messageImages = new Image[2];
      // Both tables are indexed by levelIndex and hold string ids for four levels.
      this.failedTextIndices = new int[]{36, 37, 38, 39};
      this.completedTextIndices = new int[]{32, 33, 34, 35};
      this.midlet = nemo;
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.viewWidth = this.screenWidth;
      // For a 208-pixel-high screen this gives (208 - 144) / 2 = 32; a screen shorter than 144
      // gives 0.
      this.offsetY = Math.max(0, (this.screenHeight - 144) / 2);
      // viewWidth is set equal to screenWidth just above, so this comes out as 0.
      this.offsetX = (this.screenWidth - this.viewWidth) / 2;
      this.resetToTitle();
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Never returns; each pass is one frame.
    */
   public final void run() {
      while (true) {
         this.frameStart = System.currentTimeMillis();
         ++this.frameCounter;
         // serviceRepaints blocks until paint has run, so the elapsed time below includes all game
         // logic for the frame.
         this.repaint();
         this.serviceRepaints();
         Thread.yield();
         this.frameEnd = System.currentTimeMillis();
         long elapsed = this.frameEnd - this.frameStart;

         try {
            // Aims at 100 ms per frame: a 30 ms frame sleeps 70 ms, and a frame longer than 100 ms
            // still sleeps 8 ms so other threads get to run. Interruptions are ignored.
            Thread.sleep(100 - elapsed < 0 ? 8L : 100 - elapsed);
         } catch (Exception e) {
         }
      }
   }

   /**
    * State 15 makes paint feed input to currentMenu and draw it.
    */
   public final void showInstructions() {
      this.midlet.currentMenu = new MenuScreen(this.midlet.strings.getText(5), this.midlet.strings.getText(22), null, this.screenWidth, this.screenHeight);
      this.midlet.state = 15;
   }

   public final void showAbout() {
      this.midlet.currentMenu = new MenuScreen(this.midlet.strings.getText(6), this.midlet.strings.getText(4), null, this.screenWidth, this.screenHeight);
      this.midlet.state = 15;
   }

   /**
    * Uses the shorter MenuScreen constructor with the name of the current level.
    */
   public final void showLevelName() {
      this.midlet.currentMenu = new MenuScreen(this.midlet.levelNames[this.levelIndex], null, this.screenWidth, this.screenHeight);
      this.midlet.state = 15;
   }

   /**
    * The fonts are built only when missing, for example after unloadLevel has cleared hudDigits,
    * and are then shared with the HUD.
    */
   public final void applyMenuFonts(MenuScreen menu) {
      if (this.hudDigits == null) {
         this.hudDigits = new Sprite(8, 5, 2);
         this.hudTextFont = new Sprite(0, 7, 4);
      }

      menu.textFont = this.hudTextFont;
      menu.digitFont = this.hudDigits;
   }

   /**
    * Every row carries returnMessageType as its action: 63 leads back to the main menu and 64
    * confirms name entry, both in updateScreen.
    */
   public final void showScoreScreen(int returnMessageType) {
      this.midlet.currentMenu = new MenuScreen(this.midlet.strings.getText(9), "", new Sprite(7, 3, 3), this.screenWidth, this.screenHeight);
      this.midlet.currentMenu.selectable = false;
      this.midlet.currentMenu.reset();
      this.applyMenuFonts(this.midlet.currentMenu);

      // Ten rows, one per high-score rank.
      for(int rank = 0; rank < 10; ++rank) {
         // Each row is the rank padded right to 4, then the name padded right to 6, then the score
         // padded left to 6.
         String row = Nemo.padRight(this.midlet, this.midlet.currentMenu, String.valueOf(rank + 1), 4);
         String scoreStr = Nemo.padLeft(this.midlet, this.midlet.currentMenu, String.valueOf(this.midlet.scoreAt(rank)), 6);
         String name = Nemo.padRight(this.midlet, this.midlet.currentMenu, this.midlet.nameAt(rank), 6);
         row = row + name + scoreStr;
         this.midlet.currentMenu.addItem(row, returnMessageType);
      }

      this.midlet.currentMenu.selection = this.midlet.currentMenu.itemCount;
      this.midlet.currentMenu.mode = 2;
      this.midlet.state = 15;
      // Starts the name editor; state 16, set by the caller, then routes arrow keys to
      // handleNameEntry.
      this.midlet.beginNameEntry();
   }

   /**
    * Action codes given to addItem are dispatched by the switch in updateScreen: 0 resumes the
    * paused game and 1 starts a new one.
    */
   public final void showMainMenu(boolean withContinue) {
      this.midlet.currentMenu = new MenuScreen(this.midlet.strings.getText(52), "", new Sprite(7, 3, 3), this.screenWidth, this.screenHeight);
      this.applyMenuFonts(this.midlet.currentMenu);
      if (withContinue) {
         this.midlet.currentMenu.addItem(this.midlet.strings.getText(15), 0);
      } else {
         this.midlet.currentMenu.addItem(this.midlet.strings.getText(7), 1);
      }

      this.midlet.currentMenu.addItem(this.midlet.strings.getText(5), 3);
      this.midlet.currentMenu.addItem(this.midlet.strings.getText(9), 4);
      this.midlet.currentMenu.addItem(this.midlet.strings.getText(6), 2);
      this.midlet.currentMenu.addItem(this.midlet.strings.getText(49), 9);
      this.midlet.currentMenu.addItem(this.midlet.strings.getText(16), 5);
      this.midlet.state = 15;
   }

   /**
    * Action 11 opens the vibration menu and 10 the sound menu.
    */
   public final void showOptionsMenu() {
      this.midlet.currentMenu = new MenuScreen(this.midlet.strings.getText(49), "", new Sprite(7, 3, 3), this.screenWidth, this.screenHeight);
      this.applyMenuFonts(this.midlet.currentMenu);
      this.midlet.currentMenu.addItem(this.midlet.strings.getText(45), 11);
      this.midlet.currentMenu.addItem(this.midlet.strings.getText(46), 10);
      this.midlet.state = 15;
   }

   /**
    * Action 6 sets Nemo.vibration to 1 and 7 sets it to 0.
    */
   public final void showVibrationMenu() {
      this.midlet.currentMenu = new MenuScreen(this.midlet.strings.getText(49), "", new Sprite(7, 3, 3), this.screenWidth, this.screenHeight);
      this.applyMenuFonts(this.midlet.currentMenu);
      this.midlet.currentMenu.addItem(this.midlet.strings.getText(43), 6);
      this.midlet.currentMenu.addItem(this.midlet.strings.getText(44), 7);
      this.midlet.state = 15;
   }

   /**
    * Action 12 sets Nemo.sound to 1 and plays a sample; 13 sets it to 0.
    */
   public final void showSoundMenu() {
      this.midlet.currentMenu = new MenuScreen(this.midlet.strings.getText(49), "", new Sprite(7, 3, 3), this.screenWidth, this.screenHeight);
      this.applyMenuFonts(this.midlet.currentMenu);
      this.midlet.currentMenu.addItem(this.midlet.strings.getText(47), 12);
      this.midlet.currentMenu.addItem(this.midlet.strings.getText(48), 13);
      this.midlet.state = 15;
   }

   /**
    * Both deadlines are absolute Nemo.currentTime() times; nextTick is one second ahead.
    */
   public final void setTimeLimit(long milliseconds) {
      this.nextTick = Nemo.currentTime() + 1000L;
      this.timeLimit = Nemo.currentTime() + milliseconds;
   }

   /**
    * paint fills one white frame in state 14 and then switches midlet.state to nextState.
    */
   public final void setNextState(int nextState) {
      this.midlet.state = 14;
      this.midlet.nextState = nextState;
   }

   /**
    * Resets lives, boosts, level and score for a fresh game. If title.png fails to load,
    * titleImage stays as it was, and drawTitle draws nothing when it is null.
    */
   public final void resetToTitle() {
      Nemo.lives = 3;
      Nemo.boosts = 3;
      this.levelIndex = 0;
      Nemo.score = 0;

      try {
         this.titleImage = Image.createImage("/title.png");
      } catch (Exception e) {
      }

      Nemo.playSound(0);
      this.setNextState(0);
   }

   /**
    * Resource layout: a big-endian 2-byte length, one ignored byte, then that many payload bytes.
    * For example, the bytes 0x01 0x2C give a 300-byte payload. Any exception, including a missing
    * resource, makes this return null.
    */
   private byte[] readResource(String resourcePath) {
      try {
         InputStream inputStream = this.getClass().getResourceAsStream(resourcePath);

         int dataLength = inputStream.read() << 8;
         dataLength += inputStream.read();
         // Skip one header byte
         inputStream.read();
         byte[] data = new byte[dataLength];
         new DataInputStream(inputStream).readFully(data);
         inputStream.close();

         return data;
      } catch (Exception exception) {
      }

      return null;
   }

   /**
    * Every per-level query below is made with level 0, so only the first level block of each
    * levels file is used. The tile sheet, tile map, HUD, player and entities are all rebuilt here,
    * and levelData is released at the end.
    */
   public final void loadLevel(int levelIndex) {

      try {
         // gameconsts layout: byte 0 tile kinds, 1 and 2 tile width and height, 3 collision flag, 4
         // tile offset flag, 54 and 58 level values, 59 height samples per tile, and each kind's
         // samples from byte 60. Bytes are signed, so values of 128 and above read negative.
         this.gameConstData = this.readResource("/gameconsts" + (levelIndex + 1) + ".dat");
         Nemo.hitDuration = this.gameConstData[54];
         this.midlet.tileKinds = this.gameConstData[0];
         this.midlet.levelSetting = this.gameConstData[58];
         this.midlet.collisionsEnabled = this.gameConstData[3] != 0;
         this.keepTileIndices = this.gameConstData[4] != 0;
         this.midlet.tileWidth = this.gameConstData[1];
         this.midlet.tileHeight = this.gameConstData[2];
         byte samplesPerTile = this.gameConstData[59];
         // One row of height samples per tile kind.
         this.columnHeights = new int[this.midlet.tileKinds][samplesPerTile];
         int gridIndex = 0;

         // Samples are read row by row from byte 60: kind k, sample s is at 60 + k *
         // samplesPerTile + s, so with 16 samples kind 2 sample 3 is byte 95.
         for(int row = 0; row < this.midlet.tileKinds; ++row) {
            for(int col = 0; col < samplesPerTile; ++col) {
               this.columnHeights[row][col] = this.gameConstData[60 + gridIndex++];
            }
         }

         this.gameConstData = null;
         Image tileImage = Image.createImage(this.tileNames[levelIndex]);
         // Frame columns and rows come from the sheet size divided by the tile size: a 128x64
         // sheet of 16x16 tiles gives 8 by 4 frames.
         Sprite tileSprite = new Sprite(tileImage, tileImage.getWidth() / this.midlet.tileWidth, tileImage.getHeight() / this.midlet.tileHeight);
         this.levelData = this.readResource("/levels" + (levelIndex + 1) + ".dat");
         // Must follow the read of levelData, because the map, timer and entity lookups below
         // index through levelOffsets.
         this.computeLevelOffsets();
         // The layer is as wide as the view and 144 pixels high, the same band renderGame
         // letterboxes.
         this.scrollLayer = new ScrollLayer(tileSprite, this.buildTileMap(0), this.columnHeights, this.viewWidth, 144);
         // Shift binds looser than subtraction, so this is (mapHeight - band height) << 16, the
         // band being 144 pixels or the screen if shorter. A 400-pixel map gives 256 << 16.
         this.maxScroll = this.scrollLayer.mapHeight - Math.min(this.screenHeight, 144) << 16;
         this.hudTimeLabel = new Sprite(3, 1);
         this.hudBoostIcon = new Sprite(11, 3);
         this.hudLivesIcon = new Sprite(9, 1);
         this.hudPickupIcon = new Sprite(12, 3);
         this.hudDigits = new Sprite(8, 5, 2);
         this.hudTextFont = new Sprite(0, 7, 4);
         this.spriteList = new SpriteList();
         // The level clock starts from the time stored in the level header.
         Nemo.startTimer(this.levelTimeMillis(0));
         this.player = new Flasher(new Sprite(7, 3, 3));
         this.player.sprite.setHitBox(10, 7, 10, 10);
         this.player.setPosition(4, 20);
         this.lastScrollTrigger = 0;
         // This rectangle is the view width minus the sprite width across, and the band height
         // minus the sprite height, with 8 pixels kept free at top and bottom.
         this.player.setHitBox(0, 8, this.viewWidth - this.player.sprite.getFrameWidth(), Math.min(this.screenHeight, 144) - this.player.sprite.getFrameHeight() - 8);
         this.player.setVelocity(0, 0);
         // The player sprite is added before any entity sprite.
         this.spriteList.add(this.player.sprite);
         // Must run before levelData is cleared on the next line, since it reads the entity
         // records.
         this.spawnEntities(0);
         this.levelData = null;
      } catch (IOException ioException) {
      }

      Nemo.playSound(1);
   }

   /**
    * When this message has scrolled away, updateMessage with type 0 calls loadLevel and switches
    * to state 2.
    */
   public final void showLevelIntro() {
      this.showMessage(0);
      this.setTimeLimit(9000L);
      this.setNextState(10);
      Nemo.playSound(0);
   }

   public final void showScoreMessage() {
      this.showMessage(3);
      this.setTimeLimit(9000L);
      this.setNextState(10);
   }

   public final void showEndMessage() {
      this.showMessage(4);
      this.setTimeLimit(9000L);
      this.setNextState(10);
   }

   /**
    * Each move call replaces the whole velocity, so the player moves along one axis at a time.
    */
   private void moveUp() {
      this.player.setVelocity(0, -this.verticalSpeed);
   }

   private void moveDown() {
      this.player.setVelocity(0, this.verticalSpeed);
   }

   private void moveLeft() {
      this.player.setVelocity(-this.horizontalSpeed, 0);
      this.player.setFrame(0);
   }

   private void moveRight() {
      this.player.setVelocity(this.horizontalSpeed, 0);
      this.player.setFrame(1);
   }

   /**
    * With no direction held, the velocity decays by halving instead of stopping at once.
    */
   private void applyDrag() {
      this.player.halveVelocity();
   }

   /**
    * A boost starts only from player state 0 and uses up one of Nemo.boosts.
    */
   private void tryBeginSequence() {
      if (Nemo.boosts > 0) {
         if (this.player.state == 0) {
            this.player.beginSequence();
            Nemo.playSound(2);
            --Nemo.boosts;
         }
      }
   }

   /**
    * Checks in priority order: fire, up, down, left, right, then drag. Fire acts only when
    * keyState differs from the previous frame, so holding it gives one boost, and while it is held
    * the player gets neither movement nor drag.
    */
   private void applyInput() {
      if ((this.midlet.keyState & 512) != 0) {
         if (this.midlet.keyState != this.lastInput) {
            this.tryBeginSequence();
         }
      } else if ((this.midlet.keyState & 2) != 0) {
         this.moveUp();
      } else if ((this.midlet.keyState & 4) != 0) {
         this.moveDown();
      } else if ((this.midlet.keyState & 8) != 0) {
         this.moveLeft();
      } else if ((this.midlet.keyState & 16) != 0) {
         this.moveRight();
      } else {
         this.applyDrag();
      }

      this.lastInput = this.midlet.keyState;
   }

   /**
    * A repeat is handled as a fresh press, which ORs the same bit in again.
    */
   public final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   /**
    * Clears every bit, so releasing one of two held keys also drops the other.
    */
   public final void keyReleased(int keyCode) {
      this.midlet.keyState = 0;
   }

   /**
    * Bits: 2 up, 4 down, 8 left, 16 right, 512 fire, 1024 any other key.
    */
   public final void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      boolean handled = false;

      switch(gameAction) {
      case UP:
         this.midlet.keyState |= 2;
         handled = true;
         break;
      case LEFT:
         this.midlet.keyState |= 8;
         handled = true;
         break;
      case RIGHT:
         this.midlet.keyState |= 16;
         handled = true;
         break;
      case DOWN:
         this.midlet.keyState |= 4;
         handled = true;
         break;
      case FIRE:
         this.midlet.keyState |= 512;
         handled = true;
      }

      // Phones that map game actions have been handled; the keypad fallback below only runs for
      // unmapped keys.
      if (handled) {
         return;
      }

      // Otherwise keypad '2' to '8' act as the directions and fire; '1', '3' and '7' are ignored.
      switch(keyCode) {
      case KEY_NUM1:
      case KEY_NUM3:
      case KEY_NUM7:
         break;
      case KEY_NUM2:
         this.midlet.keyState |= 2;
         break;
      case KEY_NUM4:
         this.midlet.keyState |= 8;
         break;
      case KEY_NUM5:
         this.midlet.keyState |= 512;
         break;
      case KEY_NUM6:
         this.midlet.keyState |= 16;
         break;
      case KEY_NUM8:
         this.midlet.keyState |= 4;
         break;
      default:
         this.midlet.keyState |= 1024;
      }

   }

   /**
    * A levels file is a count byte, then for each level an 8-byte header, 9 bytes per entity and
    * width * rows tile bytes. With width 120, 9 rows and 5 entities the next level starts 8 + 45 +
    * 1080 = 1133 bytes later.
    */
   private void computeLevelOffsets() {
      int offset = 0;
      byte numLevels = this.levelData[offset++];
      this.levelOffsets = new int[numLevels];

      for(int i = 0; i < numLevels; ++i) {
         this.levelOffsets[i] = offset;
         int entityCount = this.levelData[offset + 7];
         // Width and row counts are stored as hundreds and units bytes: 1 and 20 give 120.
         int width = this.levelData[offset + 2] * 100 + this.levelData[offset + 2 + 1];
         int rows = this.levelData[offset + 4] * 100 + this.levelData[offset + 4 + 1];
         offset += 8 + entityCount * 9 + width * rows;
      }
   }

   public final int getEntityCount(int level) {
      int base = this.levelOffsets[level];
      return this.levelData[base + 7];
   }

   /**
    * Header bytes 0 and 1 are minutes and seconds: 2 and 30 give 150 * 1000 = 150000 ms.
    */
   public final int levelTimeMillis(int level) {
      int base = this.levelOffsets[level];
      return (this.levelData[base + 0] * 60 + this.levelData[base + 0 + 1]) * 1000;
   }

   public final int levelWidth(int level) {
      int base = this.levelOffsets[level];
      return this.levelData[base + 2] * 100 + this.levelData[base + 2 + 1];
   }

   public final int levelRows(int level) {
      int base = this.levelOffsets[level];
      return this.levelData[base + 4] * 100 + this.levelData[base + 4 + 1];
   }

   /**
    * Tiles start after the header and the entity records; base - 1 is header byte 7, the entity
    * count. Rows are stored one after another, each width bytes long.
    */
   public final byte[][] buildTileMap(int level) {
      int width = this.levelWidth(level);
      int rows = this.levelRows(level);
      int base = this.levelOffsets[level];
      base += 8;
      byte[][] map = new byte[rows][];
      int offset = base + this.levelData[base - 1] * 9;

      for(int row = 0; row < rows; ++row) {
         map[row] = new byte[width];
         for (int col = 0; col < width; ++col) {
            byte b = this.levelData[offset++];
            // Stored tile indices are shifted down by one unless the level flag is set
            if (!this.keepTileIndices && b > 0) {
               b = (byte)(b - 1);
            }
            map[row][col] = b;
         }
      }

      return map;
   }

   /**
    * Turns a signed byte into 0 to 255: -56 becomes 200.
    */
   public final int unsignedByte(byte signed) {
      return signed < 0 ? 256 + signed : signed;
   }

   /**
    * Each 9-byte record holds range, row code, x low and high, y low and high, signed dx and dy,
    * and a type. Entities start hidden and updateEntities reveals them once they come near the
    * view.
    */
   private final void spawnEntities(int level) {
      int count = this.getEntityCount(level);
      this.entities = new Entity[count];

      for (int i = 0; i < count; ++i) {
         int base = this.levelOffsets[level];
         int offset = base + i * 9;
         int range = this.unsignedByte(this.levelData[8 + offset + 0]);
         int rowCode = this.unsignedByte(this.levelData[8 + offset + 1]);
         int lowX = this.unsignedByte(this.levelData[8 + offset + 2]);
         int highX = this.unsignedByte(this.levelData[8 + offset + 3]);
         int lowY = this.unsignedByte(this.levelData[8 + offset + 4]);
         int highY = this.unsignedByte(this.levelData[8 + offset + 5]);
         byte dx = this.levelData[8 + offset + 6];
         byte dy = this.levelData[8 + offset + 7];
         int entityType = this.unsignedByte(this.levelData[8 + offset + 8]);
         // The shift binds after the addition, so the whole pixel value goes to 16.16: low 44 and
         // high 1 give 300 pixels, that is 300 << 16.
         int posX = lowX + 256 * highX << 16;
         int posY = lowY + 256 * highY << 16;
         Entity spawned = null;
         // A range of 0 means one screen width.
         if (range == 0) {
            range = this.screenWidth;
         }

         // Types 1 to 4 are Chasers tied to the player; types 5 to 8 are Hoppers with different
         // sprites and modes.
         switch (entityType) {
            default:
               break;
            case 1:
               spawned = new Chaser(new Sprite(4, 3, 1), 3, dx, dy, range, this.player);
               // Type 1 is raised 32 pixels for each step of the row code.
               posY -= 32 * rowCode << 16;
               break;
            case 2:
               spawned = new Chaser(new Sprite(2, 3, 1), 4, dx, dy, range, this.player);
               break;
            case 3:
               spawned = new Chaser(new Sprite(6, 2), 2, dx, dy, range, this.player);
               break;
            case 4:
               spawned = new Chaser(new Sprite(5, 3, 1), 1, dx, dy, range, this.player);
               // Type 4 is lowered by 24 pixels.
               posY += 24 << 16;
               break;
            case 5:
               spawned = new Hopper(new Sprite(1, 2, 3), 0);
               // Type 5 gets its position before updateHitBox, so its hit box is computed from the
               // spawn point.
               spawned.x = posX;
               spawned.y = posY;
               ((Hopper)spawned).updateHitBox();
               break;
            case 6:
               spawned = new Hopper(new Sprite(10, 1), 5);
               // This hit box starts 6 pixels above and to the left of the sprite and is 22 pixels
               // square.
               spawned.sprite.setHitBox(-6, -6, 22, 22);
               break;
            case 7:
               spawned = new Hopper(new Sprite(12, 3), 1);
               spawned.sprite.setHitBox(-6, -6, 22, 22);
               break;
            case 8:
               spawned = new Hopper(new Sprite(11, 3), 2);
               spawned.sprite.setHitBox(-6, -6, 22, 22);
         }

         spawned.setPosition(posX, posY);
         // The anchor records the spawn point alongside the current position.
         spawned.setAnchor(posX, posY);
         this.entities[i] = spawned;
         spawned.sprite.setVisible(false);
      }

   }

   /**
    * Draws the score at the right, lives and boosts near the centre, and the time at the left, all
    * on the top row of the band.
    */
   public final void drawHud(Graphics g) {
      int topY = 0;
      int digitSpacing = 6;
      int score = Nemo.score;
      int digitsLeft = this.viewWidth - 5 * digitSpacing;

      int digit;
      // Only the lowest five digits are kept: 1234 is stored as 4,3,2,1,0 and drawn as 01234.
      for(int i = 0; i < 5; ++i) {
         digit = score % 10;
         score /= 10;
         this.hudDigitValues[i] = digit;
      }

      for(int i = 0; i < 5; ++i) {
         // Digits are drawn from the most significant one, 6 pixels apart, ending at the right
         // edge of the view.
         this.hudDigits.setFrame(this.hudDigitValues[5 - i - 1]);
         this.hudDigits.draw(g, digitsLeft + i * digitSpacing, topY);
      }

      // The digit sprite's frame is the count itself, so lives and boosts show as a single digit.
      this.hudDigits.setFrame(Nemo.lives);
      this.hudDigits.draw(g, 16 + this.viewWidth / 2, topY);
      this.hudLivesIcon.draw(g, 16 + this.viewWidth / 2 - 2 - this.hudLivesIcon.getFrameWidth(), topY);
      this.hudDigits.setFrame(Nemo.boosts);
      this.hudDigits.draw(g, 10 + this.viewWidth / 2 - this.hudLivesIcon.getFrameWidth() - 4, topY);
      this.hudBoostIcon.draw(g, 10 + this.viewWidth / 2 - this.hudLivesIcon.getFrameWidth() - 4 - 2 - this.hudBoostIcon.getFrameWidth(), topY);
      // Clamped so that an expired timer shows 000.
      long remainingTime = Nemo.timerEnd - Nemo.timerNow;
      if (remainingTime < 0L) {
         remainingTime = 0L;
      }

      int remainingSeconds = (int)(remainingTime / 1000L);
      int timeDigits = 3;
      int timeRight = 18 + this.hudTimeLabel.getFrameWidth() / 2;

      // Three digits drawn right to left from timeRight: 125 seconds puts 5 at timeRight, 2 six
      // pixels to its left and 1 twelve pixels to its left.
      for(digit = 0; digit < timeDigits; ++digit) {
         int modulo = remainingSeconds % 10;
         this.hudDigits.setFrame(modulo);
         this.hudDigits.draw(g, timeRight - digit * 6, topY);
         remainingSeconds /= 10;
      }

      this.hudTimeLabel.draw(g, 0, topY);
   }

   /**
    * Entity contact is tested only while the player is in state 0 or 1; terrain is tested only in
    * state 0, at two points 15 and 30 pixels right of the draw position and 12 pixels down, in
    * 16.16.
    */
   private void checkCollisions() {
      for (int i = 0; i < this.entities.length; ++i) {
         Entity entity = this.entities[i];
         if (entity != null && entity != this.player
               && (this.player.state == 0 || this.player.state == 1)
               && entity.sprite.overlaps(this.player.sprite)) {
            entity.onPlayerContact(this.player);
         }
      }

      // Draw coordinates are compared in the layer's 16.16 units, as the shifted offsets below
      // show.
      int posX = this.player.getDrawX();
      int posY = this.player.getDrawY();
      if (this.player.state == 0
            && (this.scrollLayer.collidesAt(posX + (30 << 16), posY + (12 << 16))
               || this.scrollLayer.collidesAt(posX + (15 << 16), posY + (12 << 16)))) {
         this.player.activate();
      }
   }

   /**
    * Converts 16.16 world coordinates to whole screen pixels by subtracting both scroll offsets.
    */
   private void positionSprite(Entity entity) {
      int screenY = (entity.y >> 16) - (scrollLayer.scrollY >> 16);
      int screenX = (entity.x >> 16) - (scrollLayer.totalScroll >> 16);
      entity.sprite.setPosition(screenX, screenY);
   }

   private void positionSprites() {
      for (int i = 0; i < this.entities.length; ++i) {
         if (this.entities[i] != null) {
            this.positionSprite(this.entities[i]);
         }
      }
   }

   /**
    * An entity more than 24 pixels past the left edge is removed for good. The loop returns at the
    * first entity more than two view widths ahead, so entries after it are not updated this frame.
    */
   private void updateEntities() {
      for (int i = 0; i < this.entities.length; ++i) {
         Entity entity = this.entities[i];
         if (entity != null) {
            // The difference is taken in 16.16 before shifting, so it is in pixels relative to the
            // left of the view.
            int relativeX = (entity.x - this.scrollLayer.totalScroll) >> 16;
            if (relativeX < -24) {
               this.entities[i] = null;
               this.spriteList.remove(entity.sprite);
               entity.sprite.setVisible(false);
            } else {
               if (relativeX > 2 * this.viewWidth) {
                  return;
               }

               // Pickups on sprite 11 or 12 in Hopper mode 4 are collected and stay hidden; the cast
               // expects such an entity to be a Hopper.
               boolean isCollected = (entity.sprite.spriteIndex == 12 || entity.sprite.spriteIndex == 11)
                     && ((Hopper)entity).mode == 4;
               // Hidden sprites are shown and added to the draw list once; collected pickups stay
               // hidden.
               if (!entity.sprite.isVisible() && !isCollected) {
                  entity.sprite.setVisible(true);
                  this.spriteList.add(entity.sprite);
               }

               entity.update();
            }
         }
      }
   }

   /**
    * The entities array itself is kept but emptied, so it must already exist from an earlier
    * loadLevel.
    */
   public final void unloadLevel() {
      this.scrollLayer = null;
      this.midlet.currentMenu = null;
      this.spriteList = null;
      this.hudBoostIcon = null;
      this.hudDigits = null;
      this.hudPickupIcon = null;
      this.hudTimeLabel = null;
      this.player = null;
      this.levelData = null;
      this.gameConstData = null;
      this.levelOffsets = null;
      this.columnHeights = null;
      Sprite.releaseCache();

      for (int i = 0; i < this.entities.length; ++i) {
         this.entities[i] = null;
      }
   }

   /**
    * Awards distance points, runs collisions, then checks in order for level completion, no lives
    * left and time out. Completion wins if several hold in the same frame.
    */
   public final void checkLevelState() {
      if (this.midlet.state == 2) {
         // Adds 5 points each time the scroll has advanced more than tileWidth pixels since the
         // last award. The shift binds before the comparison.
         if ((this.player.state == 0 || this.player.state == 1)
               && (this.scrollLayer.totalScroll - this.lastScrollTrigger) >> 16 > this.midlet.tileWidth) {
            this.lastScrollTrigger = this.scrollLayer.totalScroll;
            Nemo.score += 5;
         }

         if (this.midlet.collisionsEnabled) {
            this.checkCollisions();
         }

         // The level ends when totalScroll reaches (mapWidth - bufferWidth) << 16; the shift
         // applies to the whole difference.
         if (this.scrollLayer.totalScroll >= this.scrollLayer.mapWidth - this.scrollLayer.bufferWidth << 16) {
            this.unloadLevel();
            // Bonus is 500 times the level number plus a point per tenth of a second left: the
            // first level with 42.3 seconds left adds 500 + 423.
            Nemo.score += 500 * (this.levelIndex + 1);
            Nemo.score += (int)((Nemo.timerEnd - Nemo.timerNow) / 100L);
            this.setTimeLimit(9000L);
            this.showMessage(2);
            Nemo.playSound(1);
            this.setNextState(3);
         } else if (Nemo.lives <= 0) {
            this.unloadLevel();
            this.setTimeLimit(9000L);
            this.showMessage(1);
            this.setNextState(3);
         } else if (Nemo.timerEnd - Nemo.timerNow < 0L) {
            this.unloadLevel();
            this.setTimeLimit(9000L);
            this.showMessage(1);
            this.setNextState(3);
         }
      }

   }

   /**
    * Draws the scroll layer, then sprites, then the HUD, all inside the translated band.
    */
   public final void renderGame(Graphics g) {
      g.translate(this.offsetX, this.offsetY);
      this.player.sprite.setPosition(this.player.getX(), this.player.getY());
      this.positionSprites();
      this.scrollLayer.draw(g);
      this.spriteList.drawAll(g, 0, 0);
      this.drawHud(g);
      // Blacks out the letterbox above and below the 144-pixel band, in translated coordinates.
      if (this.offsetY > 0) {
         g.setColor(0);
         g.fillRect(0, -this.offsetY, this.screenWidth, this.offsetY);
         g.fillRect(0, 144, this.screenWidth, this.offsetY);
      }

   }

   /**
    * Any recorded key leaves the title and opens the main menu with New Game.
    */
   public final void onAnyKey() {
      if (this.midlet.keyState != 0) {
         this.midlet.keyState = 0;
         this.showMainMenu(false);
      }
   }

   /**
    * The image is centred on half its height; on frames 26 to 49 of every 50 it is raised by a
    * further half height, which makes it jump up and down.
    */
   public final void drawTitle(Graphics g) {
      if (this.titleImage == null) {
         return;
      } else {
         int x = (this.screenWidth - this.titleImage.getWidth()) / 2;
         int y = (this.screenHeight - (this.titleImage.getHeight() / 2)) / 2;
         if (this.frameCounter % 50 > 25) {
            y -= this.titleImage.getHeight() / 2;
         }

         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(0xffffff);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         g.drawImage(this.titleImage, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Runs every frame in states 3 and 10 and does nothing until drawMessage has pushed
    * messageOffset past the end.
    */
   public final void updateMessage() {
      // messageType, given to showMessage, picks what follows once the message has scrolled
      // away.
      if (this.transitionDone()) {
         // Clearing the images keeps paint from drawing the old message while the next state
         // starts.
         this.messageImages[0] = null;
         this.messageImages[1] = null;
         switch (this.messageType) {
            case 0:
               this.loadLevel(this.levelIndex);
               this.setNextState(2);
               break;
            case 1:
               // A rank above -1 means the score earns a place in the high-score table.
               if (this.midlet.rankOf(Nemo.score) > -1) {
                  this.showScoreMessage();
               } else {
                  this.resetToTitle();
               }
               break;
            case 2:
               ++this.levelIndex;
               // levelIndex 4 means all four levels have been played.
               if (this.levelIndex != 4) {
                  this.showLevelIntro();
               } else if (this.midlet.rankOf(Nemo.score) > -1) {
                  this.showScoreMessage();
               } else {
                  this.resetToTitle();
               }
               break;
            case 3:
               // Rows use action 64, and state 16 puts updateScreen into name entry.
               this.showScoreScreen(64);
               this.setNextState(16);
               break;
            case 4:
               this.midlet.saveScores(this.midlet.scoreStore, "???");
               this.resetToTitle();
         }
      }

   }

   /**
    * Up and down change the letter, left and right move the cursor; it returns false when none of
    * those bits is set.
    */
   private boolean handleNameEntry(MenuScreen menu) {
      boolean processed = true;
      if ((this.midlet.keyState & 2) != 0) {
         this.midlet.nextLetter();
      } else if ((this.midlet.keyState & 4) != 0) {
         this.midlet.previousLetter();
      } else if ((this.midlet.keyState & 8) != 0) {
         this.midlet.cursorLeft();
      } else if ((this.midlet.keyState & 16) != 0) {
         this.midlet.cursorRight();
      } else {
         processed = false;
      }

      return processed;
   }

   /**
    * Acts only when keyState differs from lastInput, so a held key counts once. The cursor blink
    * runs before that check, on every third frame in state 16.
    */
   public final void updateScreen(MenuScreen menu) {
      if (this.midlet.state == 16 && this.frameCounter % 3 == 0) {
         this.midlet.blinkCursor();
         this.midlet.currentMenu.needsRedraw = true;
      }

      if (this.midlet.keyState == this.lastInput) {
         return;
      }

      if (this.midlet.state == 16 && this.handleNameEntry(this.midlet.currentMenu)) {
         this.midlet.currentMenu.needsRedraw = true;
      }

      // Outside state 15 the 2048 key counts as a select key
      if ((this.midlet.keyState & 2048) != 0 && this.midlet.state != 15) {
         this.midlet.keyState = 1024;
      }

      this.lastInput = this.midlet.keyState;
      // In state 15 the 2048 key leaves any menu for the main menu.
      if ((this.midlet.keyState & 2048) != 0) {
         if (this.titleImage != null) {
            this.showMainMenu(false);
         } else {
            this.showMainMenu(true);
         }
      } else if ((this.midlet.keyState & 2) != 0) {
         menu.selectPrevious();
      } else if ((this.midlet.keyState & 4) != 0) {
         menu.selectNext();
      } else if ((this.midlet.keyState & 512) != 0 || (this.midlet.keyState & 1024) != 0) {
         switch (menu.getSelectedAction()) {
            // Back actions go to the main menu, offering Continue only when titleImage is null,
            // that is when a game is under way.
            case -1:
            case 63:
               if (this.titleImage != null) {
                  this.showMainMenu(false);
                  break;
               }
               this.showMainMenu(true);
               break;
            case 0:
               // Continue goes straight to state 2, with no wipe.
               Nemo.resumeTimer();
               this.midlet.state = 2;
               break;
            case 1:
               // Clearing titleImage marks the game as started, so later menus offer Continue.
               this.titleImage = null;
               this.showLevelIntro();
               break;
            case 2:
               this.showAbout();
               break;
            case 3:
               this.showInstructions();
               break;
            case 4:
               this.showScoreScreen(63);
               break;
            case 5:
               // Returns right away, since the midlet is being shut down.
               this.midlet.destroyApp(false);
               this.midlet.notifyDestroyed();
               return;
            case 6:
               Nemo.vibration = 1;
               if (this.titleImage != null) {
                  this.showMainMenu(false);
                  break;
               }
               this.showMainMenu(true);
               break;
            case 7:
               Nemo.vibration = 0;
               if (this.titleImage != null) {
                  this.showMainMenu(false);
                  break;
               }
               this.showMainMenu(true);
               break;
            case 8:
               this.showLevelName();
               break;
            case 9:
               this.showOptionsMenu();
               break;
            case 10:
               this.showSoundMenu();
               break;
            case 11:
               this.showVibrationMenu();
               break;
            case 12:
               Nemo.sound = 1;
               Nemo.playSound(0);
               if (this.titleImage != null) {
                  this.showMainMenu(false);
                  break;
               }
               this.showMainMenu(true);
               break;
            case 13:
               Nemo.sound = 0;
               if (this.titleImage != null) {
                  this.showMainMenu(false);
                  break;
               }
               this.showMainMenu(true);
               break;
            case 64:
               this.midlet.confirmEntry();
               this.showEndMessage();
               break;
            default:
               break;
         }
      }
   }

   public final boolean hasInput() {
      return this.midlet.keyState != 0;
   }

   /**
    * True once messageOffset exceeds messageHeight + 30. drawMessage sets the offset to
    * messageHeight + 32 on finishing or skipping: with messageHeight 40 that gives 40 - 72 + 30 =
    * -2.
    */
   public final boolean transitionDone() {
      return this.messageHeight - this.messageOffset + 30 < 0;
   }

   /**
    * messageHeight is how far the portrait, a 6-pixel gap and the text overflow the canvas. The
    * text waits 8 frames and then scrolls 3/4 pixel per frame: frame 20 gives (12 * 3) >> 2 = 9.
    */
   public final void drawMessage(Graphics g) {
      this.messageHeight = this.messageImages[0].getHeight() + 6 + this.messageImages[1].getHeight() - this.canvasHeight;
      ++this.messageTimer;
      this.messageOffset = this.messageTimer > 8 ? (this.messageTimer - 8) * 3 >> 2 : 0;
      // keyState is cleared once, at frame 8; a key seen after frame 4 skips the message.
      if (this.messageTimer == 8) {
         this.midlet.keyState = 0;
      }

      boolean stillShowing;
      // Overflowing content scrolls until 16 pixels past its end; content that fits is shown for
      // 25 frames.
      if (this.messageHeight > 0) {
         stillShowing = this.messageOffset <= 16 + this.messageHeight;
      } else {
         stillShowing = this.messageTimer <= 25;
      }

      // Finishing or skipping draws nothing this frame and makes transitionDone true for the next
      // updateMessage.
      if (!stillShowing || this.messageTimer > 4 && this.hasInput()) {
         this.messageOffset = this.messageHeight + 32;
      } else {
         // When the content fits, the negative spare space is halved and the offset is clamped to
         // it. A lone image drawn at -offset is then centred: 80 spare pixels place it 40 pixels
         // down.
         if (this.messageHeight < 0) {
            this.messageHeight >>= 1;
         }

         if (this.messageOffset > this.messageHeight) {
            this.messageOffset = this.messageHeight;
         }

         if (this.messageImages[1] == null) {
            g.drawImage(this.messageImages[0], 0, -this.messageOffset, Graphics.TOP | Graphics.LEFT);
         } else {
            g.drawImage(this.messageImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            // White fill below the portrait forms the text box.
            g.fillRect(0, this.messageImages[0].getHeight(), this.canvasWidth, this.canvasHeight);
            int textHeight = this.messageImages[1].getHeight() + 2;
            // The text box is no taller than the space below the portrait.
            int remainingHeight = this.canvasHeight - 1 - this.messageImages[0].getHeight();
            if (remainingHeight < textHeight) {
               textHeight = remainingHeight;
            }

            g.setColor(0);
            g.drawRect(0, this.messageImages[0].getHeight(), this.canvasWidth - 1, 1);
            // The clip keeps the scrolling text inside the box border.
            g.setClip(2, this.messageImages[0].getHeight() + 2, this.canvasWidth - 3, textHeight - 3);
            int offsetDelta = this.messageOffset > 0 ? this.messageOffset : 0;
            g.drawImage(this.messageImages[1], 2, this.messageImages[0].getHeight() + 3 - offsetDelta, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * Frame order: pause check, scroll speed, input, player step, vertical follow, entities,
    * horizontal scroll, then timer.
    */
   public final void updateGame() {
      // Only keyState exactly equal to 1024 or 2048 pauses; combined with other bits it does not.
      if (this.midlet.keyState == 1024 || this.midlet.keyState == 2048) {
         // The menu acts on changes of keyState only, so the held pause key does not choose Continue.
         this.lastInput = this.midlet.keyState;
         this.showMainMenu(true);
         return;
      }

      if (this.player.state != 2 && this.midlet.state == 2) {
         int x = this.player.x;
         // scrollStep is 16.16 fixed point: 2, 4 or 8 pixels per frame. Scrolling is slower while
         // the player is under 1/8 or 1/4 of the view width.
         if (x < this.viewWidth / 8) {
            this.scrollStep = 2 << 16;
         } else if (x < this.viewWidth / 4) {
            this.scrollStep = 4 << 16;
         } else {
            this.scrollStep = 8 << 16;
         }
      } else {
         // Scrolling stops while the player is in state 2 or the game is not in state 2.
         this.scrollStep = 0;
      }

      this.applyInput();
      this.player.stepWithLayer(this.scrollLayer);
      int worldY = this.player.y << 16;
      // scrollY follows the player's y converted to 16.16, kept between 0 and maxScroll.
      this.scrollLayer.scrollY = Math.max(0, Math.min(this.maxScroll, worldY));
      this.updateEntities();
      this.scrollLayer.scroll(this.scrollStep);
      Nemo.updateTimer();
   }

   /**
    * Synchronized so the frame's logic and drawing are not run twice at once.
    */
   public final synchronized void paint(Graphics g) {
      switch(this.midlet.state) {
      case 0:
         this.onAnyKey();
         // onAnyKey may have switched to a menu, in which case the title is not drawn; the case
         // then falls through to the break.
         if (this.midlet.state == 0) {
            this.drawTitle(g);
         }
      case 1:
      default:
         break;
      case 2:
         this.updateGame();
         // updateGame may have opened the pause menu, so rendering is skipped then.
         if (this.midlet.state == 2) {
            this.renderGame(g);
            // Runs after drawing, and may unload the level and move to state 14.
            this.checkLevelState();
         }
         break;
      case 3:
      case 10:
         this.updateMessage();
         // Nothing is drawn when the portrait is missing, including after updateMessage has
         // cleared the images.
         if (this.messageImages[0] != null) {
            this.drawMessage(g);
         }
         break;
      case 14:
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(0xffffff);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         // One white frame, then the pending state takes over.
         this.midlet.state = this.midlet.nextState;
         break;
      case 15:
         if (this.midlet.currentMenu != null) {
            this.updateScreen(this.midlet.currentMenu);
            this.midlet.currentMenu.draw(g);
         }
         break;
      case 16:
         if (this.midlet.currentMenu != null) {
            this.updateScreen(this.midlet.currentMenu);
            // Name entry redraws on every frame so the cursor blink shows.
            this.midlet.currentMenu.needsRedraw = true;
            this.midlet.currentMenu.draw(g);
         }
      }

   }

   /**
    * Resets the scroll timing and builds the portrait and text images for the given message type.
    */
   public final void showMessage(int messageType) {
      this.messageTimer = 0;
      this.messageType = messageType;
      messageHeight = 0;
      this.messageOffset = 0;
      this.canvasWidth = this.screenWidth;
      this.canvasHeight = this.screenHeight;

      try {
         int imageIndex = 0;
         // Types 0, 1, 3 and 4 use the first portrait; type 2 uses the one after the level index,
         // so level index 1 picks imagePaths[2].
         if (messageType != 0 && messageType != 1 && messageType != 3 && messageType != 4) {
            imageIndex = this.levelIndex + 1;
         }

         this.messageImages[0] = Image.createImage(this.imagePaths[imageIndex]);
      } catch (Exception exception) {
      }

      switch (messageType) {
         case 0:
            // Level name
            this.messageImages[1] = this.renderText("\"" + this.midlet.levelNames[this.levelIndex] + "\"", this.canvasWidth - 4);
            break;
         case 1:
            // Level failed text
            this.messageImages[1] = this.renderText("\"" + this.midlet.strings.getText(this.failedTextIndices[this.levelIndex]) + "\"", this.canvasWidth - 4);
            break;
         case 2:
            // Level complete text
            this.messageImages[1] = this.renderText("\"" + this.midlet.strings.getText(this.completedTextIndices[this.levelIndex]) + "\"", this.canvasWidth - 4);
            break;
         case 3:
            // Final score text
            this.messageImages[1] = this.renderText("\"" + this.midlet.strings.getText(11) + " " + Nemo.score + ". \"", this.canvasWidth - 4);
            break;
         case 4:
            // Closing text
            this.messageImages[1] = this.renderText("\"" + this.midlet.strings.getText(20) + "\"", this.canvasWidth - 4);
            break;
         // Any other type shows fixed text.
         default:
            this.messageImages[1] = this.renderText("\"CD\"", this.canvasWidth - 4);
      }
   }

   public final Image createSolidImage(int width, int height, int color) {
      Image image = Image.createImage(width, height);
      Graphics g = image.getGraphics();
      g.setColor(color);
      g.fillRect(0, 0, width, height);
      return image;
   }

   /**
    * Word-wraps text in the small system font to maxWidth and returns it as black text on white.
    * Text that fits returns a one-line image.
    */
   public final Image renderText(String text, int maxWidth) {
      this.messageText = text;
      this.messageWidth = maxWidth;
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      Image textImage;
      if (font.stringWidth(text) > maxWidth) {
         int lineCount = -1;
         char[] textChars = text.toCharArray();
         int textLength = text.length();
         int spaceWidth = font.charWidth(' ');
         int wCharWidth = font.charWidth('W');
         // Line capacity is estimated with the width of 'W' plus a margin of 4.
         int maxLines = textLength * wCharWidth / maxWidth + 4;
         int[] wordStarts = new int[maxLines];
         int[] lineWidths = new int[maxLines - 1];
         // wordStarts[i] holds the index just before line i's first character; -1 for the first
         // line.
         wordStarts[0] = -1;
         int currentWordWidth = 0;

         for(int i = 0; i < textLength; ++i) {
            if (textChars[i] != ' ') {
               currentWordWidth += font.charWidth(textChars[i]);
            }

            // A word ends at a space or at the last character.
            if (i == textLength - 1 || textChars[i] == ' ') {
               // The word joins the current line if it fits with a space: with maxWidth 100, space
               // 3 and words of 40, the second word makes 83 and the third, needing 126, starts a
               // new line.
               if (lineCount != -1 && lineWidths[lineCount] + currentWordWidth + spaceWidth <= maxWidth) {
                  lineWidths[lineCount] += spaceWidth;
               } else {
                  ++lineCount;
               }

               lineWidths[lineCount] += currentWordWidth;
               // At the last character the end is i + 1, so substring keeps that character;
               // otherwise it is the space, skipped by the +1 of the next line.
               wordStarts[lineCount + 1] = i == textLength - 1 ? i + 1 : i;
               currentWordWidth = 0;
            }
         }

         int fontHeight = font.getHeight();
         // Lines are fontHeight + 1 apart, with 15 extra pixels at the bottom.
         textImage = Image.createImage(maxWidth, (lineCount + 1) * (fontHeight + 1) - 1 + 15);
         Graphics imgGraphics = textImage.getGraphics();
         imgGraphics.setColor(0xffffff);
         imgGraphics.fillRect(0, 0, maxWidth, textImage.getHeight());
         imgGraphics.setColor(0);
         imgGraphics.setFont(font);

         for(int i = 0; i <= lineCount; ++i) {
            imgGraphics.drawString(text.substring(wordStarts[i] + 1, wordStarts[i + 1]), 0, i * (fontHeight + 1), Graphics.TOP | Graphics.LEFT);
         }
      } else {
         textImage = this.createSolidImage(maxWidth, font.getHeight(), 0xffffff);
         Graphics imgGraphics = textImage.getGraphics();
         imgGraphics.setFont(font);
         imgGraphics.setColor(0);
         imgGraphics.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      return textImage;
   }
}
