/*
 * Runs one maze game screen and its menus. Each level's map is read from a resource into a byte
 * grid, which gets a border ring, and the grid is baked once into an off-screen image that every
 * painter draws at the shared camera offset. A byte game state picks what tick advances: play,
 * pause, the wait after a death, the ready delay, the level intro, the wait after the intro, the
 * ending or the overview. paint picks the matching painter. Keys set pressedAction, which the
 * update methods read. movePlayer moves the player between 12-pixel cells and calls finishStep on
 * each arrival. finishStep scores targets, patches the baked image and may start tiles sliding
 * through dropTiles.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Takes the whole display with no soft-key commands of its own, so keyPressed sends two raw key
 * codes to the main menu. As command listener for the shared menu forms, it also runs menu
 * navigation.
 */
public class MazeCanvas extends FullCanvas implements CommandListener {

    /**
     * Indexed by level index. The level list shows entries 0 to maxLevel, and completeLevel moves
     * to the ending after index 14, so all 15 entries are reachable.
     */
    public static final String[] levelNames = {"Легкий снег", "Исландия", "Потерянный в лесу", "Ищи, ищи, крошка",
                               "Крысиные бега", "Кто ты?", "В начало и снова назад", "Рукавица", "Рыжее нападение",
                               "Котелок", "Терпение", "Снежки в изобилии", "Беги, Форрест", "Удачи!", "С Новым Годом"};
    /**
     * Read by vibrate on every call, so a change applies at once.
     */
    public static boolean vibrationEnabled;
    public static boolean soundEnabled;
    /**
     * Controls sounds 6 and 9 in playSound; soundEnabled controls every other index.
     */
    public static boolean musicEnabled;
    /**
     * Highest level index the player may pick from the level list. updateIntro raises it and
     * stores it through MenuCanvas.saveLevels.
     */
    public static byte maxLevel = 0;
    /**
     * Passed to startLevel when the canvas is built.
     */
    public static byte initialLevel = 0;
    private Command backCommand = new Command("Назад", Command.BACK, 1);
    private List levelList;
    /**
     * Maps a grid value to an index into smallTiles for the overview, for example grid value 0 to
     * smallTiles[3] and grid value 6 to smallTiles[0]. It has 18 entries, so grid values 0 to 17
     * can be drawn.
     */
    public static final byte[] tileIndexMap = new byte[] {3, 1, 2, 5, 4, 6, 0, 7, 8, 9, 10, 11, 12, 13, 14, 0, 0, 0};

    public short screenWidth;
    public short screenHeight;
    /**
     * Set in loadMap to the full screen width and the screen height minus the panel image height.
     * The panel sits directly below this viewport.
     */
    public short viewWidth;
    public short viewHeight;
    public short viewX;
    public short viewY;
    public short halfViewWidth;
    public short halfViewHeight;
    public short panelX;
    public short panelY;
    public short panelWidth;
    public short panelHeight;
    /**
     * Added to the player position when loadMap centres the first camera, so the camera aims at
     * the middle of the 12-pixel player cell rather than its corner.
     */
    public short mapMarginX;
    public short mapMarginY;
    
    /**
     * These include the two border cells that loadMap adds, so the interior read from the file is
     * mapCols - 2 by mapRows - 2. Both are bytes, so the code relies on the file dimensions plus
     * two fitting in a byte.
     */
    public byte mapCols;
    public byte mapRows;
    public Random random;
    private Font hudFont;
    /**
     * Filled in the constructor with two sets of three frames and two sets of four frames, all cut
     * from the tile sheet.
     */
    public PixelImage[][][] actorFrames;
    /**
     * Indexed directly by grid value in renderMap and finishStep. Index 6 is drawn under every
     * cell as a backing and is also used to paint cleared cells.
     */
    public PixelImage[] mapTiles;
    public PixelImage[] smallTiles;
    /**
     * paintGame cycles these every 200 ms once all targets are filled. Entry 0 is the same object
     * as mapTiles[3], so completeLevel can show the resting exit tile again.
     */
    public PixelImage[] exitFrames;
    public PixelImage [] sparkFrames;
    public PixelImage risingItemTile;
    public Image gameOverImage;
    public Image readyImage;
    public Image endImage;
    public Image panelImage;
    /**
     * Draws into mapImage. finishStep, paintGame and completeLevel draw through it, so their
     * changes stay in the baked map until renderMap rebuilds it.
     */
    public Graphics bufferGraphics;
    private CavemanMidlet midlet;
    /**
     * Indexed as grid[column][row].
     */
    public byte[][] grid;
    /**
     * tick acts on 1 (play), 2 (paused), 3 (wait after a death), 4 (ready delay), 5 (intro), 6
     * (wait after the intro), 7 (ending) and 8 (overview). No branch handles -1, which ends the
     * game.
     */
    public byte gameState;
    
    /**
     * Lags one level behind during the intro: startLevel stores level - 1 and showLevelIntro loads
     * map levelIndex + 1. addLevelEntry increments it after the intro, so during play it equals
     * the number of the loaded map file, which retryLevel reloads.
     */
    private short levelIndex;
    private int targetsFilled;
    private int targetCount;
    private int score = 0;
    public int moveDelay = 200; 
    public byte lives;
    /**
     * Pixel coordinates of the exit cell; both are multiples of 12.
     */
    private short[] exitPos = new short[2];
    /**
     * Timestamp that the timed states (3, 4, 6 and 7) and the overview blink measure elapsed time
     * from.
     */
    public long stateStartTime = 0;
    /**
     * Set by keyPressed and cleared by keyReleased or by the code that uses it. It stays set while
     * a key is held, so movement and overview scrolling repeat on every tick. -1 means no action.
     */
    private int pressedAction;
    
    public  Vector walkers;
    public  Vector slidingTiles = null;
    public  Vector risingItems = null;
    
    private byte exitFrameIndex = 0;
    private long lastFrameTime;
    
    /**
     * The intro panel starts fully off the left edge (x equals minus its width) and slides right
     * until x reaches viewWidth.
     */
    private int introPanelX;
    private int introPanelY;
    private int introPanelWidth;
    private int introPanelHeight;
    
    private Display display;

    
    /**
     * scrollTargetY is the player y the intro fall stops at. scrollOffsetY keeps the camera y
     * computed by loadMap, so the intro can restore it after its temporary shift.
     */
    public int scrollTargetY;
    public int scrollOffsetY;
    
    /**
     * paintOverview checks this. The blink step clears it so a repaint redraws only the marker
     * cell instead of the whole mini map.
     */
    private boolean renderEnabled = true;
    private boolean markerVisible = true;
    
    /**
     * Overview sizes and player position at 6 pixels per cell, half the 12 pixels used in play.
     */
    private short mapPixelWidth;
    private short mapPixelHeight;
    private int cameraX;
    private int cameraY;
    private short heroPixelX;
    private short heroPixelY;
    
    /**
     * When set, paintGame repaints the panel; paintPanel clears it. This keeps the score and lives
     * text from being redrawn on every frame.
     */
    private boolean hudDirty = false;
    private boolean wasPaused = false;
    
	/**
	 * The intro landing shake sets shakeX alternately to -2 and 2; paintIntro adds shakeX and
	 * shakeY to the map position.
	 */
	public int shakeX = 0;
	public int shakeY = 0;
	public int shakeCount = 0;
	
	/**
	 * Once set, paint shows only endImage, and the next key press in updateEnding ends the game.
	 */
	private  boolean finished = false;
	
    /**
     * When set, the next paint runs paintStatus (full map, panel and any overlay) instead of the
     * painter for the current state, then clears it.
     */
    private  boolean needsRedraw = false;
    
    /**
     * Indices 0 to 9, filled by loadSounds; a slot stays null if its resource failed to load.
     */
    public  static Sound[] sounds;
    /**
     * Entries 0 to 11 are 12-pixel frames: 0, 3, 6 and 9 are standing frames, and each is followed
     * by its two walking frames. Entries 12 and 13 are 24-pixel frames from angel.png, used while
     * dying.
     */
    public PixelImage[] playerSprites; 
    public int[] playerPos = new int[2];
    
    /**
     * Pixels moved per tick, so one 12-pixel cell takes six ticks; with a step of 2 every stop
     * lands exactly on a multiple of 12.
     */
    public byte moveStep = 2;
    public byte playerFrame;
    public byte moveDirection;
    /**
     * 0 means normal movement and 1 means dying; only triggerDeath sets 1, and placePlayer resets
     * it.
     */
    public byte playerMode;
    
    /**
     * The intro uses frameTimer to pace frame changes; while dying it marks when the death began.
     * animTimer paces the dying frame flip.
     */
    public long frameTimer;
    public long animTimer;

    public Image mapImage;
    public int mapImageWidth;
    public int mapImageHeight;
    /**
     * Pixel offset at which the baked map is drawn. It is zero or negative when the map is larger
     * than the viewport and positive when the map is centred inside it.
     */
    public int viewOffsetX;
    public int viewOffsetY;
    /**
     * Screen position of the map's right and bottom edges. panRight and panDown use them to tell
     * whether more map lies past the viewport.
     */
    public int viewRight;
    public int viewBottom;
    /**
     * The point the camera tries to keep at the viewport centre. The pan methods move it with the
     * player even when the camera is clamped.
     */
    public int targetX;
    public int targetY;
    
    /**
     * Cuts every sprite from the resource sheets, loads the overlay images, registers as listener
     * for the menu screens and starts initialLevel. Any resource load failure is thrown to the
     * caller.
     */
    public MazeCanvas(CavemanMidlet midlet) throws Exception {
		System.gc();
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        random = new Random();
        hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        screenWidth = (short)getWidth();
        screenHeight = (short)getHeight();

        // Adds a back command to the shared main menu, so the menu can return to this canvas;
        // commandAction handles it.
        MenuCanvas.mainMenu.addCommand(backCommand);
        MenuCanvas.mainMenu.setCommandListener(this);
        MenuCanvas.settingsForm.setCommandListener(this);
        MenuCanvas.aboutForm.setCommandListener(this);                
        MenuCanvas.instructionsForm.setCommandListener(this);                
        

        
        PixelImage smallTilesImage = new PixelImage("/resources/smalltiles.png");
        smallTiles = new PixelImage[15];
        
        for (byte i = 0; i < 15; i++) {
            smallTiles[i] = new PixelImage(smallTilesImage, i, 0, 6, 6, 0, 0);
        }
        
        smallTilesImage = null;
                
        PixelImage tiles = new PixelImage("/resources/tiles.png");
        
        mapTiles = new PixelImage[15];
        
        mapTiles[0] = new PixelImage(tiles, 7, 2, 12, 12, 0, 0);
        mapTiles[1] = new PixelImage(tiles, 9, 2, 12, 12, 0, 0);
        mapTiles[2] = new PixelImage(tiles, 10, 2, 12, 12, 0, 0);
        mapTiles[3] = new PixelImage(tiles, 11,  3, 12, 12, 0, 0);
        mapTiles[4] = new PixelImage(tiles, 11,  2, 12, 12, 0, 0);
        mapTiles[5] = new PixelImage(tiles,  7, 1, 12, 12, 0, 0);
        mapTiles[6] = new PixelImage(tiles, 8, 2, 12, 12, 0, 0);
        mapTiles[7] = new PixelImage(tiles, 0, 3, 12, 12, 0, 0);
        mapTiles[8] = new PixelImage(tiles, 1, 3, 12, 12, 0, 0);
        mapTiles[9] = new PixelImage(tiles, 2, 3, 12, 12, 0, 0);
        mapTiles[10] = new PixelImage(tiles, 3, 3, 12, 12, 0, 0);
        mapTiles[11] = new PixelImage(tiles, 4, 3, 12, 12, 0, 0);
        mapTiles[12] = new PixelImage(tiles, 5, 3, 12, 12, 0, 0);
        mapTiles[13] = new PixelImage(tiles, 6, 3, 12, 12, 0, 0);
        mapTiles[14] = new PixelImage(tiles, 7, 3, 12, 12, 0, 0);
        
        risingItemTile = new PixelImage(tiles, 11, 1, 12, 12, 0, 0);

        
        // Entry 0 reuses the resting exit tile, so the animation starts and ends on the tile the
        // baked map already shows.
        exitFrames = new PixelImage[4];
        exitFrames[0] = mapTiles[3];
        exitFrames[1] = new PixelImage(tiles, 8, 3, 12, 12, 0, 0);
        exitFrames[2] = new PixelImage(tiles, 9, 3, 12, 12, 0, 0);
        exitFrames[3] = new PixelImage(tiles, 10, 3, 12, 12, 0, 0);
        
        sparkFrames = new PixelImage[3];
        
        sparkFrames[0] = new PixelImage(tiles, 8, 1, 12, 12, 0, 0);
        sparkFrames[1] = new PixelImage(tiles, 9, 1, 12, 12, 0, 0);
        sparkFrames[2] = new PixelImage(tiles, 10, 1, 12, 12, 0, 0);

        actorFrames = new PixelImage[2][2][];
        actorFrames[0][0] = new PixelImage[3];
        actorFrames[0][0][0] = new PixelImage(tiles, 0, 1, 12, 12, 0, 0);
        actorFrames[0][0][1] = new PixelImage(tiles, 1, 1, 12, 12, 0, 0);
        actorFrames[0][0][2] = new PixelImage(tiles, 2, 1, 12, 12, 0, 0);

        actorFrames[0][1] = new PixelImage[4];
        actorFrames[0][1][0] = new PixelImage(tiles, 3, 1, 12, 12, 0, 0);
        actorFrames[0][1][1] = new PixelImage(tiles, 4, 1, 12, 12, 0, 0);
        actorFrames[0][1][2] = new PixelImage(tiles, 5, 1, 12, 12, 0, 0);
        actorFrames[0][1][3] = new PixelImage(tiles, 6, 1, 12, 12, 0, 0);

        actorFrames[1][0] = new PixelImage[3];
        actorFrames[1][0][0] = new PixelImage(tiles,0, 2, 12, 12, 0, 0);
        actorFrames[1][0][1] = new PixelImage(tiles,1, 2, 12, 12, 0, 0);
        actorFrames[1][0][2] = new PixelImage(tiles,2, 2, 12, 12, 0, 0);
        
        actorFrames[1][1] = new PixelImage[4];
        actorFrames[1][1][0] = new PixelImage(tiles, 3, 2, 12, 12, 0, 0);
        actorFrames[1][1][1] = new PixelImage(tiles, 4, 2, 12, 12, 0, 0);
        actorFrames[1][1][2] = new PixelImage(tiles, 5, 2, 12, 12, 0, 0);
        actorFrames[1][1][3] = new PixelImage(tiles, 6, 2, 12, 12, 0, 0);
        
    	playerSprites = new PixelImage[14];
        
    	playerSprites[0] = new PixelImage(tiles, 0, 0, 12, 12, 0, 0);
        playerSprites[1] = new PixelImage(tiles, 1, 0, 12, 12, 0, 0);
        
        playerSprites[2] = new PixelImage(tiles, 2, 0, 12, 12, 0, 0);
        playerSprites[3] = new PixelImage(tiles, 3, 0, 12, 12, 0, 0);
        
        playerSprites[4] = new PixelImage(tiles, 4, 0, 12, 12, 0, 0);
        playerSprites[5] = new PixelImage(tiles, 5, 0, 12, 12, 0, 0);
        
        playerSprites[6] = new PixelImage(tiles, 6, 0, 12, 12, 0, 0);
        playerSprites[7] = new PixelImage(tiles, 7, 0, 12, 12, 0, 0);

        playerSprites[8] = new PixelImage(tiles, 8, 0, 12, 12, 0, 0);
        playerSprites[9] = new PixelImage(tiles, 9, 0, 12, 12, 0, 0);
        
        playerSprites[10] = new PixelImage(tiles, 10, 0, 12, 12, 0, 0);
        playerSprites[11] = new PixelImage(tiles, 11, 0, 12, 12, 0, 0);

        tiles = null;

        PixelImage angel = new PixelImage("/resources/angel.png");
        
        playerSprites[12] = new PixelImage(angel, 0, 0, 24, 24, 0, 0);
        playerSprites[13] = new PixelImage(angel, 1, 0, 24, 24, 0, 0);
        
        angel = null;
        System.gc();

        readyImage = Image.createImage("/resources/ready.png");

        gameOverImage = Image.createImage("/resources/gameover.png");

        panelImage = Image.createImage("/resources/panel.png");
        
        mapMarginX = 6;
        mapMarginY = 6;
        
        // The panel size sets the viewport height in loadMap and the clip height in the painters,
        // so it is read before the first level loads.
        panelHeight = (short)panelImage.getHeight();
        panelWidth = (short)panelImage.getWidth();
        System.gc();
        // These static game links are set before startLevel, so they are in place before loadMap
        // creates the first Actor and before play creates SlidingTile and RisingItem objects.
        SlidingTile.setGame(this);
        RisingItem.setGame(this);
        Actor.setGame(this);
        
        startLevel(initialLevel);
    }
    
    /**
     * Called each time the canvas becomes visible again, for example after leaving the menu. The
     * next paint then redraws the map, panel and overlay in full instead of relying on what was on
     * screen before.
     */
    public void showNotify() {
        needsRedraw = true;
    }

    /**
     * Starts a new game at a level index with three lives and a zero score. For example,
     * startLevel(0) sets levelIndex to -1, so showLevelIntro loads map 0 and introduces level 1.
     */
    public void startLevel(int level) {
        finished = false;
        endImage = null;
        lives = 3;
        score = 0;
        levelIndex = (short)(level - 1);
        showLevelIntro();
        stateStartTime = System.currentTimeMillis();
    }

    /**
     * Synchronized with updateGame and updateIntro, so a menu choice cannot change state or reload
     * the map halfway through a game step. Main menu entries are matched by their text, not by
     * position.
     */
    public synchronized void commandAction(final Command c, final Displayable d) {
        if (c == backCommand) {
            // Returning from the menu resumes a paused game. stateStartTime is reset so a timed
            // state counts its delay again from now.
            if (gameState == 2) {
                gameState = 1;
            }
            stateStartTime = System.currentTimeMillis();
            Display.getDisplay(midlet).setCurrent(this);
        }
        else if (c == MenuCanvas.backCommand) {
            Display.getDisplay(midlet).setCurrent(MenuCanvas.mainMenu);
        } else if (c == MenuCanvas.okCommand) {
            MenuCanvas.saveSettings();
            Display.getDisplay(midlet).setCurrent(MenuCanvas.mainMenu);
        } else if (c == List.SELECT_COMMAND) {
            if (d == levelList) {
                if (levelList.getSelectedIndex() >= 0) {
                    startLevel(levelList.getSelectedIndex());
                }
                Display.getDisplay(midlet).setCurrent(this);
            } else {
                String item = MenuCanvas.mainMenu.getString(MenuCanvas.mainMenu.getSelectedIndex());
                
                // Replays by making the player die in normal play: movePlayer later calls
                // loseLife, which costs a life and reloads the level through retryLevel.
                if (item.equals("Переиграть уровень")) {
                    gameState = 1;
                    triggerDeath();
                    Display.getDisplay(midlet).setCurrent(this);
                } else if (item.equals(MenuCanvas.menuItems[0])) {
                    startLevel(0);
                    Display.getDisplay(midlet).setCurrent(this);
                } else if (item.equals(MenuCanvas.menuItems[1])) {
                    // One caption per unlocked level, from index 0 through maxLevel, each numbered
                    // from 1 and sharing the same icon.
                    String[] captions = new String[maxLevel + 1];
                    Image[] icons = new Image[maxLevel + 1];
                    for (int i = 0; i < maxLevel + 1; i++) {
                        icons[i] = MenuCanvas.levelIcon;
                        captions[i] = (i + 1) + " - " + levelNames[i];
                    }
                    levelList = new List("Выбор уровня", Choice.IMPLICIT, captions, icons);
                    levelList.addCommand(MenuCanvas.backCommand);
                    levelList.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(levelList);
                } else if (item.equals(MenuCanvas.menuItems[2])) {
                    midlet.highScores.showReturn(MenuCanvas.mainMenu);
                } else if (item.equals(MenuCanvas.menuItems[3])) {
                    Display.getDisplay(midlet).setCurrent(MenuCanvas.settingsForm);
                } else if (item.equals(MenuCanvas.menuItems[4])) {
                    Display.getDisplay(midlet).setCurrent(MenuCanvas.instructionsForm);
                } else if (item.equals(MenuCanvas.menuItems[5])) {
                    Display.getDisplay(midlet).setCurrent(MenuCanvas.aboutForm);
                } else if (item.equals(MenuCanvas.menuItems[6])) {
                    CavemanMidlet.quit();
                }
            }
        }
    }
    
    /**
     * Loads the next map, then sets up the intro: the name panel slides across, and the player
     * falls from above the viewport onto its start cell. Load errors are reported through
     * CavemanMidlet.showError and leave the state unchanged.
     */
    public void showLevelIntro() {
        try {
            loadMap((short)(levelIndex + 1));
            gameState = 5;
            // Keeps the camera y that loadMap chose, so updateIntro can restore it when the player
            // lands.
            scrollOffsetY = viewOffsetY;
            
            // If the start cell lies above the middle of the viewport, the camera is moved so the
            // start cell sits at the middle during the fall. This can make viewOffsetY positive
            // for a while.
            if (playerPos[1] + viewOffsetY < halfViewHeight) {
                viewOffsetY = halfViewHeight - playerPos[1];
            }
            scrollTargetY = playerPos[1];
            // A y of -viewOffsetY - 12 puts the 12-pixel sprite just above the top edge of the
            // viewport on screen.
            placePlayer(playerPos[0], -viewOffsetY - 12 );
            // Wide enough for the longer of the two panel lines plus 10 pixels, and tall enough
            // for two text lines with 4 pixels of padding each.
            introPanelWidth = Math.max(hudFont.stringWidth("Уровень" + (levelIndex + 2)), 
            		hudFont.stringWidth(levelNames[levelIndex + 1])) + 10;
            introPanelHeight = (hudFont.getHeight() + 4) * 2;
            introPanelX = -introPanelWidth;
            introPanelY = viewHeight / 2 - introPanelHeight / 2;
            needsRedraw = true;
            repaint();
        } catch (Exception e) {
            CavemanMidlet.showError("Failed to load level\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reads a map as two ints (columns and rows) followed by one byte per cell, column by column.
     * It then surrounds the grid with a border ring and pulls the marker cells out into objects.
     * Finally it resets the level counters and object lists, sizes the viewport and rebuilds the
     * baked image. For example, a 10 by 8 file gives a 12 by 10 grid with the file data in columns
     * 1 to 10 and rows 1 to 8.
     */
    public void loadMap(short level) throws Exception {
    	System.gc();
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/resources/" + level + ".map"));
        boolean scale = false;
        boolean border = true;
        try {
            mapCols = (byte)in.readInt();
            System.out.println(mapCols);
            mapRows = (byte)in.readInt();
            System.out.println(mapRows);
        
            mapCols += 2;
            mapRows += 2;
            // The border cells keep their zero value until the border step below overwrites them.
            grid = new byte[mapCols][mapRows];
            for (byte c = 1; c < mapCols - 1; c++) {
                for (byte r = 1; r < mapRows - 1; r++) {
                    grid[c][r] = in.readByte();
                
                    // A byte value of -1 in the file is stored as 6, the same value marker cells
                    // are turned into.
                    if (grid[c][r] == -1) {
                    	grid[c][r] = 6;
                    }
                }
            }
        } finally {
            in.close();
        }
        
        targetsFilled = 0;
        pressedAction = -1;
        slidingTiles = new Vector();
        walkers = new Vector();
        risingItems = new Vector();
        targetCount = 0;
        
        // The scan covers the whole grid row by row. If a map has more than one player or exit
        // marker, the last one scanned wins. Each marker cell becomes 6 once its object or
        // position is recorded.
        for (byte r = 0; r < mapRows; r++) {
            for (byte c = 0; c < mapCols; c++) {
                if (grid[c][r] == 7) { // player
                        placePlayer(c * 12, r * 12);
                        grid[c][r] = 6;
                }
                else if (grid[c][r] == 3) { // exit
                        exitPos[0] = (short)(c * 12);
                        exitPos[1] = (short)(r * 12);
                        grid[c][r] = 6;
                }
                else if (grid[c][r] == 8) { // walker
                        walkers.addElement(new Actor(c * 12, r * 12, (byte)0));
                        grid[c][r] = 6;
                }
                else if (grid[c][r] == 4) { // target
                        ++targetCount;
                }
            }
        }
                
        // The border is written after the marker scan, so its values 7 to 14 are never taken as
        // the player or a walker. None of these values pass isWalkable, so the player cannot move
        // onto the border.
        if (border) {
              // draw a border
        	for (byte c = 0; c < mapCols; c++) {
        		grid[c][0] = 8;
                grid[c][mapRows - 1] = 11;
            }
        	for (byte r = 0; r < mapRows; r++) {
                grid[0][r] = 13;
                grid[mapCols - 1][r] = 14;
            }
            grid[0][0] = 7;
            grid[mapCols - 1][0] = 9;
            grid[0][mapRows - 1] = 10;
            grid[mapCols - 1][mapRows - 1] = 12;
        }
        viewWidth = screenWidth;
        viewHeight = (short)(screenHeight - panelHeight);
        viewX = 0;
        viewY = 0;
        halfViewWidth = (short)(viewWidth / 2);
        halfViewHeight = (short)(viewHeight / 2);

        panelX = viewX;
        panelY = (short)(viewY + viewHeight);
        System.gc();
        // Bakes the grid and aims the camera at the middle of the player cell. For example, a
        // player at x = 48 gives a camera target of 54.
        renderMap(grid, playerPos[0] + mapMarginX, playerPos[1] + mapMarginY);
        System.gc();
    }    
    
    /**
     * Advances whichever state is current by one step; paused and unknown states do nothing. The
     * waiting states only compare elapsed time with stateStartTime: 1.5 s after a death leads to
     * retryLevel, 1 s of ready leads to play, and 1.5 s after the intro leads to addLevelEntry.
     */
    public void tick() {
        long elapsed;
        switch (gameState) {
        case 1:
                updateGame();
                break;
        case 2: // paused
                break;
        case 3:
                elapsed = System.currentTimeMillis() - stateStartTime;
                if (elapsed >= 1500) {
                        retryLevel();
                }
                break;
        case 4:
        	// delay
                elapsed = System.currentTimeMillis() - stateStartTime;
                if (elapsed >= 1000) {
                        gameState = 1;
                        stateStartTime = System.currentTimeMillis();
                }
                break;
        case 7: 
        	updateEnding();
        	break;
        case 5:
        	updateIntro();
        	break;
        case 6:
        	elapsed = System.currentTimeMillis() - stateStartTime;

            if (elapsed >= 1500) {
                    addLevelEntry();
            }
            break;
        case 8: 
        	updateOverview();
        	break;
        }
    }

    /**
     * Builds a half-scale view of the whole grid. For example, a player at pixel (60, 36) is in
     * cell (5, 3), so its marker sits at (30, 18). The camera uses the same clamping rules as
     * setCamera. The method paints at once so the view appears before the next tick.
     */
    public void showOverview() {
        mapPixelWidth = (short)(6 * mapCols);
        mapPixelHeight = (short)(6 * mapRows);
        heroPixelX = (short)((playerPos[0] / 12) * 6);
        heroPixelY = (short)((playerPos[1] / 12) * 6);
        
        if (mapPixelWidth <= viewWidth) {
                cameraX = (viewWidth - mapPixelWidth) / 2;
        }
        else if (heroPixelX <= halfViewWidth) {
                cameraX = 0;
        }
        else if (heroPixelX >= mapPixelWidth - halfViewWidth) {
                cameraX = viewWidth - mapPixelWidth;
        }
        else {
                cameraX = halfViewWidth - heroPixelX;
        }
        if (mapPixelHeight <= viewHeight) {
                cameraY = (viewHeight - mapPixelHeight) / 2;
        }
        else if (heroPixelY <= halfViewHeight) {
                cameraY = 0;
        }
        else if (heroPixelY >= mapPixelHeight - halfViewHeight) {
                cameraY = viewHeight - mapPixelHeight;
        }
        else {
                cameraY = halfViewHeight - heroPixelY;
        }
        gameState = 8;
        repaint();
        serviceRepaints();
    }
    
    /**
     * While the overview is open, FIRE returns to play and sets hudDirty, because paintOverview
     * drew the level title over the panel. A held arrow scrolls one small cell (6 pixels) per
     * tick, clamped to the map edges. Each scroll restarts the 500 ms blink timer.
     */
    public void updateOverview() {
        long elapsed;
        // key 5 leaves the overview map
        if (pressedAction == Canvas.FIRE) {
            gameState = 1;
            hudDirty = true;
            pressedAction = -1;
            return;
        }
        switch (pressedAction) {
        case Canvas.UP:
                if (cameraY < 0) {
                        cameraY += 6;
                        if (cameraY > 0) {
                                cameraY = 0;
                        }
                        repaint();
                        serviceRepaints();
                        stateStartTime = System.currentTimeMillis();
                }
                break;
        case Canvas.LEFT:
                if (cameraX < 0) {
                        cameraX += 6;
                        if (cameraX > 0) {
                                cameraX = 0;
                        }
                        repaint();
                        serviceRepaints();
                        stateStartTime = System.currentTimeMillis();
                }
                break;
        case Canvas.RIGHT:
                if (cameraX + mapPixelWidth > viewWidth) {
                        cameraX -= 6;
                        if (cameraX < viewWidth - mapPixelWidth) {
                                cameraX = viewWidth - mapPixelWidth;
                        }
                        repaint();
                        serviceRepaints();
                        stateStartTime = System.currentTimeMillis();
                }
                break;
       case Canvas.DOWN:
                if (cameraY + mapPixelHeight > viewHeight) {
                        cameraY -= 6;
                        if (cameraY < viewHeight - mapPixelHeight) {
                                cameraY = viewHeight - mapPixelHeight;
                        }
                        repaint();
                        serviceRepaints();
                        stateStartTime = System.currentTimeMillis();
                }
                break;
        }
        elapsed = System.currentTimeMillis() - stateStartTime;
        // The blink repaints with renderEnabled cleared, so paintOverview redraws only the marker
        // cell, and then turns full drawing back on.
        if (elapsed >= 500) {
                renderEnabled = false;
                markerVisible = !markerVisible;
                repaint();
                serviceRepaints();
                renderEnabled = true;
                stateStartTime = System.currentTimeMillis();
        }                        
    }
    
    /**
     * Draws the grid column by column at 6 pixels per cell and frames it. It then draws the panel
     * with the level number and name, and last the player marker. The marker cell is first covered
     * with the floor small tile, so a hidden marker erases the yellow square drawn before.
     */
    public void paintOverview(Graphics canvasGraphics) {
        if (renderEnabled) {  
                int dx = cameraX;
                canvasGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
                for (int x = 0; x < mapCols; x++) {
                        int dy = cameraY;
                        for (int y = 0; y < mapRows; y++) {
                                smallTiles[tileIndexMap[grid[x][y]]].draw(canvasGraphics, dx, dy);
                                dy += 6;
                        }
                        dx += 6;
                }
                canvasGraphics.setColor(0, 0, 0);
                canvasGraphics.drawRect(cameraX, cameraY, mapPixelWidth - 1, mapPixelHeight - 1);
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);

                canvasGraphics.drawImage(panelImage, panelX, panelY , Graphics.LEFT | Graphics.TOP);
                
                canvasGraphics.drawString(
                		(levelIndex + 1) + " - " + levelNames[levelIndex], 
                		panelX + panelWidth / 2, panelY + 5, 
                	    Graphics.HCENTER | Graphics.TOP);

        }                                
        int px = cameraX + heroPixelX;
        int py = cameraY + heroPixelY;
        smallTiles[tileIndexMap[6]].draw(canvasGraphics, px, py);
        if (markerVisible) {
                canvasGraphics.setColor(255, 255, 0);
                canvasGraphics.fillRect(px, py, 6, 6);
        }
    }

    /**
     * The panel is anchored to the bottom of the screen. The fixed x offsets (24, 84, 139 and 155
     * from panelX) rely on the panel image being at least that wide.
     */
    private void paintPanel(Graphics g) {
		g.drawImage(panelImage, 0, screenHeight , 
				Graphics.LEFT | Graphics.BOTTOM);
		g.setColor(0, 0, 0);
		mapTiles[4].draw(g, panelX + 8, panelY + 3);
		g.drawString("" + targetsFilled + "/" + targetCount, 
                        panelX + 24, panelY + 5, 
			Graphics.LEFT | Graphics.TOP);
		g.drawString("" +  score, 
                        panelX + 84, panelY + 5, 
			Graphics.LEFT | Graphics.TOP);
		playerSprites[3].draw(g, panelX + 139, panelY + 3);
		g.drawString("" +  lives, 
                        panelX + 155, panelY + 5, 
			Graphics.LEFT | Graphics.TOP);
		hudDirty = false;
    }

    
    /**
     * One play tick. Sliding tiles, rising items, the player and then walkers are updated in that
     * order, so walkers see the player position after this tick's move. The method returns early
     * while another screen is shown, and it returns before repainting if this tick left play, so
     * the painter of the new state takes over.
     */
    public synchronized void updateGame() {
        if (display.getCurrent() != this) {
                return;
        }
        // FIRE opens the overview and is consumed at once, so a held key does not reopen it on the
        // next tick.
        if (pressedAction == Canvas.FIRE) {
        	gameState = 8;
        	showOverview();
            pressedAction = -1;
            return;
        }
        for (byte i = 0; i < slidingTiles.size(); i++) {
            SlidingTile t = ((SlidingTile)slidingTiles.elementAt(i));
            t.update();
            if (t.hitsPlayer()) {
                    triggerDeath();
            }
        }
        for (byte i = 0; i < risingItems.size(); i++) {
            RisingItem r = ((RisingItem)risingItems.elementAt(i));
            r.update();
        }
        movePlayer(pressedAction);
        for (byte i = 0; i < walkers.size(); i++) {
            Actor w = ((Actor)walkers.elementAt(i));
            w.update(playerPos[0], playerPos[1]);
            // A walker that touches the player starts the death sequence. One that runs into an
            // obstacle is killed and scores 10 points.
            if (w.hitsPlayer()) {
                triggerDeath();
            }
            if (w.collidesObstacle()) {
                w.kill();
                score += 10;
                hudDirty = true;
            }
        }
        if (gameState != 1) {
                return;
        }
        repaint(viewX, viewY, viewWidth, viewHeight + panelHeight);
        serviceRepaints();
        // Completion needs every target filled and the player exactly on the exit cell. playerPos
        // changes in 2-pixel steps and exitPos is a multiple of 12, so this is only true once the
        // player has fully arrived.
        if (targetsFilled >= targetCount) {
            // possible level completion
            if (playerPos[0] == exitPos[0] && playerPos[1] == exitPos[1]) {
            	score += 50;
                    completeLevel();
            }
        }
    }
    
    /**
     * Repaints the whole viewport each frame. The map goes first, then walkers, the player,
     * sliding tiles (with the tile each one holds) and rising items on top. The panel is repainted
     * only when hudDirty is set.
     */
    public void paintGame(Graphics g) {
        if (targetsFilled >= targetCount) {
            long now = System.currentTimeMillis();
            // The exit animation is drawn into the baked buffer, so drawMap shows it. It moves on
            // at most once every 200 ms, however often paint runs.
            if (now - lastFrameTime >= 200) {
                    exitFrameIndex = (byte)((exitFrameIndex + 1) % exitFrames.length);
                    exitFrames[exitFrameIndex].draw(bufferGraphics,
                            exitPos[0], exitPos[1]);
                    lastFrameTime = System.currentTimeMillis();
            }
        }
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.setColor(255, 255, 255);
        g.fillRect(viewX, viewY, viewWidth, viewHeight);
        drawMap(g, 0, 0);
        for (int i = 0; i < walkers.size(); i++) {
            ((Actor)walkers.elementAt(i)).draw(g);
        }
        paintPlayer(g);
        for (int i = 0; i < slidingTiles.size(); i++) {
            SlidingTile t = (SlidingTile)slidingTiles.elementAt(i);
            mapTiles[t.savedTile].draw(g,
                    t.posX + viewOffsetX,
                    t.posY + viewOffsetY);
        }
        for (int i = 0; i < risingItems.size(); i++) {
            RisingItem r = (RisingItem)risingItems.elementAt(i);
            risingItemTile.draw(g,
                    r.posX + viewOffsetX,
                    r.posY + viewOffsetY);
        }
        g.setClip(viewX, viewY, viewWidth, viewHeight + panelHeight);
        if (hudDirty) {
            paintPanel(g);
        }
    }

    /**
     * The intro has two phases. First the name panel slides right, moving each tick by a quarter
     * of its distance from the centred position and at least 1 pixel. For example, with
     * halfViewWidth 88 and a panel 60 wide starting at x = -60, the first move is 118 / 4 = 29
     * pixels. Past the centre the distance grows again, so the panel speeds up as it leaves. Then
     * the player falls 3 pixels per tick, lands and the map shakes.
     */
    public synchronized void updateIntro() {
        if (introPanelX < viewWidth) {
            int dc = Math.abs(halfViewWidth - introPanelWidth / 2 - introPanelX) / 4;
            if (dc < 1) {
                dc = 1;
            }
            introPanelX += dc;
            if (introPanelX >= viewWidth) {
                    playSound(7, 1);
            }
        } else {

            // Once the player's screen y reaches the y it will have after the camera is restored,
            // the camera scrolls up with the player, so the player stays in view while the camera
            // heads back.
            if (playerPos[1] + viewOffsetY >= scrollTargetY + scrollOffsetY) {
                viewOffsetY -= 3;
            }
            playerPos[1] += 3;
            // On landing the position and camera snap to their final values. This branch runs on
            // each later tick too: the shake alternates shakeX between -2 and 2 for 10 ticks, and
            // then the level is unlocked and the state becomes 6.
            if (playerPos[1] >= scrollTargetY) {
                    playerFrame = 3;
                    playerPos[1] = scrollTargetY;
                    viewOffsetY = scrollOffsetY;
                    
                    if (shakeCount >= 10) {
                		shakeCount = 0;
                		// levelIndex + 1 is the level being introduced. For example, with
                		// levelIndex 2 and maxLevel 2, maxLevel becomes 3 and is saved.
                		if (levelIndex >= maxLevel) {
                        	maxLevel = (byte)(levelIndex + 1);
                        	MenuCanvas.saveLevels();
                        }
                        gameState = 6;
                        stateStartTime = System.currentTimeMillis();
                	} else {
	                    if (shakeX == 0 || shakeX == 2) {
	                        shakeX = -2;
	                	} else if (shakeX == -2){
	                        shakeX = 2;
	                	}
	                    ++shakeCount;	                    
                	}
                } else {
                	// While falling, the frame cycles through the four standing frames 3, 6, 0 and
                	// 9, changing every 150 ms.
                	if (System.currentTimeMillis() - frameTimer > 150) {
                        switch (playerFrame) {
                        case 3:
                                playerFrame = 6;
                                break;
                        case 6:
                                playerFrame = 0;
                                break;
                        case 0:
                                playerFrame = 9;
                                break;
                        case 9:
                                playerFrame = 3;
                                break;
                        }
                        frameTimer = System.currentTimeMillis();
                	}
                	
                    // The landing sound starts on the tick before the player reaches the target.
                    if (playerPos[1] + 3 >= scrollTargetY) {
                        playSound(8, 1);
                    }
            	}
		}
		repaint();                
		serviceRepaints();                
    }

    /**
     * Until the shake has finished, the map is drawn at the shake offset. The name panel and the
     * falling player are never drawn together: the player appears only after the panel has left
     * the viewport.
     */
    public void paintIntro(Graphics g) {
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight - panelHeight);
        if (shakeCount >= 10) {
        	drawMap(g, 0, 0);
		} else {
			drawMap(g, shakeX, shakeY);
		}
        
        for (int i = 0; i < walkers.size(); i++) {
            ((Actor)walkers.elementAt(i)).draw(g);
        }
        if (introPanelX < viewWidth) {
            g.setColor(255, 255, 255);

            g.fillRect(introPanelX, introPanelY, introPanelWidth, introPanelHeight);
            g.setColor(0, 0, 0);
            
            // levelIndex + 2 is the 1-based number of the level being introduced. For example,
            // levelIndex -1 shows level 1 with levelNames[0].
            g.drawString("Уровень" + (levelIndex + 2), introPanelX + introPanelWidth / 2, introPanelY + 4, 
                    Graphics.HCENTER | Graphics.TOP);
            
            g.drawString(levelNames[levelIndex + 1], introPanelX + introPanelWidth / 2, introPanelY + hudFont.getHeight() + 6, 
                    Graphics.HCENTER | Graphics.TOP);                        
            g.drawRect(introPanelX, introPanelY, introPanelWidth, introPanelHeight);
        } else {
            playerSprites[playerFrame].draw(g, playerPos[0] + viewOffsetX,
                    playerPos[1] + viewOffsetY);
        }
    }

    /**
     * The ending waits 2 s in state 7. It then frees the baked map to make room for the
     * full-screen end image, plays sound 9 and clears pressedAction, so a key still held from play
     * does not skip the picture. The next key press submits the score and sets state -1.
     */
    public void updateEnding() {           
        if (finished) {
            if (pressedAction != -1) {
                midlet.highScores.addScore(score, this);
                gameState = -1;
            }
        } else {
            long elapsed = System.currentTimeMillis() - stateStartTime;
            if (elapsed >= 2000) {
                try {
                    playSound(9, 1);
                    mapImage = null;
                    bufferGraphics = null;
                    endImage = Image.createImage("/resources/end.png");
                    finished = true;
                    pressedAction = -1;
                    repaint();                
                    serviceRepaints();                
                    stateStartTime = System.currentTimeMillis();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * The full repaint used whenever needsRedraw is set: map, player (left out during the intro
     * and ending), walkers and panel, then an overlay. With no lives left the overlay is the
     * game-over image. Otherwise it is the ready image in state 4 or a boxed pause message in
     * state 2.
     */
    public void paintStatus(Graphics g) {
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        drawMap(g, 0, 0);
        if (gameState != 5 && gameState != 7) {
        	paintPlayer(g);
        }
        for (byte i = 0; i < walkers.size(); i++) {
            Actor w = ((Actor)walkers.elementAt(i));
            w.draw(g);
        }

        g.setClip(viewX, viewY, viewWidth, viewHeight + panelHeight);
        g.setColor(0, 0, 0);
        paintPanel(g);

        String[] m = null;
        short lines = 0;
        
      if (lives <= 0) {
            g.drawImage(gameOverImage, screenWidth / 2, viewY + halfViewHeight, 
                    Graphics.HCENTER | Graphics.VCENTER);
    }  else {
      switch (gameState) {
        case 4:
                g.drawImage(readyImage, 
                        screenWidth / 2, viewY + halfViewHeight, 
                        Graphics.HCENTER | Graphics.VCENTER);
                break;
        case 2:
            lines = 1;
            m = new String[] {"Пауза"};
            break;
        }
      }
       
        // The box is as wide as the widest line plus 4 pixels and gets the font height plus 2
        // pixels per line. Each size is capped one pixel below the screen size, and the box is
        // centred on the whole screen.
        if (lines > 0) {
            short messageWidth = 0;
            short messageHeight = 0;
            for (byte i = 0; i < lines; i++) {
                short w = (short)hudFont.stringWidth(m[i]);
                if (w > messageWidth) {
                    messageWidth = w;
                }
                messageHeight += hudFont.getHeight() + 2;
            }
            messageWidth += 4;
            if (messageWidth >= screenWidth) {
                messageWidth = (short)(screenWidth - 1);
            }
            if (messageHeight >= screenHeight) {
                messageHeight = (short)(screenHeight - 1);
            }
            short messageX = messageWidth >= screenWidth ? 0 : (short)((screenWidth - messageWidth) / 2);
            short messageY = messageHeight >= screenHeight ? 0 : (short)((screenHeight - messageHeight) / 2);
            short textX = (short)(screenWidth / 2);
            short textY = (short)(messageY + 2);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            g.fillRect(messageX, messageY, messageWidth, messageHeight);
            g.setColor(0, 0, 0);
            for (byte i = 0; i < lines; i++) {
                g.drawString(m[i], textX, textY + hudFont.getHeight() * i, Graphics.HCENTER | Graphics.TOP);
            }
            g.drawRect(messageX, messageY, messageWidth, messageHeight);
            g.setClip(viewX, viewY, viewWidth, viewHeight + panelHeight);
        }
    }
        
    /**
     * Priority order: the end image once finished, then a pending full repaint, then the painter
     * for the current state. States 2, 3, 4, 6 and 7 have no painter of their own and show only
     * what paintStatus drew.
     */
    public void paint(Graphics g) {
    	g.setFont(hudFont);
        if (finished) {
        	g.drawImage(endImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        	return;
        }
    	else if (needsRedraw) {
            paintStatus(g);
            needsRedraw = false;
        }
        else {
        	switch (gameState) {
	        	case 1:	        		
	        		paintGame(g);
	        	break;
	        	case 5:
	        		paintIntro(g);
	        	break;
	        	case 8:
	        		paintOverview(g);
	        	break;
        	}
        }
    }
    
    /**
     * Key codes -6 and -7 open the main menu. The digits 2, 4, 6, 8 and 5 are mapped directly
     * because not every phone gives them game actions. '*' toggles pause; resuming always goes to
     * play, even if the pause began during the ready delay.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
        case -7:
        case -6:
        	Display.getDisplay(midlet).setCurrent(MenuCanvas.mainMenu);
        	break;
    	case '2':        	
    		pressedAction = Canvas.UP;
    		break;
        case '4':
        	pressedAction = Canvas.LEFT;
        	break;
        case '6':
        	pressedAction = Canvas.RIGHT;
            break;
        case '8':
        	pressedAction = Canvas.DOWN;
            break;       
        case '5':
        	pressedAction = Canvas.FIRE;
            break;       
        case '*':
            if (gameState == 2) {
               gameState = 1;
               stateStartTime = System.currentTimeMillis();
            } else {
                pause();
            }
            break;
        default:
        	pressedAction = getGameAction(keyCode);
        }        
    }

    /**
     * The held action is cleared only when the released key maps to it. Number keys are mapped as
     * keyPressed maps them, because not every phone gives them a game action.
     */
    public void keyReleased(int input) {
        // '5' is not mapped here, so its release clears FIRE only if getGameAction maps it;
        // updateGame and updateOverview clear FIRE themselves once they use it.
        int action = input == '2' ? Canvas.UP : input == '4' ? Canvas.LEFT
                : input == '6' ? Canvas.RIGHT : input == '8' ? Canvas.DOWN : getGameAction(input);
        if (action == pressedAction) {
            pressedAction = -1;
        }
    }

    /**
     * Only play and the ready delay can be paused. Other states such as the intro or a death
     * ignore the pause key.
     */
    public void pause() {
        if (gameState != 4 && gameState != 1) {
                return;
        }
        gameState = 2;
        needsRedraw = true;
        repaint();                
        stateStartTime = System.currentTimeMillis();
    }
    
    /**
     * Called by movePlayer two seconds after a death. With lives left, or a score worth recording,
     * state 3 lets tick call retryLevel after 1.5 s. Otherwise the game ends at once: the first
     * main menu entry is removed and the state becomes -1.
     */
    public void loseLife() {
        gameState = 3;
        --lives;
        if (lives <= 0 && !midlet.highScores.qualifies(score)) {
        	// Removes index 0 on the understanding that it is the replay entry that addLevelEntry
        	// inserted.
        	MenuCanvas.mainMenu.delete(0);        	
        	needsRedraw = true;
            repaint();                        
            gameState = -1;
        } else {
        	needsRedraw = true;
        	repaint();                        
        }
        stateStartTime = System.currentTimeMillis();
    }
    
    /**
     * Reloads the current level with the lives left and keeps the score already earned; loadMap
     * resets the target count and object lists. When no lives remain, or the ending is running, it
     * submits the score and ends the game instead.
     */
    public void retryLevel() {
        if (lives <= 0 || gameState == 7) {
       	 MenuCanvas.mainMenu.delete(0);        	
       	 midlet.highScores.addScore(score, this);      
       	 gameState = -1;
        } else {
            try {
                loadMap(levelIndex);
                gameState = 4;
                needsRedraw = true;
                repaint();                
                stateStartTime = System.currentTimeMillis();                
            }
            catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println(ex.toString());
            }                        
        }
    }
    
    /**
     * Plays sound 5, sets the exit back to its resting frame in the baked map and removes the
     * replay entry. Level index 14 goes to the ending; any lower index introduces the next level.
     */
    public void completeLevel() {
    	playSound(5, 1);
        exitFrames[0].draw(bufferGraphics, exitPos[0], exitPos[1]);
        MenuCanvas.mainMenu.delete(0);
        if (levelIndex >= 14) {
        	gameState = 7;
        	needsRedraw = true;
        	repaint();                        
        	stateStartTime = System.currentTimeMillis();
        } else {
        	showLevelIntro();
        }
    }    
    
    /**
     * Ends the wait after the intro. The replay entry is inserted at the top of the main menu only
     * if it is not already there, so repeated levels do not stack copies. Then levelIndex catches
     * up with the loaded map and the ready delay starts.
     */
    public void addLevelEntry() {
    	String s = MenuCanvas.mainMenu.getString(0);
        if (!s.equals("Переиграть уровень")) {
            MenuCanvas.mainMenu.insert(0, "Переиграть уровень",
                    MenuCanvas.highlightIcon);
        }
        ++levelIndex;
        gameState = 4;
        needsRedraw = true;
        repaint();                
        stateStartTime = System.currentTimeMillis();
    }
    
    /**
     * Grid values 6, 1, 4 and 3 can be walked on. Everything else, including the value 7 that
     * marks the player's cell and all border values, blocks.
     */
    public boolean isWalkable(int col, int row) {
        byte b = grid[col][row];
        if (b != 6 && b != 1 
        		&& b != 4 && b != 3) {
        	return false;
        } else {
        	return true;
        }
                    
    }

    /**
     * Called when a step completes. Reaching type 1 or type 4 repaints the baked map cell as
     * floor. A type 4 also counts a filled target, adds 20 points and spawns a RisingItem one row
     * above.
     */
    public void finishStep(int srcX, int srcY, int destX, int destY) {
        byte b = grid[destX][destY];
        if (b == 1) {
            mapTiles[6].draw(bufferGraphics, destX * 12, destY * 12);
        } else if (b == 4) {
        	mapTiles[6].draw(bufferGraphics, destX * 12, destY * 12);
            ++targetsFilled;
            risingItems.addElement(new RisingItem(destX, destY - 1));
            // Filling the last target starts the exit animation from frame 0 and writes 3 into the
            // exit cell, which paintGame and updateGame use to allow completion.
            if (targetsFilled == targetCount) {
                exitFrameIndex = 0;
                lastFrameTime = System.currentTimeMillis();
                exitFrames[exitFrameIndex].draw(bufferGraphics, 
                        exitPos[0], exitPos[1]);
                grid[exitPos[0] / 12][exitPos[1] / 12] 
                		= 3;
                playSound(2, 1);

            } else {
                playSound(0, 1);

            }
            
            score += 20;
            hudDirty = true;

        }
        // The cell left behind becomes 6 and the reached cell becomes 7. dropTiles then checks
        // whether anything should fill the vacated cell.
        grid[srcX][srcY] = 6;
        grid[destX][destY] = 7;
        dropTiles(srcX, srcY);
    }
    
    /**
     * Starts at most one SlidingTile fall or slide into the cell the player just vacated. The cell
     * above is checked first, then the left neighbour, then the right. The left branch returns
     * early, so the right side is tried only when nothing was started above or to the left.
     */
    public void dropTiles(int playerX, int playerY) {
        int abovePlayerY = playerY - 1;
        
        if (playerY > 0) {
           // A cell above holding 0, or holding 5 with no live walker on it, drops into the gap.
           if (grid[playerX][abovePlayerY] == 0 || 
        		   (grid[playerX][abovePlayerY] == 5 && !hasWalkerAt(playerX * 12, 
                    abovePlayerY * 12))) 
           {
        	    new SlidingTile(playerX, abovePlayerY, 6);
                return;
            }
        }
        int leftX = playerX - 1;
        if (leftX >= 0) {
            byte b = grid[leftX][playerY];
            if (b == 0 || b == 5) {
                // If the cell above the gap is empty floor and the cell diagonally up-left holds
                // 0, that diagonal tile is started instead of the neighbour.
                if (playerY > 0 && grid[playerX][abovePlayerY] == 6 &&
                		grid[leftX][abovePlayerY] == 0) {
                    new SlidingTile(leftX, abovePlayerY, 5);
                    return;
                }
                else if (b == 0 && playerY < mapRows - 1) {
                    byte b1 = grid[leftX][playerY + 1];
                    if (grid[playerX][playerY + 1] == 6
                    && (b1 == 0 || b1 == 5)) {
                        new SlidingTile(leftX, playerY, 5);
                        return;
                    }
                }
            }
        }
        
        int rightX = playerX + 1;
        if (rightX < mapCols) {
            byte b = grid[rightX][playerY];
            if (b == 0 || b == 5) {
                if (playerY > 0 && grid[playerX][abovePlayerY] == 6 &&
                		grid[rightX][abovePlayerY] == 0) {
                    new SlidingTile(rightX, abovePlayerY, 2);
                }
                else if (b == 0 && playerY < mapRows - 1) {
                    byte b1 = grid[rightX][playerY + 1];
                    if (grid[playerX][playerY + 1] == 6
                    && (b1 == 0 || b1 == 5)) {
                        new SlidingTile(rightX, playerY, 2);
                    }
                }
            }
        }
    }

    /**
     * Takes pixel coordinates, so callers multiply cell indices by 12. Only walkers whose state is
     * 0 count.
     */
    public boolean hasWalkerAt(int x, int y) {
        for (int i = 0; i < walkers.size(); i++) {
            Actor w = (Actor)walkers.elementAt(i);
            if (w.state == 0 && w.pos[0] == x && w.pos[1] == y) {
                return true;
            }
        }
        return false;
    }    
    
    /**
     * Any exception from the vibration call is swallowed, so the game continues where vibration
     * fails.
     */
    public static void vibrate(int duration) {
    	try {
    		if (vibrationEnabled) {
    			DeviceControl.startVibra(50, duration);
    		}    	
    	}
    	catch (Exception ex) {}
    }

   /**
    * Reads each of the 10 tone resources into memory one byte at a time. A failed index is logged
    * and its slot stays null; playSound's catch then absorbs later calls for that index.
    */
   public static void loadSounds() {
        try {
            final int NUM_SOUNDS = 10;
            sounds = new Sound[NUM_SOUNDS];
            for (int i = 0; i < NUM_SOUNDS; i++) {
                try {
                    InputStream in = CavemanMidlet.instance.getClass().getResourceAsStream(
                            "/resources/" + i + ".sound");
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    int octet = -1;                                       
                    while ((octet = in.read()) != -1) {
                        buf.write(octet);
                    }
                    sounds[i] = new Sound(buf.toByteArray(), Sound.FORMAT_TONE);
                    buf.close();
                    in.close();
                }
                catch (Exception ex) {
                	ex.printStackTrace();
                }
            }            
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        }
    }    
    
    /**
     * Sounds 6 and 9 follow the music setting and are started only when stopped, so repeated calls
     * do not restart them. Every other index follows the sound setting and plays each time.
     * Exceptions, including a missing sound, are swallowed.
     */
    public static void playSound(int index, int loop) {
        try {
        	if (index == 6 || index == 9) {
        		if (musicEnabled && sounds[index].getState() == Sound.SOUND_STOPPED) {
        			sounds[index].play(loop);
        		}
        	} else if (soundEnabled) {
            	sounds[index].play(loop);
            }	
        }
        catch (Exception ex) {}
    }
        
    
    public static void stopSound(int index) {
        sounds[index].stop();
    }
    
    /**
     * Resets movement as well as position: normal mode, standing frame 3 and no step under way.
     */
    public void placePlayer(int x, int y) {
        playerPos[0] = x;
        playerPos[1] = y;
        playerMode = 0;
        playerFrame = 3;
        moveDirection = -1;                
    }
    
    /**
     * Each tick first finishes any step under way: while the position is not on a multiple of 12
     * it moves another 2 pixels and pans the camera. On arrival it calls finishStep and then
     * handles the held action, so a held key chains steps. For example, stepping right from x = 24
     * goes to 26 at once, then 28 to 36 over five ticks. Walking frames toggle at the midpoint
     * (remainder 6), for example 9 to 10, 10 to 11 and 11 to 10. At 36, finishStep(2, r, 3, r)
     * runs.
     */
    public void movePlayer(int action) {
        int col, row;
        int rem;
        switch (playerMode) {
        case 0: // normal
            switch (moveDirection) {
            case Canvas.UP:
                    rem = playerPos[1] % 12;
                    if (rem != 0) {
                            playerPos[1] -= moveStep;
                            panUp(moveStep);
                            if (rem == 6) {
                                    playerFrame = (byte)((playerFrame % 2) + 1);
                            }
                            return;
                    }
                    col = playerPos[0] / 12;
                    row = playerPos[1] / 12;
                    // Once the step has ended exactly on a cell boundary, the cell that was left
                    // becomes the source and the reached cell the destination, so finishStep can
                    // score a target and clear the trail.
                    finishStep(col, row + 1, col, row);
                    moveDirection = -1;
                    // With no key held the player shows the standing frame. A held key starts the
                    // next step in the switch below in this same tick.
                    if (action == -1) {
                    	playerFrame = 0;
                    }
                    break;
            case Canvas.LEFT:
                    rem = playerPos[0] % 12;
                    if (rem != 0) {
                            playerPos[0] -= moveStep;
                            panLeft(moveStep);
                            if (rem == 6) {
                                playerFrame = (byte)(((playerFrame-6) % 2) + 7);
                            }                        
                            return;
                    }
                    col = playerPos[0] / 12;
                    row = playerPos[1] / 12;
                    finishStep(col + 1, row, col, row);
                    moveDirection = -1;
                    if (action == -1) {
                    	playerFrame = 6;
                    }
                    break;
            case Canvas.RIGHT:
                    rem = playerPos[0] % 12;
                    if (rem != 0) {
                            playerPos[0] += moveStep;
                            panRight(moveStep);
                            if (rem == 6) {
                                playerFrame = (byte)(((playerFrame-9) % 2) + 10);
                            }                        
                            return;
                    }
                    col = playerPos[0] / 12;
                    row = playerPos[1] / 12;
                    finishStep(col - 1, row, col, row);
                    moveDirection = -1;
                    if (action == -1) {
                    	playerFrame = 9;
                    }
                    break;                    
            case Canvas.DOWN:
                    rem = playerPos[1] % 12;
                    if (playerPos[1] % 12 != 0) {
                            playerPos[1] += moveStep;
                            panDown(moveStep);
                            if (rem == 6) {
                                playerFrame = (byte)(((playerFrame-3) % 2) + 4);
                            }                        
                            return;
                    }
                    col = playerPos[0] / 12;
                    row = playerPos[1] / 12;
                    finishStep(col, row - 1, col, row);
                    moveDirection = -1;
                    if (action == -1) {
                    	playerFrame = 3;
                    }
                break;
            }
            
            switch (action) {
            case Canvas.UP:
                    col = playerPos[0] / 12;
                    row = (playerPos[1] / 12) - 1;
                    // A vertical step may also enter a cell holding 16. Horizontal steps accept 15
                    // instead.
                    if (row >= 0 && (isWalkable(col, row) ||
                    		grid[col][row] == 16)) {
                            playerPos[1] -= moveStep;
                            // The cell being entered is claimed as 7 at the start of the step, so
                            // isWalkable already rejects it while the player is moving in.
                            if (grid[col][row] == 6 
                            || grid[col][row] == 16) {
                                    grid[col][row] = 7;
                            }
                            panUp(moveStep);
                            playerFrame = (byte)((playerFrame % 2) + 1);
                            moveDirection = Canvas.UP;
                    }
                    else {
                        if (moveDirection != Canvas.UP) {
                               playerFrame = 0;
                        }
                    }
                    break;
            case Canvas.LEFT:
                    col = (playerPos[0] / 12) - 1;
                    row = playerPos[1] / 12;
                    if (col >= 0 && (isWalkable(col, row) || 
                    		grid[col][row] == 15)) 
                    {
                            playerPos[0] -= moveStep;
                            if (grid[col][row] == 6 
                            || grid[col][row] == 15) {
                            	grid[col][row] = 7;
                            }
                            panLeft(moveStep);
                            playerFrame = (byte)(((playerFrame-6) % 2) + 7);
                            moveDirection = Canvas.LEFT;
                    }
                    else if (col > 0) { // push element
                    	if (grid[col - 1][row] == 6) {
                            byte b = grid[col][row];
                            if (b == 0 
                            		|| b == 5 && !hasWalkerAt(playerPos[0] - 12, playerPos[1])) 
                            {
                                    new SlidingTile(col, row, 2);
                                    playerPos[0] -= moveStep;
                                    if (grid[col][row] == 6 
                                    || grid[col][row] == 15) {
                                    	grid[col][row] = 7;
                                    }
                                    panLeft(moveStep);
                                    playerFrame = (byte)(((playerFrame-6) % 2) + 7);
                                    moveDirection = Canvas.LEFT;
                            }
                            else if (moveDirection != Canvas.LEFT) {
                                   playerFrame = 6;
                            }
                    	} else if (moveDirection != Canvas.LEFT) {                         
                                playerFrame = 6;
                        }
                    }
                    else if (moveDirection != Canvas.LEFT) {
                           playerFrame = 6;
                    }
                    
                    break;
            case Canvas.RIGHT:
                    col = (playerPos[0] / 12) + 1;
                    row = playerPos[1] / 12;
                    if (col < mapCols && (isWalkable(col, row) || 
                    		grid[col][row] == 15)) 
                    {
                            playerPos[0] += moveStep;
                            if (grid[col][row] == 6 
                            		|| grid[col][row] == 15) {
                            	grid[col][row] = 7;
                            }
                            panRight(moveStep);
                            playerFrame = (byte)(((playerFrame-9) % 2) + 10);
                            moveDirection = Canvas.RIGHT;
                    }
                    else if (col < mapCols - 1) {
                    	if (grid[col + 1][row] == 6) {
                            byte b = grid[col][row];
                            if (b == 0 
                            		|| b == 5 && !hasWalkerAt(playerPos[0] + 12, playerPos[1])) 
                            {
                                    new SlidingTile(col, row, 5);
                                    playerPos[0] += moveStep;
                                    if (grid[col][row] == 6 
                                    		|| grid[col][row] == 15) {
                                    	grid[col][row] = 7;
                                    }
                                    panRight(moveStep);
                                    playerFrame = (byte)(((playerFrame-9) % 2) + 10);
                                    moveDirection = Canvas.RIGHT;
                            }
                            else if (moveDirection != Canvas.RIGHT) {
                                   playerFrame = 9;
                            }
                    	} else if (moveDirection != Canvas.RIGHT) {
                            playerFrame = 9;
                    	}
                    }
                    else if (moveDirection != Canvas.RIGHT) {
                           playerFrame = 9;
                    }
                    
                    break;
                
            case Canvas.DOWN:
                    col = playerPos[0] / 12;
                    row = (playerPos[1] / 12) + 1;
                    if (row < mapRows && (isWalkable(col, row) || 
                    		grid[col][row] == 16)) 
                    {
                            playerPos[1] += moveStep;
                            if (grid[col][row] == 6 
                            		|| grid[col][row] == 16) {
                                    grid[col][row] = 7;
                            }
                            panDown(moveStep);
                            playerFrame = (byte)(((playerFrame-3) % 2) + 4);
                            moveDirection = Canvas.DOWN;
                    }
                   else {
                        if (moveDirection != Canvas.DOWN) {
                                playerFrame = 3;
                        }
                    }
                break;
            }
        break;
        // While dying, the sprite rises one pixel per tick and flips between frames 12 and 13
        // every 200 ms. For example, ((12 - 11) % 2) + 12 gives 13, and ((13 - 11) % 2) + 12 gives
        // 12. After 2 s, loseLife takes over.
        case 1: // dying
            if (System.currentTimeMillis() - frameTimer >= 2000) {
                loseLife();
                return;
            }
            if (System.currentTimeMillis() - animTimer >= 200) {
                playerFrame = (byte)(((playerFrame-11) % (playerSprites.length - 12)) + 12);
                animTimer = System.currentTimeMillis();
            }
            playerPos[1]--;
        }
    }
    
    public void paintPlayer(Graphics g) {
        playerSprites[playerFrame].draw(g, playerPos[0] + viewOffsetX,
                                      playerPos[1] + viewOffsetY);        
    }
        
    /**
     * Ignored while already dying, so several hits in one tick do not restart the timers. The x
     * shift of -6 centres the 24-pixel death sprite on the 12-pixel cell: a player at 48 is drawn
     * from 42, centred on 54.
     */
    public void triggerDeath() {
        if (playerMode == 1) {
                return;
        }
        playerPos[0] -= 6;
        playerFrame = 12;
        playerMode = 1;
        frameTimer = System.currentTimeMillis();
        animTimer = frameTimer;
        playSound(3, 1);
        vibrate(100);
    }
  
    
    /**
     * Frees the old image before making the new one, so both are never held at once. Each cell
     * gets floor tile 6 and then its own tile. Values of 15 or more have no map tile, and such
     * cells stay as the new image's blank fill.
     */
    public void renderMap(byte[][] map, int playerX, int playerY) {
        mapImageWidth = 12 * map.length;
        mapImageHeight = 12 * map[0].length;
        mapImage = null;
        bufferGraphics = null;
        System.gc();
        mapImage = Image.createImage(mapImageWidth, mapImageHeight);
        bufferGraphics = mapImage.getGraphics();
        int x = 0;
        int y = 0;
        for (int c = 0; c < map.length; c++) {
            y = 0;
            for (int r = 0; r < map[0].length; r++) {
                    if (map[c][r] < mapTiles.length) {
                        mapTiles[6].draw(bufferGraphics, x, y);
                        mapTiles[map[c][r]].draw(bufferGraphics, x, y);
                    }
                    y += 12;
            }
            x += 12;
        }
        setCamera(playerX, playerY);
    }        
    
    /**
     * Keeps the target at the viewport centre, clamped so no area outside the map shows; a map
     * smaller than the viewport is centred. For example, with viewWidth 176 and a map 240 wide,
     * target 54 gives offset 0, target 120 gives -32, and target 200 gives the clamp -64.
     */
    public void setCamera(int x, int y) {
        targetX = x;
        targetY = y;
        if (mapImageWidth <= viewWidth) {
                // the whole width fits on the screen
                viewOffsetX = (viewWidth - mapImageWidth) / 2;
        }
        else if (targetX <= halfViewWidth) {
                // to the left of center
                viewOffsetX = 0;
        }
        else if (targetX >= mapImageWidth - halfViewWidth) {
                // to the right of center
                viewOffsetX = viewWidth - mapImageWidth;
        }
        else {
                // in the center
                viewOffsetX = halfViewWidth - targetX;
        }
        if (mapImageHeight <= viewHeight) {
                // the whole height fits on the screen
                viewOffsetY = (viewHeight - mapImageHeight) / 2;
        }
        else if (targetY <= halfViewHeight) {
                // above the center
                viewOffsetY = 0;
        }
        else if (targetY >= mapImageHeight - halfViewHeight) {
                // below the center
                viewOffsetY = viewHeight - mapImageHeight;
        }
        else {
                // in the center
                viewOffsetY = halfViewHeight - targetY;
        }
        
        viewRight = viewOffsetX + mapImageWidth;
        viewBottom = viewOffsetY + mapImageHeight;
    }
    
    /**
     * The target always moves, but the camera follows only while the map is scrolled away from its
     * left edge and the target is more than half a view from the map's right edge. The offset is
     * clamped at 0.
     */
    public void panLeft(int dx) {
        targetX -= dx;
        if (viewOffsetX < 0 && mapImageWidth - targetX > halfViewWidth) {
            viewOffsetX += dx;
            if (viewOffsetX > 0) {
                viewOffsetX = 0;
            }
            viewRight = viewOffsetX + mapImageWidth;
        }
    }
    
    /**
     * The camera follows only while map remains past the right edge of the viewport and the target
     * is right of the centre. The offset is clamped so the map's right edge never moves inside the
     * viewport.
     */
    public void panRight(int dx) {
        targetX += dx;
        if (viewRight > viewWidth && targetX > halfViewWidth) {
            viewOffsetX -= dx;
            if (viewOffsetX < viewWidth - mapImageWidth) {
                viewOffsetX = viewWidth - mapImageWidth;
            }
            viewRight = viewOffsetX + mapImageWidth;
        }
    }
    
    public void panUp(int dy) {
        targetY -= dy;
        if (viewOffsetY < 0 && mapImageHeight - targetY > halfViewHeight) {
            viewOffsetY += dy;
            if (viewOffsetY > 0) {
                    viewOffsetY = 0;
            }
            viewBottom = viewOffsetY + mapImageHeight;
        }
    }
    
    public void panDown(int dy) {
        targetY += dy;
        if (viewBottom > viewHeight && targetY > halfViewHeight) {
            viewOffsetY -= dy;
            if (viewOffsetY < viewHeight - mapImageHeight) {
                    viewOffsetY = viewHeight - mapImageHeight;
            }
            viewBottom = viewOffsetY + mapImageHeight;
        }
    }    
    
    /**
     * dx and dy are extra offsets added on top of the camera, used for the intro shake.
     */
    public void drawMap(Graphics g, int dx, int dy) {
        g.drawImage(mapImage, dx + viewOffsetX, dy + viewOffsetY, 
                Graphics.TOP | Graphics.LEFT);
    }  
}
