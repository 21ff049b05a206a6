/*
 * Runs a full-screen isometric adventure game on a Nokia MIDP canvas. A background thread repaints
 * at most about 25 times a second, paint draws the current screen mode, and the key callbacks move
 * between modes and in-game sub-states; all three hold the same monitor. Level data, strings and
 * pictures are read from packed resources under /n, and each picture is rebuilt into a PNG in
 * memory before it is decoded. Progress lives in a record store: startLevel reads it back,
 * loadLevel builds the maps and sprites, and loadSpriteStates reapplies saved sprite changes. Play
 * goes through a hover search, an action menu and level-specific checks that set numbered flags,
 * hand out items and open small puzzles.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All game state lives in this one canvas, much of it in static fields, and the constructor
 * publishes itself as instance, so the code assumes a single canvas at a time.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Set by the constructor. getString and advanceLoad reach the canvas through it, so they must
     * not run before construction.
     */
    public static GameCanvas instance;
    /**
     * Count of load steps taken by advanceLoad. The loading screen fills its bar by
     * min(loadProgress, 115) / 115, and startLevel resets it to 0.
     */
    public static int loadProgress;
    /**
     * Rows of text drawWrappedText shows at once. Every call recomputes it, and the key handlers
     * bound scrollOffset by lineCount - visibleRows, so the scroll limits follow whatever text was
     * drawn last.
     */
    private static int visibleRows = 5;
    /**
     * Chosen while loading by level-specific ids and labels. interact and handleActionButton swap
     * the focus to it on some levels while its frame is below 15, and the level 0 grid puzzle
     * opens only once its frame reaches 16.
     */
    public Sprite nearSprite;
    /**
     * First id 34 sprite on level 9, cleared at every load; interact compares the focus with it by
     * reference to hand out item 23 once.
     */
    public Sprite targetSprite;
    /**
     * Sprite moved by the sub-state 16 slide; its frame field serves as the step counter that
     * paintGame increments each frame.
     */
    public Sprite selectedSprite;
    /**
     * Slide length, the larger of |anchorX| and |anchorY|. Each step moves the sprite by anchor /
     * selectRange with integer division, so an anchor of (-32, 0) gives 32 as the range and a step
     * of (-1, 0).
     */
    public int selectRange;
    /**
     * Text shown when a slide ends; null falls back to string 267. The sub-state 16 key handling
     * clears it.
     */
    public String promptText;
    /**
     * Short text for sub-state 132. When it is the cached string 109, confirming it starts the
     * dialog at string 88 instead of returning to walking.
     */
    public String menuText;
    /**
     * Strings fetched by getString, 308 slots. Many checks compare strings by reference against
     * this cache, so replacing the array (loadResources, releaseLevel, most level changes) makes
     * strings fetched earlier stop matching.
     */
    public static String[] stringCache;
    /**
     * Level tile pictures, 24 slots, recreated empty at each level change and shared by both tile
     * grids and the decor sprites.
     */
    public Image[] tileImages;
    /**
     * Level sprite pictures, 120 slots, handed to each Sprite read from the level stream.
     */
    public Image[] spriteImages;
    /**
     * Interface pictures from /ui, loaded once by loadResources and drawn by fixed index for
     * panels, key hints, arrows and markers.
     */
    public Image[] uiImages;
    /**
     * Item icons cached by getItemImage, 43 slots, so item numbers run from 0 to 42.
     */
    public Image[] invImages;
    /**
     * Carried items, up to 32. Each entry's frames[0] is the item number: saveState writes that
     * value and loadSaveState rebuilds the entry with new Sprite(value).
     */
    public Sprite[] inventory;
    public int inventoryCount;
    /**
     * Bag pages as negative numbers, up to 20. getStringPair turns page -n into strings 118 + 2(n
     * - 1) and the one after it, and a new game starts with pages -1 and -2.
     */
    public int[] bagItems;
    public int bagCount;
    /**
     * Items marked for USE, in marking order, up to 8. Each marked item also has hasFrame set, and
     * clearEquipped resets both.
     */
    public Sprite[] equipped;
    public int equippedCount;
    /**
     * Number of new items announced in sub-state 8 and the one being shown; the display walks back
     * from the newest inventory entry.
     */
    public int itemTotal;
    public int itemIndex;
    public Image fontImage;
    /**
     * Hero pictures by [facing][step]. Rows 2 and 3 repeat rows 0 and 1 and paintGame mirrors
     * them; each row uses pictures a, b, a, c so the cycle returns to the first picture between
     * the two others.
     */
    public Image[][] heroFrames;
    public int heroWidth;
    public int heroHeight;
    /**
     * Indexed by stored tile value, which setTile makes the raw map byte + 1. Values 1..12 and 20
     * block walking, so raw 19, used for borders and under decor, cannot be walked on.
     */
    public boolean[] blockedTiles;
    /**
     * Floor and wall grids interleave to form the diamond map; the wall grid is drawn 16 pixels
     * left and 16 pixels down from the floor grid.
     */
    public TileMap floorMap;
    public TileMap wallMap;
    /**
     * Map side read from the level stream plus 2; the first and last stored rows are border and
     * hold no bytes.
     */
    public int mapSize;
    /**
     * Drawing translation for the map: a map point (x, y) appears at (x + scrollX, y + scrollY),
     * so scrollX is the negative of the camera's left edge.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Hero position on the screen, not the map; the map position is heroX - scrollX. Zero in both
     * means not yet placed, and loadLevel then centres the hero.
     */
    public int heroX;
    public int heroY;
    /**
     * Hero's foot point in map coordinates, 8 right of and 32 below the picture's corner; the
     * hover search measures from it.
     */
    public int focusX;
    public int focusY;
    /**
     * Point 3 pixels ahead of the foot point along the facing diagonal; its tile decides whether a
     * step is allowed.
     */
    public int probeX;
    public int probeY;
    /**
     * 0 moves left and down, 1 right and up, 2 right and down, 3 left and up; 2 and 3 draw the
     * pictures of 0 and 1 mirrored.
     */
    public int facing;
    /**
     * Camera limits for the level, copied from levelBounds; scrolling stops once the view reaches
     * them and the hero walks on instead.
     */
    public int boundLeft;
    public int boundRight;
    public int boundTop;
    public int boundBottom;
    /**
     * Every sprite of the level in stream order; saved sprite states name their sprite by index
     * into this array.
     */
    public Sprite[] allSprites;
    /**
     * Collidable and interactive sprites, including imageless id 44 markers; each step of walking
     * is tested against all of them.
     */
    public Sprite[] sprites;
    /**
     * Sprites with a picture and a frame above -1. Their frame is the index of another sprite,
     * stored in next, whose depth test decides their draw order; the array holds half the level's
     * sprite count.
     */
    public Sprite[] nearbySprites;
    /**
     * Decor sprites built from the map bytes, up to 128, drawn under all other sprites.
     */
    public Sprite[] staticSprites;
    /**
     * Hero collision box in map coordinates, always moved by the same delta as the hero's map
     * position.
     */
    public Sprite heroHitbox;
    public int spriteCount;
    public int visibleCount;
    public int tileCount;
    public int tileCols;
    public int tileRows;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Walk animation counter, set to -1 whenever no direction is held or a menu is open, so the
     * hero shows picture 0.
     */
    public int animFrame;
    /**
     * Frames spent in sub-state 0 since the last load.
     */
    public int idleFrames;
    public String pendingText;
    /**
     * Digits entered in the 4x4 grid puzzle. Being static, entries survive closing the puzzle and
     * are cleared only by startLevel.
     */
    private static int[][] puzzleGrid;
    public int cursorX;
    public int cursorY;
    /**
     * Expected digits of the grid puzzle, compared cell by cell.
     */
    private static final int[][] solution = {{2, 2, 0, 0}, {1, 6, 5, 0}, {1, 0, 6, 9}, {0, 3, 3, 2}};
    /**
     * In the grid puzzle, UP and DOWN change the digit while this is true and move the cursor
     * while it is false.
     */
    public boolean editMode;
    /**
     * Four picks of the code puzzle, -1 for an empty slot; each pick is an offset 0..4 added to
     * item 8 to choose its icon.
     */
    private static int[] codeEntry;
    private static final int[] codeAnswer = {4, 3, 2, 1};
    private static final String[] godNames = {"ANUBIS", "THOT", "NOUT", "BES"};
    /**
     * Character codes of the five letter slots, kept between 'A' and 'Z' and compared with
     * letterAnswer.
     */
    private static int[] letterEntry;
    private static final int[] letterAnswer;
    /**
     * Positions 0..2 of three levers; a new puzzle starts each at 1.
     */
    private static int[] digitStates;
    /**
     * Pictures for the lever puzzle and the lock, loaded on the puzzle's first paint and set to
     * null when it closes.
     */
    private static Image[] puzzleImages;
    private static Image[] lockImages;
    /**
     * Bar colours, shuffled in place by interact before the lock opens; paint draws bar i in
     * lockColors[i].
     */
    private static int[] lockColors;
    /**
     * Unshuffled order that the ordered lock must follow.
     */
    private static int[] lockSolution;
    /**
     * Bars already picked correctly; openPuzzle replaces it with all false.
     */
    private static boolean[] lockSolved;
    /**
     * Colour a single-pick lock wants, or -1 for the ordered lock that needs all five bars in
     * lockSolution order.
     */
    private static int targetColor;
    /**
     * Next position in lockSolution for the ordered lock.
     */
    private static int lockIndex;
    /**
     * True while the 60-second countdown runs; timerStart is its start in milliseconds and is
     * shifted on resume so paused time does not count.
     */
    private static boolean timerActive;
    private static long timerStart;
    /**
     * In-game state: 0 walking, 1 action menu, 2 inventory strip, 4 bag pages, 8 new-item display,
     * 16 slide, 36, 37, 40, 43 and 44 puzzles named by the flag each sets, 128 pause menu, 129
     * quit question, 132 short text, 133 full-screen text, 256 dialog, 512 level title.
     */
    public int subState;
    /**
     * Inventory strip offset in sub-state 2, where item half - selectIndex sits in the centre, and
     * bag page index in sub-state 4.
     */
    public int selectIndex;
    /**
     * Inventory index under the strip's centre, set while painting sub-state 2 and used by
     * toggleSelection.
     */
    public int hoveredIndex;
    /**
     * Highlighted row of whichever menu is open; the action menu uses actionMenu.length for its
     * USE entry.
     */
    public int menuCursor;
    /**
     * -1, 0 and 1 are splash pictures, 2 the main menu, 32 loading, 64 play, 123 the failure
     * screen and 124 the final picture.
     */
    public static int screenMode;
    /**
     * Main menu page: 0 the main list, 1 and 8 two scrolling text pages, 4 continue or restart, 16
     * the quit question.
     */
    public static int menuMode;
    public String[] menuItems;
    /**
     * Current level, 0..13, indexing levelBounds and choosing record levelId + 4.
     */
    public static int levelId;
    /**
     * Level the hero came from: paintGame stores the old levelId here before switching, and
     * loadLevel places the hero at the id 44 marker whose frame equals it.
     */
    public static int chapter;
    /**
     * Level to switch to, or -1. Any value above -1 makes paintGame show the loading picture for
     * one frame and then load that level.
     */
    public static int nextLevel;
    /**
     * True when the hover search found a sprite; FIRE does nothing without it.
     */
    public boolean hasHover;
    /**
     * Squared distance of the best hover candidate found this frame.
     */
    public int nearestDistance;
    /**
     * Sprite under the hover marker and target of every action.
     */
    public Sprite focusSprite;
    /**
     * Dialog text; many checks compare it by reference with cached strings to pick the next step.
     */
    public String dialogText;
    /**
     * First shown line of the current text, and the count of lines drawWrappedText last laid out.
     */
    public int scrollOffset;
    public int lineCount;
    /**
     * Second pass through the levels, saved in record 2. It changes which sprites load, enables
     * the lock puzzles and several second-pass texts.
     */
    public boolean secondLoop;
    /**
     * True while a saved game's place is being restored, so the level's markers and doors do not
     * move the hero.
     */
    public boolean placeRestored;
    /**
     * Camera limits per level as left, top, right and bottom in map pixels; there is one row for
     * each level 0..13.
     */
    public int[][] levelBounds = {{128, 96, 480, 496}, {160, 128, 496, 512}, {160, 128, 496, 512}, {176, 128, 400, 400},
            {160, 128, 496, 512}, {176, 128, 448, 448}, {160, 112, 528, 528}, {208, 176, 496, 512},
            {128, 192, 368, 480}, {128, 112, 480, 448}, {144, 96, 416, 416}, {144, 112, 400, 416}, {192, 144, 368, 368},
            {144, 96, 432, 432}};
    /**
     * Open record store or null; each reader and writer opens it if needed and closes it when
     * done.
     */
    public RecordStore store;
    public Image logoImage;
    public Image splashImage;
    public long splashStart;
    /**
     * Direction bits of 1 << game action. With MIDP's UP 1, LEFT 2, RIGHT 5 and DOWN 6 these are
     * 2, 4, 0x20 and 0x40, and keys 1, 3, 7 and 9 set the same bits.
     */
    public int heldKeys;
    /**
     * Item handed out when string 58 is dismissed.
     */
    public int pendingEvent;
    /**
     * One-time progress flags 0..50, read through isFlagUnset and set through setFlag; saveState
     * writes all 51.
     */
    public boolean[] doneFlags = new boolean[51];
    /**
     * Frames drawn since a level switch was requested; 0 makes paintGame show the loading picture
     * first.
     */
    public int loadFrames;
    /**
     * Boxed text area of the bag view: four fifths of the width plus 4, and two thirds of the
     * height.
     */
    private static int textAreaWidth;
    private static int textAreaHeight;
    /**
     * Panel height of the last text drawn.
     */
    public int lineHeight;
    /**
     * Last 12 item numbers loaded by getItemImage, written round-robin at cacheCursor.
     */
    public int[] recentImages = new int[12];
    public int cacheCursor;
    private static String[] resumeMenu;
    private static String[] mainMenu;
    private static final String[] yesNoMenu;
    private static final String[] continueMenu;
    private static final String[] actionMenu;
    private static final String[] useMenu;
    /**
     * The frame loop in run keeps going while this is true.
     */
    public static boolean running;
    /**
     * Start time of the last frame; a gap above 5 seconds pauses the game.
     */
    public long lastActivity;
    public static int[] crcTable;
    public static final byte[] pngTrailer;
    /**
     * Buffer a PNG is assembled in; loadImage sets it to null after each picture, so the next call
     * reads the shared header again.
     */
    public static byte[] pngBuffer;
    /**
     * Values saveSession stores before the pause menu, so resuming restores the scroll, sub-state,
     * cursor and countdown.
     */
    public int savedScroll;
    public int savedSubState;
    public int savedCursor;
    public long savedElapsed;

    static {
        int[] xOffsets = {64, 44, 64, 84};
        int[] yOffsets = {27, 62, 97, 62};
        letterAnswer = new int[]{69, 71, 89, 80, 84};
        // Both colour arrays start in the same order; only lockColors is ever shuffled.
        lockColors = new int[]{8323327, 32767, 65280, 16776960, 16711680};
        lockSolution = new int[]{8323327, 32767, 65280, 16776960, 16711680};
        chapter = -2;
        nextLevel = -1;
        resumeMenu = new String[]{"RESUME", "BACK TO MENU"};
        mainMenu = new String[]{"PLAY", "HELP", "INFORMATION", "QUIT"};
        yesNoMenu = new String[]{"YES", "NO"};
        continueMenu = new String[]{"CONTINUE", "RESTART"};
        actionMenu = new String[]{"OBSERVE", "TAKE", "MOVE", "OPEN", "BACK"};
        useMenu = new String[]{"USE"};
        running = true;
        // CRC-32 lookup table for the rebuilt PNG chunks
        crcTable = new int[256];
        for (int i = 0; i <= 255; i++) {
            int value = i;
            for (int bit = 8; bit > 0; bit--) {
                // Each entry is the byte shifted right eight times, xoring in the reflected
                // polynomial whenever the low bit was set.
                value = (value & 1) == 1 ? value >>> 1 ^ 0xedb88320 : value >>> 1;
            }
            crcTable[i] = value;
        }
        // empty IEND chunk
        pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    }

    public GameCanvas() throws Exception {
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // On a 176x208 screen the text area is 176 * 4 / 5 + 4 = 144 wide and 208 * 2 / 3 = 138
        // high.
        textAreaWidth = screenWidth * 4 / 5 + 4;
        textAreaHeight = screenHeight * 2 / 3;
        // Tiles to cover the width plus one for a partly scrolled edge, and one more when the
        // width is not a multiple of 32: 176 gives 5 + 1 + 1 = 7.
        tileCols = screenWidth / 32 + 1;
        if (screenWidth % 32 != 0) {
            tileCols++;
        }
        // Rows: 208 / 32 + 1 = 7. loadLevel later clamps both counts to the map size.
        tileRows = screenHeight / 32 + 1;
        menuItems = mainMenu;
        menuMode = 0;
        // Resources load before the thread starts, so the first paint already has the menu
        // pictures and the string cache.
        loadResources();
        // The thread drives all repainting and the inactivity pause.
        new Thread(this).start();
    }

    private static void advanceLoad() {
        loadProgress++;
        // Repainting only every fifth step, or at 115, keeps the bar moving without a repaint per
        // step; serviceRepaints makes the paint happen now while the loading call still blocks.
        if (screenMode == 32 && (loadProgress % 5 == 0 || loadProgress == 115)) {
            instance.repaint();
            instance.serviceRepaints();
        }
    }

    /**
     * Builds the current level from /n/l: map tiles, decor sprites, level sprites and the hero's
     * place, then queues any opening text. Callers run loadSpriteStates afterwards to apply the
     * saved changes.
     */
    private void loadLevel() throws Exception {
        // A level starts without countdown; the sprite loop below starts it again if the level
        // holds a timed sprite.
        timerActive = false;
        targetSprite = null;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/n/l"));
        // Each level record begins with its length as a short, so earlier levels are skipped
        // whole.
        for (int i = 0; i < levelId; i++) {
            stream.skip(stream.readShort());
        }
        advanceLoad();
        // Skips the current record's own length.
        stream.readShort();
        // A size byte of 14 gives mapSize 16; the grids are then sized (15, 16) and (16, 15).
        mapSize = stream.read() + 2;
        // Never draw more tiles than the map has.
        tileRows = Math.min(mapSize, tileRows);
        tileCols = Math.min(mapSize, tileCols);
        idleFrames = 0;
        animFrame = 0;
        tileCount = 0;
        visibleCount = 0;
        spriteCount = 0;
        floorMap = new TileMap(mapSize - 1, mapSize, tileImages, 32, 32);
        wallMap = new TileMap(mapSize, mapSize - 1, tileImages, 32, 32);
        wallMap.setOffset(-16, 16);
        floorMap.fillTiles(0, 0, mapSize - 1, mapSize, 19);
        wallMap.fillTiles(0, 0, mapSize, mapSize - 1, 19);
        // Room for 128 decor sprites.
        staticSprites = new Sprite[128];
        // the map is stored diagonally: each row alternates floor and wall tiles
        for (int row = 0; row < mapSize; row++) {
            // Start cell of stored row r in each grid. Row 0 starts at the top centre of both;
            // each later row shifts either the floor start down one row or the wall start left one
            // column, alternately, so stored rows run along the diagonals.
            int floorCol = floorMap.cols / 2 - row / 2;
            int floorRow = (row + 1) / 2;
            int wallCol = wallMap.cols / 2 - (row + 1) / 2;
            int wallRow = row / 2;
            // Each step reads up to two bytes, one floor and one wall, and moves both grids one
            // cell right and one cell down.
            for (int col = 0; col < mapSize; col += 2) {
                int wallTile;
                int floorTile;
                // The first and last stored rows are border: no bytes are read and both cells
                // become 19.
                if (row != 0 && row != mapSize - 1) {
                    if (row % 2 == 0) {
                        // On even rows the floor byte comes first; the first floor cell and the
                        // last wall cell are border and read no byte.
                        floorTile = col == 0 ? 19 : stream.read();
                        wallTile = col == mapSize - 2 ? 19 : stream.read();
                        // Values under 15 are decor: value / 3 picks an image pair and value % 3
                        // picks both halves (0), the first only (1) or the second only (2). For 7
                        // that is pair 2, part 1: one sprite with picture 4, 16 pixels right of
                        // the cell's left edge.
                        if (floorTile < 15) {
                            int decor = floorTile / 3;
                            int part = floorTile % 3;
                            if (part == 0 || part == 1) {
                                staticSprites[tileCount++] = new Sprite(decor * 2, tileImages, floorCol * 32 + 16, floorRow * 32 - 32 + 1);
                            }
                            if (part == 0 || part == 2) {
                                staticSprites[tileCount++] = new Sprite(decor * 2 + 1, tileImages, floorCol * 32, floorRow * 32 - 32 + 1);
                            }
                        }
                        if (wallTile < 15) {
                            int decor = wallTile / 3;
                            int part = wallTile % 3;
                            if (part == 0 || part == 1) {
                                staticSprites[tileCount++] = new Sprite(decor * 2, tileImages, wallCol * 32, wallRow * 32 - 16 + 1);
                            }
                            if (part == 0 || part == 2) {
                                staticSprites[tileCount++] = new Sprite(decor * 2 + 1, tileImages, wallCol * 32 - 16, wallRow * 32 - 16 + 1);
                            }
                        }
                    } else {
                        // On odd rows the wall byte comes first, and the border ends swap.
                        wallTile = col == 0 ? 19 : stream.read();
                        floorTile = col == mapSize - 2 ? 19 : stream.read();
                        if (wallTile < 15) {
                            int decor = wallTile / 3;
                            int part = wallTile % 3;
                            if (part == 0 || part == 1) {
                                staticSprites[tileCount++] = new Sprite(decor * 2, tileImages, wallCol * 32, wallRow * 32 - 16 + 1);
                            }
                            if (part == 0 || part == 2) {
                                staticSprites[tileCount++] = new Sprite(decor * 2 + 1, tileImages, wallCol * 32 - 16, wallRow * 32 - 16 + 1);
                            }
                        }
                        if (floorTile < 15) {
                            int decor = floorTile / 3;
                            int part = floorTile % 3;
                            if (part == 0 || part == 1) {
                                staticSprites[tileCount++] = new Sprite(decor * 2, tileImages, floorCol * 32 + 16, floorRow * 32 - 32 + 1);
                            }
                            if (part == 0 || part == 2) {
                                staticSprites[tileCount++] = new Sprite(decor * 2 + 1, tileImages, floorCol * 32, floorRow * 32 - 32 + 1);
                            }
                        }
                    }
                } else {
                    wallTile = 19;
                    floorTile = 19;
                }
                // A cell under decor becomes 19, and setTile stores value + 1, which blockedTiles
                // marks as blocking at 20.
                if (floorTile < 15) {
                    floorTile = 19;
                }
                if (wallTile < 15) {
                    wallTile = 19;
                }
                floorMap.setTile(floorCol, floorRow, floorTile + 1);
                wallMap.setTile(wallCol, wallRow, wallTile + 1);
                floorCol++;
                floorRow++;
                wallCol++;
                wallRow++;
            }
            advanceLoad();
        }
        boundLeft = levelBounds[levelId][0];
        boundTop = levelBounds[levelId][1];
        boundRight = levelBounds[levelId][2];
        boundBottom = levelBounds[levelId][3];
        // Sprite count, followed by each sprite's data as read by the Sprite constructor.
        short count = stream.readShort();
        sprites = new Sprite[count];
        // Followers are limited to half the level's sprite count.
        nearbySprites = new Sprite[count / 2];
        allSprites = new Sprite[count];
        for (int index = 0; index < count; index++) {
            Sprite sprite = new Sprite(stream, spriteImages, index);
            allSprites[index] = sprite;
            advanceLoad();
            // The first pass skips hidden sprites and the second pass skips locked ones. Skipped
            // sprites stay in allSprites only, so their saved state is still read and written.
            if ((secondLoop || !sprite.hidden) && (!secondLoop || !sprite.locked)) {
                // Sprites without a picture are placement markers.
                if (sprite.image == null) {
                    switch (sprite.spriteId) {
                        // Id 42 is the start point for a few chapter and level pairs, unless a
                        // saved place is being restored. Centring the camera on it and zeroing
                        // heroX and heroY lets the later check put the hero in the screen centre,
                        // on the marker.
                        case 42:
                            if (!placeRestored && (chapter == 0 && levelId == 0 || levelId == 6 && chapter != 7 || levelId == 10 && chapter == 7)) {
                                scrollX = -sprite.x + screenWidth / 2;
                                scrollY = -sprite.y + screenHeight / 2;
                                heroY = 0;
                                heroX = 0;
                                facing = 3;
                            }
                            break;
                        // Id 44 markers stay collidable and interactive; the one whose frame
                        // equals chapter, the level just left, becomes the arrival point.
                        case 44:
                            sprites[spriteCount++] = sprite;
                            if (sprite.frame == chapter && !placeRestored) {
                                scrollX = -sprite.x + screenWidth / 2;
                                scrollY = -sprite.y + screenHeight / 2;
                                heroY = 0;
                                heroX = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (sprite.frame > -1) {
                    nearbySprites[visibleCount++] = sprite;
                } else {
                    sprites[spriteCount++] = sprite;
                }
                // Picks targetSprite or nearSprite by level; when several sprites match a
                // nearSprite rule, the last one wins.
                if (levelId == 9 && sprite.spriteId == 34 && targetSprite == null) {
                    targetSprite = sprite;
                } else if (levelId == 0 && isCachedString(sprite.label, 10) || sprite.spriteId == 2
                        || levelId == 10 && sprite.spriteId == 36 || levelId == 7 && sprite.spriteId == 18
                        || levelId == 1 && sprite.spriteId == 24 || levelId == 5 && sprite.spriteId == 51) {
                    nearSprite = sprite;
                } else if (sprite.spriteId != 7 && !isCachedString(sprite.label, 105)) {
                    // On level 13 in the second pass, id 57 gets a collision box whose right and
                    // bottom lie before its left and top.
                    if (secondLoop && levelId == 13 && sprite.spriteId == 57) {
                        sprite.top = 0;
                        sprite.left = 0;
                        sprite.halfWidth = -100;
                        sprite.halfHeight = -100;
                        sprite.right = -200;
                        sprite.bottom = -200;
                    } else if (secondLoop && !isFlagUnset(42) && sprite.spriteId == 23) {
                        boolean found = false;
                        for (int i = 0; i < bagCount; i++) {
                            if (bagItems[i] == -19) {
                                found = true;
                            }
                        }
                        if (!found) {
                            sprite.solid = true;
                            sprite.animated = true;
                            sprite.label = getString(12);
                            sprite.frames = new int[]{-19};
                        }
                    }
                } else {
                    // Sprite id 7, or a label equal to string 105, starts the 60-second countdown.
                    // loadSpriteStates saves as soon as the level's saved states are applied, so
                    // a timeout, which restarts through startLevel, reloads from the moment the
                    // countdown began.
                    timerActive = true;
                    timerStart = System.currentTimeMillis();
                }
            }
        }
        // Links each follower to the sprite named by its frame, which must be a valid allSprites
        // index.
        for (int i = 0; i < visibleCount; i++) {
            Sprite sprite = nearbySprites[i];
            sprite.next = allSprites[sprite.frame];
        }
        // While the ending text 113 is showing, two extra pictures are loaded and placed at fixed
        // spots.
        if (isDialogText(113)) {
            spriteImages[58] = loadImage("/sprites", 58);
            spriteImages[59] = loadImage("/sprites", 59);
            sprites[spriteCount++] = new Sprite(58, spriteImages, 256, 198);
            sprites[spriteCount++] = new Sprite(59, spriteImages, 230, 232);
        }
        stream.close();
        // No marker or saved place set the hero, so it stands in the screen centre.
        if (heroX == 0 && heroY == 0) {
            heroX = (screenWidth - heroWidth) / 2;
            heroY = (screenHeight - heroHeight) / 2;
        }
        // The hitbox is built at its local offset, then moved to the hero's map position, screen
        // position minus scroll.
        heroHitbox = new Sprite(8, 21, 8, 8);
        heroHitbox.move(heroX - scrollX, heroY - scrollY);
        // Stored tile values 1..12 and 20 block walking; 25 entries cover stored values 0..24.
        blockedTiles = new boolean[25];
        for (int i = 0; i < 12; i++) {
            blockedTiles[i + 1] = true;
        }
        blockedTiles[20] = true;
        // Opening texts, each shown once: the flag is set first so a reload skips it, and
        // sub-state 133 shows pendingText on a black screen. The first level also fetches the
        // intro dialog strings here, during the loading screen.
        if (chapter == 0 && levelId == 0 && isFlagUnset(30)) {
            setFlag(30);
            pendingText = getString(260);
            advanceLoad();
            // preload the intro texts
            getString(27);
            for (int i = 0; i < 15; i++) {
                getString(293 + i);
                advanceLoad();
            }
            subState = 133;
        } else if (chapter == 5 && levelId == 6 && isFlagUnset(31)) {
            setFlag(31);
            pendingText = getString(261);
            subState = 133;
        } else if (chapter == 7 && levelId == 10 && isFlagUnset(32)) {
            setFlag(32);
            pendingText = getString(262);
            subState = 133;
        } else if (secondLoop && levelId == 13 && isFlagUnset(33)) {
            setFlag(33);
            pendingText = getString(263);
            subState = 133;
        } else if (secondLoop && levelId == 6 && isFlagUnset(34)) {
            dialogText = getString(110);
            subState = 256;
        }
        // Fetches each carried item's title and description now rather than on the first inventory
        // view.
        for (int i = 0; i < inventoryCount; i++) {
            getString(174 + inventory[i].frames[0] * 2);
            getString(175 + inventory[i].frames[0] * 2);
        }
        loadProgress = 115;
        advanceLoad();
        // Restarting the inactivity clock keeps a long load from triggering the pause in run.
        lastActivity = System.currentTimeMillis();
    }

    private void loadHeroFrames() throws Exception {
        Image[] images = loadImages("/hero");
        heroFrames = new Image[][]{{images[0], images[1], images[0], images[2]}, {images[3], images[4], images[3], images[5]},
                {images[0], images[1], images[0], images[2]}, {images[3], images[4], images[3], images[5]}};
        heroWidth = heroFrames[0][0].getWidth();
        heroHeight = heroFrames[0][0].getHeight();
    }

    /**
     * Reference comparison: true only when s is the very object cached for n. An unfetched slot
     * never matches, even for equal text.
     */
    private static boolean isCachedString(String s, int n) {
        return stringCache[n] != null && s == stringCache[n];
    }

    private boolean isDialogText(int n) {
        return stringCache[n] != null && dialogText == stringCache[n];
    }

    /**
     * Reads string n from /n/s on first use. The file starts with a table of shorts holding each
     * string's absolute offset: skipping 2n bytes and reading the short leaves the stream at 2n +
     * 2, so the second skip lands on the offset. For n = 3: skip 6, read the short at 6, skip
     * offset - 8. A failed read caches "S" followed by n, so later calls do not retry.
     */
    public static String getString(int n) {
        if (stringCache[n] == null) {
            try {
                DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/n/s"));
                stream.skip(n * 2);
                stream.skip(stream.readShort() - n * 2 - 2);
                stringCache[n] = stream.readUTF();
                stream.close();
            } catch (Exception e) {
                stringCache[n] = new StringBuffer().append("S").append(n).toString();
            }
        }
        return stringCache[n];
    }

    /**
     * Bag page -n maps to strings 118 + 2(n - 1) and the one after it: -1 gives 118 and 119, -19
     * gives 154 and 155.
     */
    private static String[] getStringPair(int n) throws Exception {
        int index = -n - 1;
        String title = getString(118 + index * 2);
        String body = getString(118 + index * 2 + 1);
        return new String[]{title, body};
    }

    /**
     * Store "shm" keeps 17 four-byte records. Record 2 holds chapter, level, next level and loop;
     * record 3 holds inventory, bag, flags and place; record levelId + 4 holds a level's sprite
     * states, so levels 0..13 use records 4..17. A store without 17 records has 17 blank ones
     * appended.
     */
    private void openStore() throws Exception {
        store = RecordStore.openRecordStore("shm", true);
        if (store.getNumRecords() != 17) {
            for (int i = 0; i < 17; i++) {
                store.addRecord(new byte[4], 0, 4);
            }
        }
    }

    private void closeStore() throws Exception {
        store.closeRecordStore();
        store = null;
    }

    /**
     * Reads records 2 and 3 into the game fields and closes the store. A blank record 3 holds four
     * zero bytes, which read as no items, no bag pages and no flags.
     */
    private void loadSaveState() throws Exception {
        if (store == null) {
            openStore();
        }
        byte[] record = store.getRecord(2);
        chapter = record[0];
        levelId = record[1];
        nextLevel = record[2];
        // Byte 3 is 1 for the second loop.
        secondLoop = record[3] == 1;
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
        inventoryCount = stream.read();
        equippedCount = 0;
        inventory = new Sprite[32];
        for (int i = 0; i < inventoryCount; i++) {
            inventory[i] = new Sprite(stream.read());
        }
        bagCount = stream.readByte();
        bagItems = new int[20];
        for (int i = 0; i < bagCount; i++) {
            bagItems[i] = stream.readByte();
        }
        // saveState always writes 51 flags, so a count of zero means a blank record; only a real
        // save restores scroll, hero place and facing and sets placeRestored.
        byte flagCount = stream.readByte();
        doneFlags = new boolean[51];
        for (int i = 0; i < flagCount; i++) {
            doneFlags[i] = stream.readBoolean();
        }
        placeRestored = flagCount > 0;
        if (flagCount > 0) {
            scrollX = stream.readShort();
            scrollY = stream.readShort();
            heroX = stream.readShort();
            heroY = stream.readShort();
            facing = stream.readShort();
        }
        heroHitbox = new Sprite(6, 34, 4, 4);
        heroHitbox.move(heroX - scrollX, heroY - scrollY);
        stream.close();
        closeStore();
    }

    /**
     * Applies record levelId + 4: a count, then for each entry a short index into allSprites
     * followed by whatever Sprite.load reads. Afterwards it reapplies effects that depend on flags
     * rather than on saved sprite fields.
     */
    private void loadSpriteStates() throws Exception {
        if (store == null) {
            openStore();
        }
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(levelId + 4)));
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            allSprites[stream.readShort()].load(stream);
        }
        stream.close();
        closeStore();
        // On level 13 in the first loop, four followers already placed make the id 55 sprite
        // usable again after a reload.
        if (levelId == 13 && !secondLoop) {
            checkPuzzleComplete();
        }
        // With all four flags 18..21 set, animated sprites on level 12 get string 12 as their
        // label again.
        if (levelId == 12 && !isFlagUnset(18) && !isFlagUnset(19) && !isFlagUnset(20) && !isFlagUnset(21)) {
            for (int i = 0; i < spriteCount; i++) {
                Sprite sprite = sprites[i];
                if (sprite.animated) {
                    sprite.label = getString(12);
                }
            }
        }
        // Id 49 sprites on levels 3 and 11 get string 12 back, as they did when they were changed.
        if (levelId == 3 || levelId == 11) {
            for (int i = 0; i < spriteCount; i++) {
                Sprite sprite = sprites[i];
                if (sprite.spriteId == 49) {
                    sprite.label = getString(12);
                }
            }
        }
        // A timed level is saved once its saved states are applied, or the save would reset them.
        if (timerActive) {
            saveState();
        }
    }

    /**
     * Writes the whole save: record 2 with four bytes, record 3 with item numbers, bag pages, 51
     * flags and the hero's place as shorts, and record levelId + 4 with the states of solid
     * sprites and of ids 55 and 31. Only the current level's record is rewritten, so other levels
     * keep what they had when last left.
     */
    private void saveState() throws Exception {
        if (store == null) {
            openStore();
        }
        // Each value is cut to one byte, so chapter, levelId and nextLevel must lie in -128..127.
        store.setRecord(2, new byte[]{(byte) chapter, (byte) levelId, (byte) nextLevel, secondLoop ? (byte) 1 : (byte) 0}, 0, 4);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.write(inventoryCount);
        for (int i = 0; i < inventoryCount; i++) {
            // Only the item number is stored; marks and other fields start fresh on load.
            stream.write(inventory[i].frames[0]);
        }
        stream.writeByte(bagCount);
        for (int i = 0; i < bagCount; i++) {
            stream.writeByte(bagItems[i]);
        }
        stream.write(doneFlags.length);
        for (int i = 0; i < doneFlags.length; i++) {
            stream.writeBoolean(doneFlags[i]);
        }
        stream.writeShort(scrollX);
        stream.writeShort(scrollY);
        stream.writeShort(heroX);
        stream.writeShort(heroY);
        stream.writeShort(facing);
        stream.close();
        store.setRecord(3, bytes.toByteArray(), 0, bytes.size());
        ByteArrayOutputStream spriteBytes = new ByteArrayOutputStream();
        DataOutputStream spriteStream = new DataOutputStream(spriteBytes);
        // Two passes over allSprites: the first counts what the second writes, so the count short
        // can come before the entries.
        int count = 0;
        for (int i = 0; i < allSprites.length; i++) {
            Sprite sprite = allSprites[i];
            if (sprite.solid || sprite.spriteId == 55 || sprite.spriteId == 31) {
                count++;
            }
        }
        spriteStream.writeShort(count);
        for (int i = 0; i < allSprites.length; i++) {
            Sprite sprite = allSprites[i];
            if (sprite.solid || sprite.spriteId == 55 || sprite.spriteId == 31) {
                spriteStream.writeShort(sprite.index);
                sprite.save(spriteStream);
            }
        }
        spriteBytes.close();
        store.setRecord(levelId + 4, spriteBytes.toByteArray(), 0, spriteBytes.size());
        closeStore();
    }

    /**
     * Loads the menu pictures and resets the string cache; paint calls it again on a return to the
     * menu after releaseSplash.
     */
    private void loadResources() throws Exception {
        stringCache = new String[308];
        uiImages = loadImages("/ui");
        fontImage = loadImage("/t", 0);
        logoImage = loadImage("/misc", 8);
        splashImage = loadImage("/misc", 9);
        // Starts the timing of the first splash picture.
        splashStart = System.currentTimeMillis();
        menuCursor = 0;
    }

    /**
     * Drops the menu pictures before a level loads; paint reloads them on the next menu visit.
     */
    private void releaseSplash() {
        logoImage = null;
        splashImage = null;
        System.gc();
    }

    /**
     * Loads the saved game into a fresh level: clears puzzle input, reads records 2 and 3, loads
     * the level and reapplies its saved sprite states. screenMode 32 shows the loading bar during
     * the work, and 64 starts play afterwards.
     */
    private void startLevel() throws Exception {
        loadProgress = 0;
        // Placeholders; loadSaveState replaces them with the values from record 2.
        levelId = -1;
        nextLevel = -1;
        screenMode = 32;
        spriteImages = new Image[120];
        puzzleGrid = null;
        codeEntry = null;
        letterEntry = null;
        digitStates = null;
        loadHeroFrames();
        tileImages = new Image[24];
        loadSaveState();
        // Without a pending switch in the save, the next level is simply the saved one.
        if (nextLevel == -1) {
            nextLevel = levelId;
        }
        invImages = new Image[43];
        // A game with no bag pages starts with pages -1 and -2.
        if (bagCount == 0) {
            bagItems[bagCount++] = -1;
            bagItems[bagCount++] = -2;
        }
        equipped = new Sprite[8];
        advanceLoad();
        subState = 0;
        loadLevel();
        loadSpriteStates();
        // Clears the pending switch so paintGame does not reload the level at once.
        nextLevel = -1;
        heldKeys = 0;
        screenMode = 64;
    }

    /**
     * Frees the level's maps, sprites and pictures and resets the string cache before going back
     * to the menu.
     */
    private void releaseLevel() {
        wallMap = null;
        floorMap = null;
        sprites = null;
        invImages = null;
        spriteImages = null;
        tileImages = null;
        stringCache = new String[308];
        System.gc();
    }

    public final int getGameAction(int keyCode) {
        // key 5 acts as fire
        if (keyCode == KEY_NUM5) {
            return FIRE;
        }
        return super.getGameAction(keyCode);
    }

    /**
     * Dispatches a key by screenMode under the canvas lock, which paint and run also hold, so
     * state never changes mid-frame. -6 and -7 are the Nokia soft keys.
     */
    public final void keyPressed(int keyCode) {
        synchronized (this) {
            if (keyCode == 21 || keyCode == 22) {
                keyCode = -keyCode;
            }
            switch (screenMode) {
                // Splash screens advance on right soft or FIRE in the same order as the 2-second
                // timer: 0 to 1, 1 to -1, -1 to the menu.
                case -1:
                    if (keyCode != -7 && getGameAction(keyCode) != FIRE) {
                        return;
                    }
                    splashImage = null;
                    screenMode = 2;
                    return;
                case 0:
                    if (keyCode != -7 && getGameAction(keyCode) != FIRE) {
                        return;
                    }
                    splashImage = null;
                    screenMode = 1;
                    return;
                case 1:
                    if (keyCode != -7 && getGameAction(keyCode) != FIRE) {
                        return;
                    }
                    splashImage = null;
                    screenMode = -1;
                    return;
                case 2:
                    switch (keyCode) {
                        case -7:
                            // Right soft confirms like FIRE.
                            confirmMenu();
                            return;
                        case -6:
                            // Left soft opens the quit question from the main list and returns to
                            // the main list from any other page.
                            if (menuMode == 0) {
                                menuItems = yesNoMenu;
                                menuMode = 16;
                            } else {
                                menuItems = mainMenu;
                                menuMode = 0;
                            }
                            scrollOffset = 0;
                            menuCursor = 0;
                            return;
                        default:
                            switch (getGameAction(keyCode)) {
                                case UP:
                                    // Pages 1 and 8 are texts, so UP and DOWN scroll them; other
                                    // pages move the cursor with wrap-around.
                                    if (menuMode != 1 && menuMode != 8) {
                                        if (--menuCursor < 0) {
                                            menuCursor = menuItems.length - 1;
                                        }
                                        return;
                                    }
                                    if (scrollOffset > 0) {
                                        scrollOffset--;
                                    }
                                    return;
                                case DOWN:
                                    if (menuMode != 1 && menuMode != 8) {
                                        if (++menuCursor > menuItems.length - 1) {
                                            menuCursor = 0;
                                        }
                                        return;
                                    }
                                    // Scrolling stops when the last line reaches the bottom row.
                                    if (scrollOffset < lineCount - visibleRows) {
                                        scrollOffset++;
                                    }
                                    return;
                                case FIRE:
                                    confirmMenu();
                                    return;
                                default:
                                    return;
                            }
                    }
                case 64:
                    keyPressedInGame(keyCode);
                    return;
                // Failure screen: confirm reloads from the last save through startLevel, and left
                // soft frees the level and returns to the menu.
                case 123: {
                    boolean confirm = false;
                    switch (keyCode) {
                        case -7:
                            confirm = true;
                            break;
                        case -6:
                            releaseLevel();
                            menuMode = 0;
                            menuItems = mainMenu;
                            menuCursor = 0;
                            screenMode = 2;
                            return;
                        default:
                            break;
                    }
                    if (!confirm && getGameAction(keyCode) != FIRE) {
                        return;
                    }
                    try {
                        // An exception during the reload is dropped, leaving the screen as
                        // startLevel had set it.
                        startLevel();
                    } catch (Exception e) {
                    }
                    return;
                }
                // Final screen: confirming deletes the save so the next game starts fresh, then
                // returns to the menu.
                case 124:
                    if (keyCode != -7 && getGameAction(keyCode) != FIRE) {
                        return;
                    }
                    try {
                        RecordStore.deleteRecordStore("shm");
                    } catch (RecordStoreException e) {
                    }
                    releaseLevel();
                    menuMode = 0;
                    menuItems = mainMenu;
                    menuCursor = 0;
                    screenMode = 2;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Handles keys during play by subState; each case either edits that state's data or moves to
     * another sub-state.
     */
    private void keyPressedInGame(int keyCode) {
        switch (subState) {
            case 0:
                try {
                    // Records the direction bit; the try covers getGameAction rejecting a key code
                    // it does not map.
                    heldKeys |= 1 << getGameAction(keyCode);
                } catch (Exception e) {
                }
                // keys 1, 3, 7 and 9 walk diagonally
                switch (keyCode) {
                    // Right soft opens the inventory strip.
                    case -7:
                        selectIndex = 0;
                        subState = 2;
                        break;
                    case -6:
                        // Left soft saves and opens the pause menu. No save is written while the
                        // countdown runs or while item 42 is carried, so a later reload returns to
                        // the earlier save.
                        try {
                            if (!timerActive) {
                                boolean carrying = false;
                                for (int i = 0; i < inventoryCount; i++) {
                                    if (inventory[i].frames[0] == 42) {
                                        carrying = true;
                                    }
                                }
                                if (!carrying) {
                                    saveState();
                                }
                            }
                        } catch (Exception e) {
                        }
                        menuCursor = 0;
                        scrollOffset = 0;
                        saveSession();
                        subState = 128;
                        break;
                    // Key 0 opens the bag at its first page.
                    case KEY_NUM0:
                        scrollOffset = 0;
                        selectIndex = 0;
                        subState = 4;
                        break;
                    case KEY_NUM1:
                        heldKeys |= 4;
                        break;
                    case KEY_NUM3:
                        heldKeys |= 2;
                        break;
                    case KEY_NUM7:
                        heldKeys |= 0x40;
                        break;
                    case KEY_NUM9:
                        heldKeys |= 0x20;
                        break;
                    default:
                        // FIRE acts on the hovered sprite through interact.
                        if (getGameAction(keyCode) == FIRE) {
                            interact();
                        }
                        break;
                }
                return;
            case 1:
                switch (keyCode) {
                    // In the action menu, right soft and FIRE run the highlighted action; left
                    // soft closes the menu and ends the menu tutorial (flag 47).
                    case -7:
                        handleActionButton();
                        return;
                    case -6:
                        if (isFlagUnset(47)) {
                            setFlag(47);
                            dialogText = null;
                        }
                        subState = 0;
                        return;
                    default:
                        switch (getGameAction(keyCode)) {
                            // While flag 47 is unset, each cursor move shows help string 300 +
                            // cursor.
                            case UP:
                                if (--menuCursor < 0) {
                                    menuCursor = actionMenu.length - 1;
                                }
                                if (isFlagUnset(47)) {
                                    dialogText = getString(300 + menuCursor);
                                }
                                return;
                            // LEFT and RIGHT jump between the first action and USE, which is only
                            // offered while items are marked.
                            case LEFT:
                                if (equippedCount > 0) {
                                    menuCursor = 0;
                                }
                                return;
                            case RIGHT:
                                if (equippedCount > 0) {
                                    menuCursor = actionMenu.length;
                                }
                                return;
                            case DOWN:
                                if (++menuCursor > actionMenu.length - 1) {
                                    menuCursor = 0;
                                }
                                if (isFlagUnset(47)) {
                                    dialogText = getString(300 + menuCursor);
                                }
                                return;
                            case FIRE:
                                handleActionButton();
                                return;
                            default:
                                return;
                        }
                }
            case 2:
                switch (keyCode) {
                    // Left soft drops all marks and then closes like right soft; right soft keeps
                    // the marks for USE.
                    case -6:
                        clearEquipped();
                        // falls through
                    case -7:
                        // One-time hint when exactly item 2 is marked.
                        if (isHoldingOnly(2) && isFlagUnset(50)) {
                            setFlag(50);
                            dialogText = getString(307);
                            subState = 256;
                            return;
                        }
                        subState = 0;
                        return;
                    // Key 0 switches to the bag at its newest page.
                    case KEY_NUM0:
                        selectIndex = bagCount - 1;
                        scrollOffset = 0;
                        subState = 4;
                        return;
                    default:
                        switch (getGameAction(keyCode)) {
                            case UP:
                                if (--menuCursor < 0) {
                                    menuCursor = actionMenu.length - 1;
                                }
                                return;
                            case LEFT:
                                // Moves the strip so the item on the left comes to the centre,
                                // stopping at the first item. With 4 items selectIndex runs from
                                // -1 to 2 and the centred index is 2 - selectIndex.
                                if (selectIndex < inventoryCount / 2) {
                                    selectIndex++;
                                }
                                return;
                            case RIGHT:
                                // Lower limit -count / 2, plus 1 for even counts, puts the last
                                // item in the centre: 5 items give -2, 4 items give -1.
                                if (selectIndex > -inventoryCount / 2 + ((inventoryCount & 1) == 0 ? 1 : 0)) {
                                    selectIndex--;
                                }
                                return;
                            case DOWN:
                                if (++menuCursor > actionMenu.length - 1) {
                                    menuCursor = 0;
                                }
                                return;
                            case FIRE:
                                // FIRE marks or unmarks the centred item.
                                toggleSelection();
                                return;
                            default:
                                return;
                        }
                }
            case 4:
                // Left soft closes the bag.
                if (keyCode == -6) {
                    scrollOffset = 0;
                    subState = 0;
                    return;
                }
                switch (getGameAction(keyCode)) {
                    // UP and DOWN scroll three lines per press, each step checked against the
                    // limit.
                    case UP:
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        return;
                    case LEFT:
                        if (selectIndex > 0) {
                            selectIndex--;
                            scrollOffset = 0;
                        }
                        return;
                    case RIGHT:
                        if (selectIndex < bagCount - 1) {
                            selectIndex++;
                            scrollOffset = 0;
                        }
                        return;
                    case DOWN:
                        if (scrollOffset < lineCount - visibleRows) {
                            scrollOffset++;
                        }
                        if (scrollOffset < lineCount - visibleRows) {
                            scrollOffset++;
                        }
                        if (scrollOffset < lineCount - visibleRows) {
                            scrollOffset++;
                        }
                        return;
                    default:
                        return;
                }
            case 8:
                // Only confirm keys count; each advances to the next new item until all itemTotal
                // have been shown.
                if (keyCode != -7 && getGameAction(keyCode) != FIRE || ++itemIndex <= itemTotal - 1) {
                    return;
                }
                subState = 0;
                // Hint when level 6 in the first loop has just given item 15.
                if (!secondLoop && levelId == 6 && inventory[inventoryCount - 1].frames[0] == 15) {
                    dialogText = getString(86);
                    scrollOffset = 0;
                    subState = 256;
                }
                return;
            case 16:
                // Keys are ignored until the slide finishes; then the prompt closes, and on level
                // 8 item 24 is given.
                if (selectedSprite.frame >= selectRange) {
                    promptText = null;
                    subState = 0;
                    if (levelId == 8) {
                        addItem(24);
                    }
                }
                return;
            case 36: {
                // While a result message shows, any key dismisses it; dismissing success string
                // 265 gives item 2.
                if (dialogText != null) {
                    if (isDialogText(265)) {
                        addItem(2);
                    }
                    dialogText = null;
                    return;
                }
                if (keyCode == -6) {
                    subState = 0;
                    return;
                }
                if (keyCode == -7) {
                    // Right soft submits; every one of the 16 digits must match.
                    boolean solved = true;
                    for (int row = 0; row < 4; row++) {
                        for (int col = 0; col < 4; col++) {
                            solved &= puzzleGrid[row][col] == solution[row][col];
                        }
                    }
                    if (solved) {
                        // Sets flag 36 and moves every id 33 sprite, with its box, to 123456, far
                        // outside any level's camera limits.
                        setFlag(36);
                        for (int i = 0; i < spriteCount; i++) {
                            Sprite sprite = sprites[i];
                            if (sprite.spriteId == 33) {
                                sprite.bottom = 123456;
                                sprite.right = 123456;
                                sprite.top = 123456;
                                sprite.left = 123456;
                                sprite.y = 123456;
                                sprite.x = 123456;
                            }
                        }
                        dialogText = getString(265);
                    } else {
                        dialogText = getString(266);
                    }
                    return;
                }
                switch (getGameAction(keyCode)) {
                    case UP:
                        // In edit mode UP and DOWN cycle the digit through 0..9; otherwise they
                        // move the cursor with wrap-around.
                        if (editMode) {
                            if (++puzzleGrid[cursorY][cursorX] > 9) {
                                puzzleGrid[cursorY][cursorX] = 0;
                            }
                            return;
                        }
                        if (--cursorY < 0) {
                            cursorY = 3;
                        }
                        return;
                    case LEFT:
                        // Changing column always ends edit mode.
                        if (--cursorX < 0) {
                            cursorX = 3;
                        }
                        editMode = false;
                        return;
                    case RIGHT:
                        if (++cursorX > 3) {
                            cursorX = 0;
                        }
                        editMode = false;
                        return;
                    case DOWN:
                        if (editMode) {
                            if (--puzzleGrid[cursorY][cursorX] < 0) {
                                puzzleGrid[cursorY][cursorX] = 9;
                            }
                            return;
                        }
                        if (++cursorY > 3) {
                            cursorY = 0;
                        }
                        return;
                    case FIRE:
                        editMode = !editMode;
                        return;
                    default:
                        return;
                }
            }
            case 37: {
                // Dismissing success removes all of items 8..12, clears the marked count, moves id
                // 51 sprites away and clears flipped on id 44 sprites.
                if (dialogText != null) {
                    if (isDialogText(265)) {
                        for (int i = 0; i < inventoryCount; i++) {
                            switch (inventory[i].frames[0]) {
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                    System.arraycopy(inventory, i + 1, inventory, i, --inventoryCount - i--);
                                    break;
                                default:
                                    break;
                            }
                        }
                        equippedCount = 0;
                        for (int i = 0; i < spriteCount; i++) {
                            Sprite sprite = sprites[i];
                            if (sprite.spriteId == 51) {
                                sprite.bottom = 123456;
                                sprite.right = 123456;
                                sprite.top = 123456;
                                sprite.left = 123456;
                                sprite.y = 123456;
                                sprite.x = 123456;
                            } else if (sprite.spriteId == 44) {
                                sprite.flipped = false;
                            }
                        }
                        subState = 0;
                    }
                    dialogText = null;
                    return;
                }
                if (keyCode == -6) {
                    subState = 0;
                    return;
                }
                // Right soft checks the four picks; a wrong code empties them and puts the slot
                // cursor back on the first slot.
                if (keyCode == -7) {
                    boolean solved = true;
                    for (int i = 0; i < 4; i++) {
                        solved &= codeEntry[i] == codeAnswer[i];
                    }
                    if (solved) {
                        setFlag(37);
                        dialogText = getString(265);
                        return;
                    }
                    dialogText = getString(266);
                    cursorY = 0;
                    for (int i = 0; i < 4; i++) {
                        codeEntry[i] = -1;
                    }
                    return;
                }
                switch (getGameAction(keyCode)) {
                    case LEFT:
                        // LEFT and RIGHT cycle the picker through offsets 0..4, LEFT counting up.
                        if (++menuCursor > 4) {
                            menuCursor = 0;
                        }
                        return;
                    case RIGHT:
                        if (--menuCursor < 0) {
                            menuCursor = 4;
                        }
                        return;
                    case FIRE:
                        // FIRE stores the picker's value in the next slot. The fourth pick submits
                        // at once by re-entering keyPressed with right soft, which lands back in
                        // this case.
                        if (cursorY < 4) {
                            codeEntry[cursorY++] = menuCursor;
                        }
                        if (cursorY == 4) {
                            keyPressed(-7);
                        }
                        return;
                    default:
                        return;
                }
            }
            case 40: {
                if (dialogText != null) {
                    // Dismissing success gives item 34.
                    if (isDialogText(265)) {
                        addItem(34);
                    }
                    dialogText = null;
                    return;
                }
                if (keyCode == -6) {
                    subState = 0;
                    return;
                }
                if (keyCode == -7) {
                    boolean solved = true;
                    for (int i = 0; i < 5; i++) {
                        solved &= letterEntry[i] == letterAnswer[i];
                    }
                    // Success also clears the label of every id 17 sprite.
                    if (solved) {
                        setFlag(40);
                        for (int i = 0; i < spriteCount; i++) {
                            Sprite sprite = sprites[i];
                            if (sprite.spriteId == 17) {
                                sprite.label = null;
                            }
                        }
                        dialogText = getString(265);
                    } else {
                        dialogText = getString(266);
                    }
                    return;
                }
                // letters cycle through 'A'..'Z'
                switch (getGameAction(keyCode)) {
                    case UP:
                        if (++letterEntry[cursorX] > 90) {
                            letterEntry[cursorX] = 65;
                        }
                        return;
                    case LEFT:
                        // The slot cursor wraps over the five slots.
                        if (--cursorX < 0) {
                            cursorX = 4;
                        }
                        return;
                    case RIGHT:
                        if (++cursorX > 4) {
                            cursorX = 0;
                        }
                        return;
                    case DOWN:
                        if (--letterEntry[cursorX] < 65) {
                            letterEntry[cursorX] = 90;
                        }
                        return;
                    default:
                        return;
                }
            }
            case 43: {
                if (dialogText != null) {
                    // Dismissing success clears flipped on the id 44 sprite with frame 7, sets
                    // flag 43 and frees the lever pictures.
                    if (isDialogText(265)) {
                        for (int i = 0; i < spriteCount; i++) {
                            Sprite sprite = sprites[i];
                            if (sprite.spriteId == 44 && sprite.frame == 7) {
                                sprite.flipped = false;
                            }
                        }
                        setFlag(43);
                        subState = 0;
                        puzzleImages = null;
                        System.gc();
                    }
                    dialogText = null;
                    cursorY = 0;
                    return;
                }
                if (keyCode == -6) {
                    subState = 0;
                    puzzleImages = null;
                    return;
                }
                if (keyCode == -7) {
                    boolean solved = true;
                    // Solved when the levers read 2, 1 and 0 from left to right.
                    for (int i = 0; i < 3; i++) {
                        solved &= digitStates[i] == 2 - i;
                    }
                    dialogText = getString(solved ? 265 : 266);
                    return;
                }
                switch (getGameAction(keyCode)) {
                    case UP:
                        // UP lowers a lever's value and DOWN raises it, clamped to 0..2 without
                        // wrapping.
                        if (digitStates[cursorX] > 0) {
                            digitStates[cursorX]--;
                        }
                        return;
                    case LEFT:
                        if (cursorX > 0) {
                            cursorX--;
                        }
                        return;
                    case RIGHT:
                        if (cursorX < 2) {
                            cursorX++;
                        }
                        return;
                    case DOWN:
                        if (digitStates[cursorX] < 2) {
                            digitStates[cursorX]++;
                        }
                        return;
                    default:
                        return;
                }
            }
            case 44:
                // Dismissing success sets flag 44 and clears id 7 labels. For the ordered lock it
                // then starts the switch to level 0 with ending string 113; otherwise sprites
                // labelled string 108 lose their label and flipped.
                if (dialogText != null) {
                    if (isDialogText(265)) {
                        setFlag(44);
                        for (int i = 0; i < spriteCount; i++) {
                            Sprite sprite = sprites[i];
                            if (sprite.spriteId == 7) {
                                sprite.label = null;
                            }
                        }
                        if (targetColor == -1) {
                            loadFrames = 0;
                            nextLevel = 0;
                            dialogText = getString(113);
                            subState = 256;
                        } else {
                            for (int i = 0; i < spriteCount; i++) {
                                Sprite sprite = sprites[i];
                                if (isCachedString(sprite.label, 108)) {
                                    sprite.label = null;
                                    sprite.flipped = false;
                                }
                            }
                            subState = 0;
                        }
                        lockImages = null;
                        System.gc();
                    }
                    // Keeps string 113 on screen through the level switch; any other text closes.
                    if (dialogText != getString(113)) {
                        dialogText = null;
                    }
                    cursorY = 0;
                    return;
                }
                if (keyCode == -6) {
                    subState = 0;
                    lockImages = null;
                    return;
                }
                switch (getGameAction(keyCode)) {
                    case LEFT:
                        if (cursorX > 0) {
                            cursorX--;
                        }
                        return;
                    case RIGHT:
                        if (cursorX < 4) {
                            cursorX++;
                        }
                        return;
                    case FIRE:
                        // Single-pick lock: the bar at the cursor either solves it, setting the
                        // level's flag that isAreaOpen checks and stopping the countdown, or opens
                        // the failure screen.
                        if (targetColor > -1) {
                            if (lockColors[cursorX] == targetColor) {
                                lockSolved[cursorX] = true;
                                switch (levelId) {
                                    case 1:
                                        setFlag(29);
                                        break;
                                    case 4:
                                        setFlag(28);
                                        break;
                                    case 5:
                                        setFlag(27);
                                        break;
                                    case 6:
                                        setFlag(26);
                                        break;
                                    default:
                                        break;
                                }
                                timerActive = false;
                                dialogText = getString(265);
                                return;
                            }
                            lockImages = null;
                            System.gc();
                            screenMode = 123;
                            return;
                        }
                        // Ordered lock: a bar already solved is ignored, a bar out of lockSolution
                        // order fails, and the fifth correct bar solves.
                        if (lockSolved[cursorX]) {
                            return;
                        }
                        if (lockColors[cursorX] != lockSolution[lockIndex++]) {
                            lockImages = null;
                            System.gc();
                            screenMode = 123;
                            return;
                        }
                        lockSolved[cursorX] = true;
                        if (lockIndex == 5) {
                            timerActive = false;
                            dialogText = getString(265);
                        }
                        return;
                    default:
                        return;
                }
            case 128:
                // Left soft resumes; setting timerStart back by the stored elapsed time leaves the
                // countdown where the pause stopped it.
                if (keyCode == -6) {
                    if (timerActive) {
                        timerStart = System.currentTimeMillis() - savedElapsed;
                    }
                    scrollOffset = savedScroll;
                    menuCursor = savedCursor;
                    subState = savedSubState;
                    return;
                }
                // UP and DOWN move over the two entries with wrap-around.
                if (keyCode != -7 && getGameAction(keyCode) != FIRE) {
                    if (getGameAction(keyCode) == DOWN) {
                        menuCursor++;
                        menuCursor = menuCursor % resumeMenu.length;
                        return;
                    }
                    if (getGameAction(keyCode) == UP && --menuCursor < 0) {
                        menuCursor = resumeMenu.length - 1;
                    }
                    return;
                }
                switch (menuCursor) {
                    case 0:
                        if (timerActive) {
                            timerStart = System.currentTimeMillis() - savedElapsed;
                        }
                        scrollOffset = savedScroll;
                        menuCursor = savedCursor;
                        subState = savedSubState;
                        return;
                    case 1:
                        // Opens the quit question with NO highlighted.
                        menuCursor = 1;
                        subState = 129;
                        return;
                    default:
                        return;
                }
            case 129:
                if (keyCode == -6) {
                    subState = 128;
                    return;
                }
                if (keyCode != -7 && getGameAction(keyCode) != FIRE) {
                    // Any key other than confirm flips between YES (0) and NO (1).
                    menuCursor = menuCursor ^ 1;
                    return;
                }
                if (menuCursor == 0) {
                    // YES saves under the same rules as the pause key, then frees the level and
                    // shows the main menu.
                    try {
                        if (!timerActive) {
                            boolean carrying = false;
                            for (int i = 0; i < inventoryCount; i++) {
                                if (inventory[i].frames[0] == 42) {
                                    carrying = true;
                                }
                            }
                            if (!carrying) {
                                saveState();
                            }
                        }
                    } catch (Exception e) {
                    }
                    releaseLevel();
                    menuMode = 0;
                    menuItems = mainMenu;
                    menuCursor = 0;
                    screenMode = 2;
                    return;
                }
                subState = 128;
                return;
            case 132:
                // Keys other than confirm scroll the text.
                if (keyCode != -7 && getGameAction(keyCode) != FIRE) {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                            return;
                        case DOWN:
                            if (scrollOffset < lineCount - visibleRows) {
                                scrollOffset++;
                            }
                            return;
                        default:
                            return;
                    }
                }
                // Confirming string 109 moves the first id 56 sprite to (253, 231) and starts the
                // dialog at string 88.
                if (isCachedString(menuText, 109)) {
                    for (int i = 0; i < spriteCount; i++) {
                        Sprite sprite = sprites[i];
                        if (sprite.spriteId == 56) {
                            sprite.x = 253;
                            sprite.y = 231;
                            break;
                        }
                    }
                    dialogText = getString(88);
                    subState = 256;
                } else {
                    subState = 0;
                }
                menuText = null;
                scrollOffset = 0;
                return;
            case 133:
                if (keyCode != -7 && getGameAction(keyCode) != FIRE) {
                    return;
                }
                // On the first level of a new game the full-screen text leads into the intro
                // dialog at string 27.
                if (chapter == 0 && levelId == 0) {
                    dialogText = getString(27);
                    subState = 256;
                    return;
                }
                // Confirming string 264 starts the countdown.
                if (isCachedString(pendingText, 264)) {
                    timerActive = true;
                    timerStart = System.currentTimeMillis();
                }
                subState = 0;
                return;
            case 256:
                // Right soft and FIRE move the dialog on; UP and DOWN scroll.
                if (keyCode == -7) {
                    advanceDialog();
                    return;
                }
                switch (getGameAction(keyCode)) {
                    case UP:
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        return;
                    case DOWN:
                        if (scrollOffset < lineCount - visibleRows) {
                            scrollOffset++;
                        }
                        return;
                    case FIRE:
                        advanceDialog();
                        return;
                    default:
                        return;
                }
            case 512:
                // Any key closes the level title.
                dialogText = null;
                subState = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Chains: 27 then 293..297 for the intro, 113..117 then the final screen, 110..112 then flag
     * 34 with full-screen 264, and 88..90 then the second loop on level 13. String 267 runs
     * beginEscape, 58 hands out pendingEvent, and any other text closes the dialog.
     */
    private void advanceDialog() {
        scrollOffset = 0;
        if (isDialogText(27)) {
            dialogText = getString(293);
            return;
        }
        if (isDialogText(293)) {
            dialogText = getString(294);
            return;
        }
        if (isDialogText(294)) {
            dialogText = getString(295);
            return;
        }
        if (isDialogText(295)) {
            dialogText = getString(296);
            return;
        }
        if (isDialogText(296)) {
            dialogText = getString(297);
            return;
        }
        if (isDialogText(117)) {
            screenMode = 124;
            return;
        }
        if (isDialogText(116)) {
            dialogText = getString(117);
            return;
        }
        if (isDialogText(115)) {
            dialogText = getString(116);
            return;
        }
        if (isDialogText(114)) {
            dialogText = getString(115);
            return;
        }
        if (isDialogText(113)) {
            dialogText = getString(114);
            return;
        }
        if (isDialogText(267)) {
            dialogText = null;
            subState = 0;
            // The dialog closes first, because beginEscape may start a slide in sub-state 16.
            beginEscape();
            return;
        }
        if (isDialogText(112)) {
            dialogText = null;
            setFlag(34);
            pendingText = getString(264);
            subState = 133;
            return;
        }
        if (isDialogText(111)) {
            dialogText = getString(112);
            return;
        }
        if (isDialogText(110)) {
            dialogText = getString(111);
            return;
        }
        if (isDialogText(58)) {
            dialogText = null;
            // addItem switches straight to the new-item display.
            addItem(pendingEvent);
            return;
        }
        if (isDialogText(88)) {
            dialogText = getString(89);
            return;
        }
        if (isDialogText(89)) {
            dialogText = getString(90);
            // Turns every id 56 sprite into id 57 with its picture; a failed load leaves the old
            // picture.
            for (int i = 0; i < spriteCount; i++) {
                Sprite sprite = sprites[i];
                if (sprite.spriteId == 56) {
                    sprite.spriteId = 57;
                    try {
                        sprite.image = loadImage("/sprites", 57);
                    } catch (Exception e) {
                    }
                }
            }
            return;
        }
        if (isDialogText(90)) {
            // Starts the second loop at level 13; paintGame performs the switch on the next frames
            // because loadFrames is 0.
            secondLoop = true;
            dialogText = null;
            loadFrames = 0;
            nextLevel = 13;
            return;
        }
        dialogText = null;
        subState = 0;
    }

    /**
     * Acts on the highlighted main menu entry according to menuMode.
     */
    private void confirmMenu() {
        switch (menuMode) {
            case 0:
                switch (menuCursor) {
                    case 0: {
                        // A record 3 longer than its 4 blank bytes means a save exists, so PLAY
                        // offers CONTINUE or RESTART; a store error counts as no save.
                        int savedSize = 0;
                        try {
                            openStore();
                            savedSize = store.getRecordSize(3);
                            closeStore();
                        } catch (Exception e) {
                        }
                        if (savedSize > 4) {
                            menuCursor = 0;
                            menuItems = continueMenu;
                            menuMode = 4;
                            return;
                        }
                        // Without a save the menu pictures are dropped and the game loads from the
                        // blank records.
                        releaseSplash();
                        try {
                            startLevel();
                        } catch (Exception e) {
                        }
                        return;
                    }
                    case 1:
                        scrollOffset = 0;
                        menuMode = 8;
                        return;
                    case 2:
                        scrollOffset = 0;
                        menuMode = 1;
                        return;
                    case 3:
                        menuItems = yesNoMenu;
                        menuCursor = 0;
                        menuMode = 16;
                        return;
                    default:
                        return;
                }
            case 1:
            // Confirm on a text page returns to the main list.
            case 8:
                menuCursor = 0;
                menuMode = 0;
                scrollOffset = 0;
                return;
            case 4:
                // RESTART deletes the store; loadSaveState then recreates it blank through
                // openStore.
                if (menuCursor == 1) {
                    try {
                        RecordStore.deleteRecordStore("shm");
                    } catch (RecordStoreException e) {
                    }
                    nextLevel = 0;
                }
                releaseSplash();
                try {
                    startLevel();
                } catch (Exception e) {
                }
                return;
            case 16:
                if (menuCursor == 0) {
                    SH.quit();
                    return;
                }
                menuCursor = 0;
                menuItems = mainMenu;
                menuMode = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Clears the released key's direction bit, and for keys 1, 3, 7 and 9 also their own bit.
     */
    public final void keyReleased(int keyCode) {
        heldKeys &= ~(1 << getGameAction(keyCode));
        switch (keyCode) {
            case KEY_NUM1:
                heldKeys &= ~4;
                break;
            case KEY_NUM3:
                heldKeys &= ~2;
                break;
            case KEY_NUM7:
                heldKeys &= ~0x40;
                break;
            case KEY_NUM9:
                heldKeys &= ~0x20;
                break;
            default:
                return;
        }
    }

    /**
     * Marks or unmarks the centred inventory item: marking appends it to equipped, unmarking
     * shifts the later marks down so the marking order is kept.
     */
    private void toggleSelection() {
        if (inventoryCount > 0) {
            // hoveredIndex comes from the last paint of the strip.
            Sprite item = inventory[hoveredIndex];
            if (item.hasFrame) {
                for (int i = 0; i < equippedCount; i++) {
                    if (equipped[i] == item) {
                        System.arraycopy(equipped, i + 1, equipped, i, --equippedCount - i);
                    }
                }
            } else {
                equipped[equippedCount++] = item;
            }
            item.hasFrame = !item.hasFrame;
        }
    }

    /**
     * False once this level's lock has been solved; levels without a lock always count as open.
     */
    private boolean isAreaOpen() {
        switch (levelId) {
            case 1:
                return isFlagUnset(29);
            case 4:
                return isFlagUnset(28);
            case 5:
                return isFlagUnset(27);
            case 6:
                return isFlagUnset(26);
            default:
                return true;
        }
    }

    /**
     * Runs when FIRE is pressed on a hovered sprite: applies level-specific redirects and one-time
     * hints, opens puzzles or gives items when their conditions hold, and otherwise opens the
     * action menu. The order of the checks decides which rule wins when several match.
     */
    private void interact() {
        if (!hasHover) {
            return;
        }
        // On some levels the hovered sprite stands in for nearSprite while nearSprite's frame is
        // below 15.
        if (levelId == 7 && focusSprite.frame == 10 && nearSprite.frame < 15) {
            focusSprite = nearSprite;
        }
        if ((levelId == 2 || levelId == 10) && focusSprite.spriteId == 48 && nearSprite.frame < 15) {
            focusSprite = nearSprite;
        }
        if (levelId == 1 && focusSprite.spriteId == 44 && focusSprite.frame == 11 && nearSprite.frame < 15) {
            focusSprite = nearSprite;
        }
        // One-time hint at id 44 sprites once the grid puzzle is solved.
        if (focusSprite.spriteId == 44 && !isFlagUnset(36) && isFlagUnset(49)) {
            setFlag(49);
            dialogText = getString(306);
            subState = 256;
            return;
        }
        // While the menu tutorial (flag 47) runs, a help text is queued for the action menu opened
        // below.
        if (isFlagUnset(47)) {
            dialogText = getString(299);
        }
        if (levelId == 11 && focusSprite.spriteId == 17 && isFlagUnset(40)) {
            openPuzzle(40);
            return;
        }
        // Second loop: id 7 sprites, or a string 105 sprite while only item 22 or 13 is marked, on
        // a level whose lock is still open. The lock opens with only item 42 marked or on the
        // string 105 sprite; otherwise string 104 shows.
        if (secondLoop && (focusSprite.spriteId == 7 || isCachedString(focusSprite.label, 105) && (isHoldingOnly(22) || isHoldingOnly(13))) && isAreaOpen()) {
            if (isHoldingOnly(42) || isCachedString(focusSprite.label, 105)) {
                // Walks every pair (i, j >= i) and swaps on a coin flip, so the bars appear in a
                // new order each time.
                Random random = new Random();
                for (int i = 0; i < lockColors.length; i++) {
                    for (int j = i; j < lockColors.length; j++) {
                        if ((random.nextInt() & 1) == 1) {
                            int swap = lockColors[i];
                            lockColors[i] = lockColors[j];
                            lockColors[j] = swap;
                        }
                    }
                }
                // Single-pick levels set the wanted colour and level 11 uses the ordered lock; any
                // other level keeps the previous targetColor.
                switch (levelId) {
                    case 1:
                        targetColor = 16776960;
                        break;
                    case 4:
                        targetColor = 65280;
                        break;
                    case 5:
                        targetColor = 32767;
                        break;
                    case 6:
                        targetColor = 8323327;
                        break;
                    case 11:
                        targetColor = -1;
                        break;
                    default:
                        break;
                }
                openPuzzle(44);
                // The cursor starts on the middle of the five bars and all marks are dropped.
                lockIndex = 0;
                cursorX = 2;
                clearEquipped();
                return;
            }
            dialogText = getString(104);
            scrollOffset = 0;
            subState = 256;
            return;
        }
        if (secondLoop && levelId == 0 && focusSprite.frame == 7 && isFlagUnset(43)) {
            openPuzzle(43);
            return;
        }
        // The level 4 code puzzle needs all five items 8..12 carried; with fewer, string 34 shows.
        if (levelId == 4 && (focusSprite.spriteId == 51 || focusSprite.spriteId == 44 && focusSprite.frame == 5) && isFlagUnset(37)) {
            int found = 0;
            for (int i = 0; i < inventoryCount; i++) {
                switch (inventory[i].frames[0]) {
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        found++;
                        break;
                    default:
                        break;
                }
            }
            if (found == 5) {
                openPuzzle(37);
                return;
            }
            dialogText = getString(34);
            scrollOffset = 0;
            subState = 256;
            return;
        }
        if (levelId == 9 && focusSprite == targetSprite && isFlagUnset(39)) {
            setFlag(39);
            targetSprite.label = null;
            addItem(23);
            return;
        }
        if (levelId == 7 && focusSprite.spriteId == 33 && isFlagUnset(38)) {
            setFlag(38);
            addItem(2);
            return;
        }
        if (levelId == 0 && focusSprite.spriteId == 33) {
            // The grid puzzle opens only after nearSprite's frame reaches 16 and while flag 36 is
            // unset; otherwise nothing happens.
            if (nearSprite.frame >= 16 && isFlagUnset(36)) {
                if (puzzleGrid == null) {
                    puzzleGrid = new int[4][4];
                }
                openPuzzle(36);
            }
            return;
        }
        // Opens the action menu on USE when items are marked, else on the first action.
        menuCursor = equippedCount > 0 ? actionMenu.length : 0;
        subState = 1;
    }

    /**
     * Appends one item, drops all marks and shows it in sub-state 8.
     */
    private void addItem(int item) {
        inventory[inventoryCount++] = new Sprite(item);
        itemTotal = 1;
        itemIndex = 0;
        clearEquipped();
        subState = 8;
    }

    /**
     * Removes every entry with this item number. The copy decrements the count, shifts the tail
     * down by one and steps i back so the moved entry is checked too: removing index 1 of 5 copies
     * entries 2..4 to 1..3, the count becomes 4 and the loop revisits index 1. The old last slot
     * keeps its reference.
     */
    private void removeItemsOfType(int item) {
        for (int i = 0; i < inventoryCount; i++) {
            if (inventory[i].frames[0] == item) {
                System.arraycopy(inventory, i + 1, inventory, i, --inventoryCount - i--);
            }
        }
    }

    /**
     * True only when exactly one item is marked and it is this one; two marks that include it do
     * not count.
     */
    private boolean isHoldingOnly(int item) {
        return equippedCount == 1 && equipped[0].frames[0] == item;
    }

    private boolean isFlagUnset(int flag) {
        return !doneFlags[flag];
    }

    private void setFlag(int flag) {
        doneFlags[flag] = true;
    }

    /**
     * Drops all marks but leaves the equipped entries in place, so equipped[0] still names the
     * first marked item afterwards.
     */
    private void clearEquipped() {
        equippedCount = 0;
        for (int i = 0; i < inventoryCount; i++) {
            inventory[i].hasFrame = false;
        }
    }

    /**
     * Runs the action menu entry under menuCursor against focusSprite: 0 OBSERVE, 1 TAKE, 2 MOVE,
     * 3 OPEN, 4 BACK, 5 USE.
     */
    private void handleActionButton() {
        // Any action ends the menu tutorial.
        if (isFlagUnset(47)) {
            setFlag(47);
            dialogText = null;
        }
        // The same redirects as interact, plus one on level 5 while flag 1 is unset.
        if (levelId == 7 && focusSprite.frame == 10 && nearSprite.frame < 15) {
            focusSprite = nearSprite;
        }
        if ((levelId == 2 || levelId == 10) && focusSprite.spriteId == 48 && nearSprite.frame < 15) {
            focusSprite = nearSprite;
        }
        if (levelId == 1 && focusSprite.spriteId == 44 && focusSprite.frame == 11 && nearSprite.frame < 15) {
            focusSprite = nearSprite;
        }
        if (levelId == 5 && focusSprite.spriteId == 44 && focusSprite.frame == 6 && isFlagUnset(1)) {
            focusSprite = nearSprite;
        }
        switch (menuCursor) {
            case 0:
                // OBSERVE on an id 44 sprite without a label, or on one that is not flipped and
                // leads to a level, uses a fixed text: 17 when flipped, 40 when its frame is -1,
                // else 268.
                if (focusSprite.spriteId == 44 && (!focusSprite.flipped && focusSprite.frame != -1 || focusSprite.label == null)) {
                    if (focusSprite.flipped) {
                        dialogText = getString(17);
                    } else if (focusSprite.frame == -1) {
                        dialogText = getString(40);
                    } else {
                        dialogText = getString(268);
                    }
                    scrollOffset = 0;
                    subState = 256;
                    return;
                }
                // Level 13 in the first loop: the unlabelled id 55 sprite reports string 109 once
                // four followers carry 123456 in frame, else string 83.
                if (!secondLoop && levelId == 13 && focusSprite.spriteId == 55 && focusSprite.label == null) {
                    int placed = 0;
                    for (int i = 0; i < visibleCount; i++) {
                        Sprite sprite = nearbySprites[i];
                        if (sprite.spriteId == 31 && sprite.frame == 123456) {
                            placed++;
                        }
                    }
                    dialogText = getString(placed == 4 ? 109 : 83);
                    scrollOffset = 0;
                    subState = 256;
                    return;
                }
                // Otherwise the sprite's label shows in sub-state 132; paint falls back to string
                // 5 for a null label.
                scrollOffset = 0;
                menuText = focusSprite.label;
                subState = 132;
                return;
            case 1:
                // TAKE works on animated sprites with a non-empty frames list, except id 1, and on
                // level 12 only after flag 23. frames lists what to give: non-negative numbers are
                // inventory items, negative ones bag pages, and the first entry decides which for
                // the whole list.
                if (focusSprite.animated && focusSprite.frames != null && focusSprite.frames.length > 0 && focusSprite.spriteId != 1
                        && (levelId != 12 || !isFlagUnset(23))) {
                    int[] items = focusSprite.frames;
                    itemTotal = items.length;
                    int first = items[0];
                    if (first > -1) {
                        for (int i = 0; i < itemTotal; i++) {
                            inventory[inventoryCount++] = new Sprite(items[i]);
                        }
                    } else {
                        for (int i = 0; i < itemTotal; i++) {
                            bagItems[bagCount++] = items[i];
                        }
                    }
                    focusSprite.animated = false;
                    // A looping sprite disappears, losing its picture and moving with its box to
                    // 123456; others only lose their label.
                    if (focusSprite.looping) {
                        focusSprite.image = null;
                        focusSprite.bottom = 123456;
                        focusSprite.right = 123456;
                        focusSprite.top = 123456;
                        focusSprite.left = 123456;
                        focusSprite.y = 123456;
                        focusSprite.x = 123456;
                    } else {
                        focusSprite.label = null;
                    }
                    itemIndex = 0;
                    // Bag pages open the bag at the newest page; items go to the new-item display.
                    if (first < 0) {
                        selectIndex = bagCount - 1;
                        scrollOffset = 0;
                        subState = 4;
                    } else {
                        subState = 8;
                    }
                    return;
                }
                // Nothing to take: string 6 as a short text.
                menuText = getString(6);
                subState = 132;
                return;
            case 2:
                // MOVE works once on sprites with an anchor, except on levels 7 and 12: the anchor
                // and label are cleared and the slide starts.
                if (focusSprite.hasAnchor && levelId != 7 && levelId != 12) {
                    focusSprite.hasAnchor = false;
                    focusSprite.label = null;
                    selectedSprite = focusSprite;
                    selectRange = Math.max(Math.abs(focusSprite.anchorX), Math.abs(focusSprite.anchorY));
                    subState = 16;
                    return;
                }
                menuText = getString(7);
                subState = 132;
                return;
            case 3:
                // OPEN on the flipped sprite with frame 12 on level 11 or frame 3 on level 2 with
                // only item 2 marked shows string 32; USE opens these with items 2 and 3 marked
                // together.
                if ((levelId == 11 && focusSprite.frame == 12 || levelId == 2 && focusSprite.frame == 3) && focusSprite.flipped && isHoldingOnly(2)) {
                    dialogText = getString(32);
                    scrollOffset = 0;
                    subState = 256;
                    return;
                }
                if (levelId == 11 && focusSprite.spriteId == 44 && focusSprite.frame == 13 && isFlagUnset(23)) {
                    dialogText = getString(269);
                    scrollOffset = 0;
                    subState = 256;
                    return;
                }
                if (levelId == 4 && !secondLoop && focusSprite.frame == 5 && focusSprite.flipped) {
                    dialogText = focusSprite.label;
                    scrollOffset = 0;
                    subState = 256;
                    return;
                }
                // An id 44 sprite leads to the level in its frame. Flipped ones need exactly item
                // 2 marked, which is used up, and frame -1 leads nowhere. The game is saved before
                // the switch starts.
                if (focusSprite.spriteId == 44) {
                    if (focusSprite.flipped) {
                        if (isHoldingOnly(2)) {
                            focusSprite.flipped = false;
                            loadFrames = 0;
                            nextLevel = focusSprite.frame;
                            clearEquipped();
                            removeItemsOfType(2);
                            try {
                                saveState();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        dialogText = focusSprite.label != null ? focusSprite.label : getString(17);
                        scrollOffset = 0;
                        subState = 256;
                        return;
                    }
                    if (focusSprite.frame == -1) {
                        dialogText = focusSprite.label != null ? focusSprite.label : getString(40);
                        scrollOffset = 0;
                        subState = 256;
                        return;
                    }
                    loadFrames = 0;
                    nextLevel = focusSprite.frame;
                    try {
                        saveState();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // Nothing to open: string 8 as a short text.
                menuText = getString(8);
                subState = 132;
                return;
            case 4:
                subState = 0;
                return;
            case 5:
                useEquipped();
                return;
            default:
                return;
        }
    }

    /**
     * Checks the marked items against the focused sprite one rule after another; the first rule
     * that matches acts and returns. Most rules fire once, guarded by a flag, use up the marked
     * items and show a success text or a failure text (266 or 270).
     */
    private void useEquipped() {
        // String 102 sprite with items 0 and 38 marked: both are used up, frame 6 sprites are
        // unflipped and the game moves to level 6.
        if (isCachedString(focusSprite.label, 102) && equippedCount == 2) {
            int found = 0;
            for (int i = 0; i < equippedCount; i++) {
                switch (equipped[i].frames[0]) {
                    case 0:
                    case 38:
                        found++;
                        break;
                    default:
                        break;
                }
            }
            if (found == 2) {
                clearEquipped();
                removeItemsOfType(0);
                removeItemsOfType(38);
                for (int i = 0; i < spriteCount; i++) {
                    Sprite sprite = sprites[i];
                    if (sprite.frame == 6) {
                        sprite.flipped = false;
                    }
                }
                loadFrames = 0;
                nextLevel = 6;
                return;
            }
            dialogText = getString(270);
            subState = 256;
            return;
        }
        // String 98 with only item 22 or 13 marked adds bag page -18 and shows it.
        if (isCachedString(focusSprite.label, 98) && (isHoldingOnly(22) || isHoldingOnly(13)) && isFlagUnset(24)) {
            clearEquipped();
            setFlag(24);
            focusSprite.label = null;
            bagItems[bagCount++] = -18;
            selectIndex = bagCount - 1;
            scrollOffset = 0;
            subState = 4;
            return;
        }
        // Level 10: item 5 on the frame 0 id 44 sprite unflips it without using the item up.
        if (levelId == 10 && focusSprite.spriteId == 44 && focusSprite.frame == 0 && isHoldingOnly(5)) {
            clearEquipped();
            focusSprite.flipped = false;
            subState = 0;
            return;
        }
        // Level 10: item 39 on an id 44 sprite is used up and gives that sprite string 95 as its
        // label.
        if (levelId == 10 && focusSprite.spriteId == 44 && isHoldingOnly(39)) {
            clearEquipped();
            removeItemsOfType(39);
            focusSprite.label = getString(95);
            subState = 132;
            return;
        }
        // Level 13: marking one of items 32..35 and using it on an id 55 sprite moves that
        // sprite's follower onto it, 2 right and 16 up, and marks it placed with frame 123456.
        // When four are placed, the first unlabelled id 55 sprite gets string 109.
        if (levelId == 13 && focusSprite.spriteId == 55 && (isHoldingOnly(32) || isHoldingOnly(33) || isHoldingOnly(34) || isHoldingOnly(35))) {
            int placed = 0;
            for (int i = 0; i < visibleCount; i++) {
                Sprite sprite = nearbySprites[i];
                if (sprite.next == focusSprite) {
                    sprite.x = focusSprite.x + 2;
                    sprite.y = focusSprite.y - 16;
                    sprite.solid = true;
                    sprite.frame = 123456;
                }
                if (sprite.frame == 123456) {
                    placed++;
                }
            }
            if (placed == 4) {
                for (int i = 0; i < spriteCount; i++) {
                    Sprite sprite = sprites[i];
                    if (sprite.spriteId == 55 && sprite.label == null) {
                        sprite.label = getString(109);
                        sprite.solid = true;
                        break;
                    }
                }
            }
            // clearEquipped leaves equipped[0] in place, so the held item number is still there
            // for the removal.
            clearEquipped();
            removeItemsOfType(equipped[0].frames[0]);
            subState = 0;
            return;
        }
        if (levelId == 11 && focusSprite.spriteId == 44 && focusSprite.frame == 13 && isFlagUnset(23)) {
            dialogText = getString(269);
            scrollOffset = 0;
            subState = 256;
            return;
        }
        // Level 12 has sprites labelled strings 77..80, taking items 36, 25, 0 and 26 and setting
        // flags 18..21. Success shows 267, whose dismissal runs beginEscape to check whether all
        // four are done.
        if (levelId == 12 && isCachedString(focusSprite.label, 80) && isFlagUnset(21)) {
            if (isHoldingOnly(26)) {
                setFlag(21);
                clearEquipped();
                removeItemsOfType(26);
                dialogText = getString(267);
            } else {
                dialogText = getString(266);
            }
            subState = 256;
            return;
        }
        if (levelId == 12 && isCachedString(focusSprite.label, 79) && isFlagUnset(20)) {
            if (isHoldingOnly(0)) {
                setFlag(20);
                clearEquipped();
                removeItemsOfType(0);
                dialogText = getString(267);
            } else {
                dialogText = getString(266);
            }
            subState = 256;
            return;
        }
        if (levelId == 12 && isCachedString(focusSprite.label, 78) && isFlagUnset(19)) {
            if (isHoldingOnly(25)) {
                setFlag(19);
                clearEquipped();
                removeItemsOfType(25);
                dialogText = getString(267);
            } else {
                dialogText = getString(266);
            }
            subState = 256;
            return;
        }
        if (levelId == 12 && isCachedString(focusSprite.label, 77) && isFlagUnset(18)) {
            if (isHoldingOnly(36)) {
                setFlag(18);
                clearEquipped();
                removeItemsOfType(36);
                dialogText = getString(267);
            } else {
                dialogText = getString(266);
            }
            subState = 256;
            return;
        }
        // Level 10: string 60 needs exactly items 27..31 marked; they are used up, flag 17 is set
        // and every flipped sprite is unflipped.
        if (levelId == 10 && isCachedString(focusSprite.label, 60) && equippedCount == 5 && isFlagUnset(17)) {
            int found = 0;
            for (int i = 0; i < equippedCount; i++) {
                switch (equipped[i].frames[0]) {
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        found++;
                        break;
                    default:
                        break;
                }
            }
            if (found == 5) {
                setFlag(17);
                clearEquipped();
                // Removes all five items, revisiting each index after a shift as removeItemsOfType
                // does.
                for (int i = 0; i < inventoryCount; i++) {
                    switch (inventory[i].frames[0]) {
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                            System.arraycopy(inventory, i + 1, inventory, i, --inventoryCount - i--);
                            break;
                        default:
                            break;
                    }
                }
                for (int i = 0; i < spriteCount; i++) {
                    Sprite sprite = sprites[i];
                    if (sprite.flipped) {
                        sprite.flipped = false;
                    }
                }
                dialogText = getString(61);
                scrollOffset = 0;
            } else {
                dialogText = getString(270);
            }
            subState = 256;
            return;
        }
        // Level 10: item 5 on id 48 moves that sprite away and gives item 32.
        if (levelId == 10 && focusSprite.spriteId == 48 && isHoldingOnly(5) && isFlagUnset(16)) {
            setFlag(16);
            focusSprite.bottom = 123456;
            focusSprite.right = 123456;
            focusSprite.top = 123456;
            focusSprite.left = 123456;
            focusSprite.y = 123456;
            focusSprite.x = 123456;
            addItem(32);
            return;
        }
        // Trade chain on strings 67..72: each sprite takes one item and, through string 58 and
        // pendingEvent, gives the next. Holding item 17 at string 69 sets flag 11, uses item 17
        // and queues item 18; the last step, item 21 at string 70, gives item 2 directly.
        if (isCachedString(focusSprite.label, 70) && isHoldingOnly(21) && isFlagUnset(15)) {
            setFlag(15);
            removeItemsOfType(21);
            addItem(2);
            return;
        }
        if (isCachedString(focusSprite.label, 72) && isHoldingOnly(20) && isFlagUnset(14)) {
            setFlag(14);
            removeItemsOfType(20);
            dialogText = getString(58);
            subState = 256;
            pendingEvent = 21;
            return;
        }
        if (isCachedString(focusSprite.label, 71) && isHoldingOnly(19) && isFlagUnset(13)) {
            setFlag(13);
            removeItemsOfType(19);
            dialogText = getString(58);
            subState = 256;
            pendingEvent = 20;
            return;
        }
        if (isCachedString(focusSprite.label, 70) && isHoldingOnly(18) && isFlagUnset(12)) {
            setFlag(12);
            removeItemsOfType(18);
            dialogText = getString(58);
            subState = 256;
            pendingEvent = 19;
            return;
        }
        if (isCachedString(focusSprite.label, 69) && isHoldingOnly(17) && isFlagUnset(11)) {
            setFlag(11);
            removeItemsOfType(17);
            dialogText = getString(58);
            subState = 256;
            pendingEvent = 18;
            return;
        }
        if (isCachedString(focusSprite.label, 68) && isHoldingOnly(16) && isFlagUnset(10)) {
            setFlag(10);
            removeItemsOfType(16);
            dialogText = getString(58);
            subState = 256;
            pendingEvent = 17;
            return;
        }
        if (isCachedString(focusSprite.label, 67) && isHoldingOnly(15) && isFlagUnset(9)) {
            setFlag(9);
            removeItemsOfType(15);
            dialogText = getString(58);
            subState = 256;
            pendingEvent = 16;
            return;
        }
        // Level 8: item 22 or 13 on id 5 adds bag page -8 and shows it.
        if (levelId == 8 && focusSprite.spriteId == 5 && (isHoldingOnly(22) || isHoldingOnly(13)) && isFlagUnset(8)) {
            setFlag(8);
            clearEquipped();
            focusSprite.label = null;
            bagItems[bagCount++] = -8;
            selectIndex = bagCount - 1;
            scrollOffset = 0;
            subState = 4;
            return;
        }
        // Level 7: items 23 and 24 on id 18 are used up; the sprite becomes id 15 with that
        // picture and slides.
        if (levelId == 7 && focusSprite.spriteId == 18 && equippedCount == 2 && isFlagUnset(7)) {
            int found = 0;
            for (int i = 0; i < equippedCount; i++) {
                switch (equipped[i].frames[0]) {
                    case 23:
                    case 24:
                        found++;
                        break;
                    default:
                        break;
                }
            }
            if (found == 2) {
                setFlag(7);
                clearEquipped();
                for (int i = 0; i < inventoryCount; i++) {
                    switch (inventory[i].frames[0]) {
                        case 23:
                        case 24:
                            System.arraycopy(inventory, i + 1, inventory, i, --inventoryCount - i--);
                            break;
                        default:
                            break;
                    }
                }
                try {
                    focusSprite.spriteId = 15;
                    focusSprite.image = loadImage("/sprites", 15);
                } catch (Exception e) {
                }
                selectedSprite = focusSprite;
                selectRange = Math.max(Math.abs(focusSprite.anchorX), Math.abs(focusSprite.anchorY));
                subState = 16;
            } else {
                dialogText = getString(270);
                subState = 256;
            }
            return;
        }
        // Level 11, flipped frame 12 sprite: items 2 and 3 marked together open it, are used up,
        // and start the switch to level 12 after saving.
        if (levelId == 11 && focusSprite.frame == 12 && focusSprite.flipped && equippedCount == 2 && isFlagUnset(22)) {
            int found = 0;
            for (int i = 0; i < equippedCount; i++) {
                switch (equipped[i].frames[0]) {
                    case 2:
                    case 3:
                        found++;
                        break;
                    default:
                        break;
                }
            }
            if (found == 2) {
                setFlag(22);
                focusSprite.flipped = false;
                clearEquipped();
                for (int i = 0; i < inventoryCount; i++) {
                    switch (inventory[i].frames[0]) {
                        case 2:
                        case 3:
                            System.arraycopy(inventory, i + 1, inventory, i, --inventoryCount - i--);
                            break;
                        default:
                            break;
                    }
                }
                loadFrames = 0;
                nextLevel = focusSprite.frame;
                try {
                    saveState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            dialogText = getString(270);
            subState = 256;
            return;
        }
        // Item 2 alone at this sprite gets the hint text 32.
        if (levelId == 11 && focusSprite.frame == 12 && focusSprite.flipped && isHoldingOnly(2)) {
            dialogText = getString(32);
            scrollOffset = 0;
            subState = 256;
            return;
        }
        if (levelId == 2 && focusSprite.frame == 3 && focusSprite.flipped && equippedCount == 2 && isFlagUnset(6)) {
            int found = 0;
            for (int i = 0; i < equippedCount; i++) {
                switch (equipped[i].frames[0]) {
                    case 2:
                    case 3:
                        found++;
                        break;
                    default:
                        break;
                }
            }
            if (found == 2) {
                setFlag(6);
                focusSprite.flipped = false;
                clearEquipped();
                for (int i = 0; i < inventoryCount; i++) {
                    switch (inventory[i].frames[0]) {
                        case 2:
                        case 3:
                            System.arraycopy(inventory, i + 1, inventory, i, --inventoryCount - i--);
                            break;
                        default:
                            break;
                    }
                }
                loadFrames = 0;
                nextLevel = focusSprite.frame;
                try {
                    saveState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            dialogText = getString(270);
            subState = 256;
            return;
        }
        if (levelId == 2 && focusSprite.frame == 3 && focusSprite.flipped && isHoldingOnly(2)) {
            dialogText = getString(32);
            scrollOffset = 0;
            subState = 256;
            return;
        }
        // Any other flipped id 44 sprite opens with item 2 alone, as in OPEN.
        if (focusSprite.spriteId == 44 && focusSprite.flipped && isHoldingOnly(2)) {
            focusSprite.flipped = false;
            loadFrames = 0;
            nextLevel = focusSprite.frame;
            clearEquipped();
            removeItemsOfType(2);
            try {
                saveState();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Level 2: item 13 on id 48 moves that sprite away and gives item 2.
        if (levelId == 2 && focusSprite.spriteId == 48 && isHoldingOnly(13) && isFlagUnset(4)) {
            setFlag(4);
            clearEquipped();
            focusSprite.label = null;
            focusSprite.bottom = 123456;
            focusSprite.right = 123456;
            focusSprite.top = 123456;
            focusSprite.left = 123456;
            focusSprite.y = 123456;
            focusSprite.x = 123456;
            addItem(2);
            return;
        }
        // Id 1 with item 5 on levels 3 and 11: when labelled string 36 it turns into id 49 with an
        // inverted box and string 12, setting flag 3 or 25; otherwise string 35 shows.
        if (focusSprite.spriteId == 1 && isHoldingOnly(5) && (levelId == 3 && isFlagUnset(3) || levelId == 11 && isFlagUnset(25))) {
            if (isCachedString(focusSprite.label, 36)) {
                setFlag(levelId == 3 ? 3 : 25);
                focusSprite.spriteId = 49;
                focusSprite.top = 0;
                focusSprite.left = 0;
                focusSprite.halfWidth = -100;
                focusSprite.halfHeight = -100;
                focusSprite.right = -200;
                focusSprite.bottom = -200;
                focusSprite.label = getString(12);
                try {
                    focusSprite.image = loadImage("/sprites", 49);
                } catch (Exception e) {
                }
                clearEquipped();
                subState = 0;
            } else {
                scrollOffset = 0;
                dialogText = getString(35);
                subState = 256;
            }
            return;
        }
        // Id 8 needs exactly items 0, 4, 6 and 14 marked; any other non-empty set shows 270, and
        // nothing marked does nothing.
        if (focusSprite.spriteId == 8 && isFlagUnset(2)) {
            int found = 0;
            for (int i = 0; i < equippedCount; i++) {
                switch (equipped[i].frames[0]) {
                    case 0:
                    case 4:
                    case 6:
                    case 14:
                        found++;
                        break;
                    default:
                        break;
                }
            }
            if (equippedCount == 4 && found == 4) {
                setFlag(2);
                focusSprite.label = null;
                dialogText = getString(51);
                subState = 256;
                clearEquipped();
                for (int i = 0; i < inventoryCount; i++) {
                    switch (inventory[i].frames[0]) {
                        case 0:
                        case 4:
                        case 6:
                        case 14:
                            System.arraycopy(inventory, i + 1, inventory, i, --inventoryCount - i--);
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            if (equippedCount > 0) {
                dialogText = getString(270);
                subState = 256;
            }
            return;
        }
        // Id 51 with item 7 after flag 2: sets flag 1, unflips flipped id 44 sprites and moves id
        // 51 sprites away. Anything still unmatched shows string 8.
        if (focusSprite.spriteId == 51 && isHoldingOnly(7) && isFlagUnset(1) && !isFlagUnset(2)) {
            setFlag(1);
            for (int i = 0; i < spriteCount; i++) {
                Sprite sprite = sprites[i];
                if (sprite.spriteId == 44 && sprite.flipped) {
                    sprite.flipped = false;
                } else if (sprite.spriteId == 51) {
                    sprite.bottom = 123456;
                    sprite.right = 123456;
                    sprite.top = 123456;
                    sprite.left = 123456;
                    sprite.y = 123456;
                    sprite.x = 123456;
                }
            }
            removeItemsOfType(7);
            dialogText = getString(265);
            scrollOffset = 0;
            clearEquipped();
        } else {
            scrollOffset = 0;
            dialogText = getString(8);
        }
        // Every path that reaches here shows its text as a dialog.
        subState = 256;
    }

    /**
     * Counts followers carrying 123456 in frame; with four, the first unlabelled id 55 sprite gets
     * string 109 and becomes solid, as useEquipped does when the fourth is placed.
     */
    private void checkPuzzleComplete() {
        int placed = 0;
        for (int i = 0; i < visibleCount; i++) {
            if (nearbySprites[i].frame == 123456) {
                placed++;
            }
        }
        if (placed == 4) {
            for (int i = 0; i < spriteCount; i++) {
                Sprite sprite = sprites[i];
                if (sprite.spriteId == 55 && sprite.label == null) {
                    sprite.label = getString(109);
                    sprite.solid = true;
                    return;
                }
            }
        }
    }

    /**
     * Only when flags 18..21 are all set: the last anchored sprite in sprites starts sliding,
     * animated sprites get string 12, and flag 23 lets TAKE on level 12 and the level 11 frame 13
     * sprite past their string 269 block.
     */
    private void beginEscape() {
        if (!isFlagUnset(18) && !isFlagUnset(19) && !isFlagUnset(20) && !isFlagUnset(21)) {
            for (int i = 0; i < spriteCount; i++) {
                Sprite sprite = sprites[i];
                if (sprite.hasAnchor) {
                    selectedSprite = sprite;
                    selectRange = Math.max(Math.abs(sprite.anchorX), Math.abs(sprite.anchorY));
                }
                if (sprite.animated) {
                    sprite.label = getString(12);
                }
            }
            subState = 16;
            setFlag(23);
        }
    }

    /**
     * Draws the screen for screenMode under the canvas lock; an exception while drawing skips the
     * rest of that frame.
     */
    public final void paint(Graphics graphics) {
        synchronized (this) {
            try {
                switch (screenMode) {
                    case -1:
                        break;
                    case 0:
                    case 1:
                        // Each splash transition nulls splashImage, so modes 1 and -1 load their
                        // own pictures; mode 0 uses the one loadResources loaded.
                        if (splashImage == null) {
                            splashImage = loadImage("/misc", 10);
                            splashStart = System.currentTimeMillis();
                        }
                        break;
                    case 2: {
                        // After releaseSplash the menu pictures and the string cache are reloaded
                        // here.
                        if (logoImage == null) {
                            loadResources();
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, 0, 0);
                        switch (menuMode) {
                            case 1: {
                                // Information page: the heading is drawn unscrolled and only the
                                // second text scrolls.
                                int savedOffset = scrollOffset;
                                scrollOffset = 0;
                                int height = drawWrappedText(graphics, getString(286), screenHeight / 4, 0);
                                scrollOffset = savedOffset;
                                drawWrappedText(graphics, getString(287), screenHeight / 4 + height + 5, 0);
                                break;
                            }
                            case 4: {
                                int height = drawWrappedText(graphics, getString(290), screenHeight / 3, 0);
                                drawMenu(graphics, continueMenu, screenHeight / 3 + height + 5, 1);
                                break;
                            }
                            case 8: {
                                int savedOffset = scrollOffset;
                                scrollOffset = 0;
                                int height = drawWrappedText(graphics, getString(288), screenHeight / 4, 0);
                                scrollOffset = savedOffset;
                                drawWrappedText(graphics, getString(289), screenHeight / 4 + height + 5, 0);
                                break;
                            }
                            case 16: {
                                int height = drawWrappedText(graphics, getString(291), screenHeight / 3, 0);
                                drawMenu(graphics, menuItems, screenHeight / 3 + height + 5, 1);
                                break;
                            }
                            default:
                                drawMenu(graphics, menuItems, screenHeight / 3, 1);
                                break;
                        }
                        if (menuMode != 32) {
                            graphics.drawImage(uiImages[22], 0, screenHeight - 10, 0);
                        }
                        graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                        return;
                    }
                    case 32: {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        // Bar 80% of the screen wide at 80% of its height: on 176x208 it starts at
                        // x 17, y 166 and is 140 wide.
                        int barX = screenWidth / 10;
                        int barY = screenHeight * 8 / 10;
                        int barWidth = screenWidth * 8 / 10;
                        graphics.setColor(16777215);
                        graphics.fillRect(barX - 2, barY - 2, barWidth + 3, 14);
                        graphics.setColor(7718825);
                        // The filled part grows with loadProgress, capped at 115 steps.
                        graphics.fillRect(barX, barY, barWidth * Math.min(loadProgress, 115) / 115, 11);
                        graphics.setColor(16776960);
                        graphics.drawRect(barX - 2, barY - 2, barWidth + 3, 14);
                        if (stringCache != null) {
                            drawSmallText(graphics, getString(16), (screenWidth - barWidth) / 2 + 4, barY + 1);
                        }
                        return;
                    }
                    case 64:
                        paintGame(graphics);
                        return;
                    case 123:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        // The failure picture is centred as 64 by 54 pixels.
                        graphics.drawImage(loadImage("/misc", 7), (screenWidth - 64) / 2, (screenHeight - 54) / 2, 0);
                        drawWrappedText(graphics, getString(271), screenHeight * 2 / 3, 0);
                        graphics.drawImage(uiImages[22], 0, screenHeight - 10, 0);
                        graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                        return;
                    case 124:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(loadImage("/misc", 6), (screenWidth - 80) / 2, (screenHeight - 80) / 2, 0);
                        graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                        return;
                    default:
                        return;
                }
                // splash screens
                if (splashImage == null) {
                    splashImage = loadImage("/misc", 8);
                    splashStart = System.currentTimeMillis();
                }
                // Mode -1 uses a black background with a white strip behind the caption; the other
                // splash modes use white.
                graphics.setColor(screenMode == -1 ? 0 : 16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
                String caption = getString(284);
                if (screenMode == -1) {
                    graphics.setColor(16777215);
                    // Caption strip: 5 pixels per character plus one character of margin.
                    int width = 5 * (caption.length() + 1);
                    graphics.fillRect(screenWidth - width, screenHeight - 9, width, 9);
                }
                drawSmallText(graphics, caption, screenWidth - 1 - caption.length() * 5, screenHeight - 9);
                // After 2 seconds each splash advances: 0 to 1, 1 to -1, -1 to the menu.
                if (System.currentTimeMillis() - splashStart > 2000L) {
                    if (screenMode == 0) {
                        splashImage = null;
                        screenMode = 1;
                        return;
                    }
                    if (screenMode == 1) {
                        splashImage = null;
                        screenMode = -1;
                        return;
                    }
                    screenMode = 2;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws a game frame: performs a pending level switch, applies one movement step with
     * collision, draws map, sprites and hero in depth order while updating the hover target, then
     * draws the overlay for subState and the countdown.
     */
    private void paintGame(Graphics graphics) throws Exception {
        if (nextLevel > -1) {
            // show the loading picture for one frame before switching level
            if (loadFrames++ == 0) {
                graphics.drawImage(uiImages[35], (screenWidth - uiImages[35].getWidth()) / 2,
                        (screenHeight - uiImages[35].getHeight()) / 2, 0);
                return;
            }
            // chapter keeps the level being left, so loadLevel can place the hero at the marker
            // leading back.
            chapter = levelId;
            levelId = nextLevel;
            // Dialogs and full-screen texts queued before the switch stay open.
            if (subState != 256 && subState != 133) {
                subState = 0;
            }
            hasHover = false;
            focusSprite = null;
            // The cache survives only while ending string 113 shows, keeping that chain's
            // reference checks valid; otherwise it is replaced.
            if (dialogText != getString(113)) {
                stringCache = new String[308];
            }
            tileImages = new Image[24];
            spriteImages = new Image[120];
            wallMap = null;
            floorMap = null;
            TileMap.tileImages = null;
            sprites = null;
            allSprites = null;
            nearbySprites = null;
            staticSprites = null;
            System.gc();
            // A level switch during play never restores a saved place.
            placeRestored = false;
            loadLevel();
            loadSpriteStates();
            nextLevel = -1;
            heldKeys = 0;
        }
        // Undoes any translation left on the Graphics, so coordinates start at the screen corner.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        // No direction held, or a menu open: the hero stands still.
        if ((heldKeys & 0x66) == 0 || subState != 0) {
            animFrame = -1;
        }
        if (subState == 0) {
            int oldHeroX = heroX;
            int oldHeroY = heroY;
            int oldScrollX = scrollX;
            int oldScrollY = scrollY;
            // Each direction moves 3 pixels on both axes. On each axis the hero walks while away
            // from the screen centre or once the camera reaches the bound, and otherwise the
            // camera scrolls; with boundLeft 128, scrolling left stops when scrollX reaches -128.
            if ((heldKeys & 4) != 0) {
                facing = 3;
                if (heroX > screenWidth / 2 || scrollX >= -boundLeft) {
                    heroX -= 3;
                } else {
                    scrollX += 3;
                }
                if (heroY > screenHeight / 2) {
                    heroY -= 3;
                } else if (scrollY < -boundTop) {
                    scrollY += 3;
                } else {
                    heroY -= 3;
                }
            } else if ((heldKeys & 0x20) != 0) {
                facing = 2;
                if (heroX < screenWidth / 2 || scrollX <= -boundRight + screenWidth) {
                    heroX += 3;
                } else {
                    scrollX -= 3;
                }
                if (heroY >= screenHeight / 2) {
                    if (scrollY > -boundBottom + screenHeight) {
                        scrollY -= 3;
                    } else {
                        heroY += 3;
                    }
                } else {
                    heroY += 3;
                }
            } else if ((heldKeys & 2) != 0) {
                facing = 1;
                if (heroX < screenWidth / 2 || scrollX <= -boundRight + screenWidth) {
                    heroX += 3;
                } else {
                    scrollX -= 3;
                }
                if (heroY > screenHeight / 2) {
                    heroY -= 3;
                } else if (scrollY < -boundTop) {
                    scrollY += 3;
                } else {
                    heroY -= 3;
                }
            } else if ((heldKeys & 0x40) != 0) {
                facing = 0;
                if (heroX > screenWidth / 2 || scrollX >= -boundLeft) {
                    heroX -= 3;
                } else {
                    scrollX += 3;
                }
                if (heroY >= screenHeight / 2 && scrollY > -boundBottom + screenHeight) {
                    scrollY -= 3;
                } else {
                    heroY += 3;
                }
            }
            // The hitbox follows the change in map position, new (heroX - scrollX) minus old.
            heroHitbox.move(heroX - scrollX - (oldHeroX - oldScrollX), heroY - scrollY - (oldHeroY - oldScrollY));
            // Foot point 8 right and 32 below the hero's corner, in map coordinates.
            focusX = heroX + 8 - scrollX;
            focusY = heroY + 32 - scrollY;
            switch (facing) {
                case 0:
                    probeX = focusX - 3;
                    probeY = focusY + 3;
                    break;
                case 1:
                    probeX = focusX + 3;
                    probeY = focusY - 3;
                    break;
                case 2:
                    probeX = focusX + 3;
                    probeY = focusY + 3;
                    break;
                case 3:
                    probeX = focusX - 3;
                    probeY = focusY - 3;
                    break;
                default:
                    break;
            }
            // rotate the offset inside the cell by 45 degrees (16.16 fixed point)
            // to decide whether the probe lies on the floor grid or the wall grid
            int dx = (probeX & 0x1f) - 16;
            int dy = (probeY & 0x1f) - 16;
            int rotatedX = dx * 46341 - dy * 46341;
            int rotatedY = dy * 46341 + dx * 46341;
            int tileX;
            int tileY;
            TileMap map;
            // 46341 / 65536 is about 0.7071, so the bounds hold exactly when |dx - dy| and |dx +
            // dy| are under 16, that is |dx| + |dy| < 16. The diamond around the cell centre
            // belongs to the floor grid and the corners to the wall grid.
            if (rotatedX > -741455 && rotatedX < 741455 && rotatedY > -741455 && rotatedY < 741455) {
                tileX = probeX / 32;
                tileY = probeY / 32;
                map = floorMap;
            } else {
                // Wall cells are offset by (-16, +16), so the probe is shifted the other way
                // before dividing.
                tileX = (probeX + 16) / 32;
                tileY = (probeY - 16) / 32;
                map = wallMap;
            }
            int tile = map.getTile(tileX, tileY);
            // A blocked tile, or a collision with any sprite in sprites, puts hero, camera and
            // hitbox back where they were.
            if (!blockedTiles[tile]) {
                // hasHover is cleared only when the tile allowed the step; updateHover below sets
                // it again if something is in reach.
                hasHover = false;
                for (int i = 0; i < spriteCount; i++) {
                    if (sprites[i].overlaps(heroHitbox)) {
                        heroHitbox.move(oldHeroX - oldScrollX - (heroX - scrollX), oldHeroY - oldScrollY - (heroY - scrollY));
                        heroX = oldHeroX;
                        heroY = oldHeroY;
                        scrollX = oldScrollX;
                        scrollY = oldScrollY;
                        break;
                    }
                }
            } else {
                heroHitbox.move(oldHeroX - oldScrollX - (heroX - scrollX), oldHeroY - oldScrollY - (heroY - scrollY));
                heroX = oldHeroX;
                heroY = oldHeroY;
                scrollX = oldScrollX;
                scrollY = oldScrollY;
            }
        }
        // Map coordinates from here on.
        graphics.translate(scrollX, scrollY);
        floorMap.paint(graphics);
        wallMap.paint(graphics);
        for (int i = 0; i < tileCount; i++) {
            staticSprites[i].paint(graphics);
        }
        // The hover search restarts each frame from the largest distance.
        nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            // Sprites the hero stands in front of are drawn now, before the hero; the rest are
            // marked active and drawn after it.
            if (isOverlapping(sprite)) {
                sprite.paint(graphics);
            }
            updateHover(sprite);
        }
        for (int i = 0; i < visibleCount; i++) {
            Sprite sprite = nearbySprites[i];
            // Followers take their draw order from the sprite they follow.
            if (isOverlapping(sprite.next)) {
                sprite.paint(graphics);
            }
            updateHover(sprite);
        }
        // Walk picture index changes every 4 frames through 1, 2, 3, 0: animFrame 0..3 gives 1 and
        // 12..15 gives 0, while -1 gives 0.
        int step = ((animFrame >> 2) + 1) % 4;
        // Facings 2 and 3 draw the pictures of 0 and 1 mirrored through DirectGraphics.
        if (facing > 1) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawImage(heroFrames[facing][step], heroX - scrollX, heroY - scrollY, 0, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            graphics.drawImage(heroFrames[facing][step], heroX - scrollX, heroY - scrollY, 0);
        }
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            if (sprite.active) {
                sprite.paint(graphics);
            }
        }
        for (int i = 0; i < visibleCount; i++) {
            Sprite sprite = nearbySprites[i];
            if (sprite.next.active) {
                sprite.paint(graphics);
            }
        }
        if (hasHover) {
            // Id 44 sprites get the other marker picture, except flipped ones on level 10 and
            // frame 6 on level 9.
            if (focusSprite.spriteId == 44 && (levelId != 10 || !focusSprite.flipped) && (levelId != 9 || focusSprite.frame != 6)) {
                graphics.drawImage(uiImages[28], focusSprite.x + focusSprite.width / 2 - 9, focusSprite.y - 28, 0);
            } else {
                graphics.drawImage(uiImages[5], focusSprite.x + focusSprite.width / 2 - 9, focusSprite.y - 25, 0);
            }
        }
        animFrame++;
        if (subState == 0) {
            idleFrames++;
        }
        // Back to screen coordinates for the overlays.
        graphics.translate(-scrollX, -scrollY);
        switch (subState) {
            case 0:
                graphics.drawImage(uiImages[15], 0, screenHeight - 10, 0);
                graphics.drawImage(uiImages[8], (screenWidth - 17) / 2, screenHeight - 10, 0);
                graphics.drawImage(uiImages[10], screenWidth - 17, screenHeight - 10, 0);
                // idleFrames counts walking frames since the load, so the level's text 160 +
                // levelId appears once the player first walks, after any opening text.
                if (idleFrames == 1) {
                    dialogText = getString(160 + levelId);
                    scrollOffset = 0;
                    subState = 512;
                }
                // Marked items stack as 16-pixel icons down the right edge.
                if (equippedCount > 0) {
                    for (int i = 0; i < equippedCount; i++) {
                        graphics.setColor(0);
                        graphics.fillRect(screenWidth - 17, 16 * i, 16, 16);
                        graphics.setColor(16776960);
                        graphics.drawRect(screenWidth - 17, 16 * i, 16, 16);
                        graphics.drawImage(getItemImage(equipped[i].frames[0]), screenWidth - 1 - 15, 1 + i * 16, 0);
                    }
                }
                break;
            case 1: {
                graphics.drawImage(uiImages[22], 0, screenHeight - 10, 0);
                graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                // drawMenu highlights only a cursor inside the list, so with the cursor on USE (5)
                // the action list shows no highlight and a temporary 0 lights the one-entry USE
                // list; otherwise -1 keeps USE unlit.
                if (menuCursor == actionMenu.length) {
                    drawMenu(graphics, actionMenu, 0, 0);
                    menuCursor = 0;
                    // USE sits below the marked-item icons, 17 pixels per icon.
                    drawMenu(graphics, useMenu, 1 + equippedCount * 17, 8);
                    menuCursor = actionMenu.length;
                } else {
                    drawMenu(graphics, actionMenu, 0, 0);
                    if (equippedCount > 0) {
                        int savedCursorValue = menuCursor;
                        menuCursor = -1;
                        drawMenu(graphics, useMenu, 1 + equippedCount * 17, 8);
                        menuCursor = savedCursorValue;
                    }
                }
                if (equippedCount > 0) {
                    for (int i = 0; i < equippedCount; i++) {
                        graphics.setColor(0);
                        graphics.fillRect(screenWidth - 17, 16 * i, 16, 16);
                        graphics.setColor(16776960);
                        graphics.drawRect(screenWidth - 17, 16 * i, 16, 16);
                        graphics.drawImage(getItemImage(equipped[i].frames[0]), screenWidth - 1 - 15, 1 + i * 16, 0);
                    }
                }
                if (dialogText != null) {
                    drawWrappedText(graphics, dialogText, screenHeight - 10 - 1, 32);
                }
                break;
            }
            case 2: {
                graphics.drawImage(uiImages[22], 0, screenHeight - 10, 0);
                graphics.drawImage(uiImages[36], (screenWidth - 17) / 2, screenHeight - 10, 0);
                graphics.drawImage(uiImages[37], screenWidth - 17, screenHeight - 10, 0);
                graphics.setColor(0);
                graphics.fillRect(1, 1, screenWidth - 2, 15);
                int centerX = (screenWidth - 15) / 2;
                // Item i is drawn at centerX + (i + selectIndex - half) * 15; the one within 8
                // pixels of the centre shows its title and description and becomes hoveredIndex.
                int half = inventoryCount / 2;
                for (int i = 0; i < inventoryCount; i++) {
                    int itemX = centerX + (i + selectIndex - half) * 15;
                    if (itemX > 0 && itemX < screenWidth - 15) {
                        graphics.drawImage(getItemImage(inventory[i].frames[0]), itemX, 1, 0);
                        if (inventory[i].hasFrame) {
                            graphics.drawImage(uiImages[19], itemX + 5, 8, 0);
                        }
                        if (itemX > centerX - 8 && itemX < centerX + 8) {
                            int height = drawWrappedText(graphics, getString(174 + inventory[i].frames[0] * 2), 17, 0);
                            drawWrappedText(graphics, getString(175 + inventory[i].frames[0] * 2), 17 + height, 0);
                            hoveredIndex = i;
                        }
                    }
                }
                graphics.setColor(14794672);
                graphics.drawRect(0, 0, screenWidth - 1, 16);
                // An empty inventory shows string 283 in a grey box.
                if (inventoryCount == 0) {
                    graphics.setColor(8355711);
                    graphics.fillRect((screenWidth - 28) / 2, 4, 28, 9);
                    drawCenteredText(graphics, getString(283), 5);
                } else {
                    graphics.setColor(14540032);
                    graphics.drawRect(centerX - 1, 0, 16, 16);
                }
                // Each arrow shows only when the strip can move further that way, drawn as a
                // clipped part of uiImages[0].
                if (selectIndex < inventoryCount / 2) {
                    graphics.setClip(5, 4, 7, 8);
                    graphics.drawImage(uiImages[0], -2, 4, 0);
                }
                if (selectIndex > -inventoryCount / 2 + ((inventoryCount & 1) == 0 ? 1 : 0)) {
                    graphics.setClip(screenWidth - 15, 4, 7, 8);
                    graphics.drawImage(uiImages[0], screenWidth - 15, 4, 0);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                break;
            }
            case 4: {
                graphics.drawImage(uiImages[22], 0, screenHeight - 10, 0);
                // The title is drawn with subState briefly 0, so drawWrappedText gives it a panel,
                // five rows and no scroll; the body is then drawn with subState 4 into the white
                // box with the bag's row count and scroll.
                String[] pair = getStringPair(bagItems[selectIndex]);
                String title = pair[0];
                String body = pair[1];
                subState = 0;
                int savedOffset = scrollOffset;
                scrollOffset = 0;
                drawWrappedText(graphics, title, 0, 1);
                scrollOffset = savedOffset;
                subState = 4;
                if (selectIndex > 0) {
                    graphics.drawImage(uiImages[25], 3, 4, 0);
                }
                if (selectIndex < bagCount - 1) {
                    graphics.drawImage(uiImages[24], screenWidth - 3 - 5, 4, 0);
                }
                int boxX = (screenWidth - textAreaWidth) / 2;
                int boxY = (screenHeight - textAreaHeight) / 2;
                graphics.setColor(16777215);
                graphics.fillRect(boxX, boxY, textAreaWidth, textAreaHeight);
                graphics.setColor(0);
                graphics.drawRect(boxX, boxY, textAreaWidth, textAreaHeight);
                drawWrappedText(graphics, body, (screenHeight - textAreaHeight) / 2, 4);
                break;
            }
            case 8: {
                graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                // Newest items first: itemIndex 0 shows the last inventory entry.
                int slot = inventoryCount - 1 - itemIndex;
                int item = inventory[slot].frames[0];
                // The description is stacked up from the soft-key line, the title above it, and
                // the icon with two frames above both.
                int descriptionHeight = drawWrappedText(graphics, getString(175 + item * 2), screenHeight - 1 - 10, 32);
                int totalHeight = descriptionHeight
                        + drawWrappedText(graphics, getString(174 + item * 2), screenHeight - 1 - 10 - descriptionHeight, 32);
                graphics.drawImage(getItemImage(item), (screenWidth - 15) / 2, screenHeight - 10 - 15 - totalHeight - 2, 0);
                graphics.setColor(14540032);
                graphics.drawRect((screenWidth - 15) / 2 - 1, screenHeight - 10 - 15 - totalHeight - 3, 16, 16);
                graphics.setColor(0);
                graphics.drawRect((screenWidth - 15) / 2 - 2, screenHeight - 10 - 15 - totalHeight - 4, 18, 18);
                break;
            }
            case 16: {
                // Moves one step per frame until frame reaches selectRange, pushing the hero 2
                // pixels right and down whenever the sprite runs into its box. The first finished
                // slide also shows hint 305 (flag 48); later ones show the prompt.
                if (selectedSprite.frame++ < selectRange) {
                    selectedSprite.move(selectedSprite.anchorX / selectRange, selectedSprite.anchorY / selectRange);
                    if (selectedSprite.overlaps(heroHitbox)) {
                        heroX += 2;
                        heroY += 2;
                        heroHitbox.move(2, 2);
                    }
                    break;
                }
                if (isFlagUnset(48)) {
                    setFlag(48);
                    dialogText = getString(305);
                    subState = 256;
                    break;
                }
                drawWrappedText(graphics, promptText != null ? promptText : getString(267), screenHeight - 1 - 10, 32);
                graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                break;
            }
            case 36: {
                drawBackground(graphics);
                graphics.drawImage(uiImages[22], 0, screenHeight - 10, 0);
                graphics.drawImage(uiImages[20], (screenWidth - 17) / 2, screenHeight - 10, 0);
                graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                // Rows at multiples of a sixth of the height; columns 16 pixels apart, placed as
                // fractions of a 176-pixel width.
                int rowHeight = screenHeight / 6;
                drawPanel(graphics, rowHeight / 2, rowHeight * 5 - 2);
                String[] rowLabels = {"AE", "ME", "NE", "LP"};
                int labelX = screenWidth * 24 / 176;
                int gridX = screenWidth * 80 / 176;
                for (int row = 0; row < 4; row++) {
                    graphics.setColor(7811377);
                    graphics.drawRect(labelX, (row + 1) * rowHeight - 1, 20, 13);
                    drawSmallText(graphics, rowLabels[row], labelX + 5, (row + 1) * rowHeight + 3 - 1);
                    for (int col = 0; col < 4; col++) {
                        graphics.setColor(7811377);
                        graphics.drawRect(gridX + col * 16, (row + 1) * rowHeight - 1, 12, 13);
                        drawSmallText(graphics, String.valueOf(puzzleGrid[row][col]), gridX + 4 + col * 16,
                                (row + 1) * rowHeight + 3 - 1);
                    }
                }
                if (editMode) {
                    graphics.drawImage(uiImages[21], gridX + cursorX * 16, (cursorY + 1) * rowHeight - 7 - 1, 0);
                } else {
                    graphics.setColor(12502594);
                    graphics.drawRect(gridX + 1 + cursorX * 16, (cursorY + 1) * rowHeight + 1 - 1, 10, 11);
                    graphics.setColor(7811377);
                    graphics.drawRect(gridX + 2 + cursorX * 16, (cursorY + 1) * rowHeight + 2 - 1, 8, 9);
                }
                if (dialogText != null) {
                    drawWrappedText(graphics, dialogText, screenHeight - 10 - 1, 32);
                }
                break;
            }
            case 37: {
                drawBackground(graphics);
                // Short screens skip the heading and put the slots at y 19.
                if (screenHeight >= 128) {
                    drawWrappedText(graphics, getString(279), 0, 0);
                }
                graphics.drawImage(uiImages[22], 0, screenHeight - 10, 0);
                graphics.drawImage(uiImages[20], (screenWidth - 17) / 2, screenHeight - 10, 0);
                graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                int columnWidth = screenWidth / 4;
                int rowY = screenHeight >= 128 ? screenHeight * 2 / 5 : 19;
                drawPanel(graphics, rowY - 19, 72);
                for (int i = 0; i < 4; i++) {
                    // Each name is centred over its column at 5 pixels per character.
                    drawSmallText(graphics, godNames[i], columnWidth * i + columnWidth / 2 - godNames[i].length() * 5 / 2, rowY - 12);
                    int slotX = i * columnWidth + columnWidth / 2 - 8 + 1;
                    graphics.setColor(7811377);
                    graphics.drawRect(slotX - 1, rowY - 1, 16, 16);
                    if (cursorY == i) {
                        graphics.setColor(16776960);
                        graphics.drawRect(slotX - 2, rowY - 2, 18, 18);
                        graphics.setColor(7811377);
                        graphics.drawRect(slotX - 3, rowY - 3, 20, 20);
                    }
                    int entry = codeEntry[i];
                    if (entry != -1) {
                        graphics.drawImage(getItemImage(8 + entry), slotX, rowY, 0);
                    }
                }
                int pickerX = screenWidth / 2 - 8;
                rowY += 25;
                graphics.drawImage(uiImages[33], pickerX - 9, rowY + 4, 0);
                graphics.setColor(12502594);
                graphics.drawRect(pickerX - 1, rowY - 1, 16, 16);
                graphics.drawImage(getItemImage(8 + menuCursor), pickerX, rowY, 0);
                graphics.drawImage(uiImages[34], pickerX + 16, rowY + 4, 0);
                // The picker's description is string 175 + (8 + cursor) * 2, the same text item 8
                // + cursor uses.
                drawWrappedText(graphics, getString(174 + (8 + menuCursor) * 2 + 1), screenHeight - 10 - 1, 32);
                if (dialogText != null) {
                    drawWrappedText(graphics, dialogText, screenHeight - 10 - 1, 32);
                }
                break;
            }
            case 40: {
                drawBackground(graphics);
                drawWrappedText(graphics, getString(277), 0, 0);
                graphics.drawImage(uiImages[22], 0, screenHeight - 10, 0);
                graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                int boxY = screenHeight * 3 / 7;
                int boxX = (screenWidth - 100) / 2;
                graphics.setColor(0);
                graphics.fillRect(0, boxY - 8, screenWidth, 30);
                for (int i = 0; i < 5; i++) {
                    graphics.setColor(16777215);
                    graphics.fillRect(boxX + i * 20, boxY, 12, 14);
                    graphics.setColor(7811377);
                    graphics.drawRect(boxX + i * 20, boxY, 12, 14);
                    drawSmallText(graphics, String.valueOf((char) letterEntry[i]), boxX + 4 + i * 20, boxY + 3);
                    if (i == cursorX) {
                        graphics.drawImage(uiImages[21], boxX + i * 20, boxY - 7, 0);
                    }
                }
                if (dialogText != null) {
                    drawWrappedText(graphics, dialogText, screenHeight - 10 - 1, 32);
                }
                break;
            }
            case 43: {
                if (puzzleImages == null) {
                    puzzleImages = new Image[4];
                    for (int i = 0; i < 4; i++) {
                        puzzleImages[i] = loadImage("/misc", i);
                    }
                }
                drawBackground(graphics);
                drawWrappedText(graphics, getString(274), 0, 0);
                graphics.drawImage(uiImages[22], 0, screenHeight - 10, 0);
                graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                int centerY = screenHeight / 2;
                graphics.setColor(0);
                // Black band behind the levers.
                graphics.fillRect(0, screenHeight / 2 - 24 - 16, screenWidth, 80);
                for (int i = 0; i < 3; i++) {
                    // Levers at quarter widths; each state draws its own picture at its own
                    // height.
                    int leverX = screenWidth / 4 * (i + 1);
                    graphics.drawImage(puzzleImages[0], leverX - 6, centerY - 24, 0);
                    if (cursorX == i) {
                        graphics.setColor(16776960);
                        graphics.drawRect(leverX - 6, centerY - 24, 12, 48);
                    }
                    switch (digitStates[i]) {
                        case 0:
                            graphics.drawImage(puzzleImages[1], leverX, centerY - 30, 0);
                            break;
                        case 1:
                            graphics.drawImage(puzzleImages[2], leverX, centerY - 4, 0);
                            break;
                        case 2:
                            graphics.drawImage(puzzleImages[3], leverX, centerY, 0);
                            break;
                        default:
                            break;
                    }
                }
                if (dialogText != null) {
                    drawWrappedText(graphics, dialogText, screenHeight - 10 - 1, 32);
                }
                break;
            }
            case 44: {
                if (lockImages == null) {
                    lockImages = new Image[2];
                    lockImages[0] = loadImage("/misc", 4);
                    lockImages[1] = loadImage("/misc", 5);
                }
                drawBackground(graphics);
                drawWrappedText(graphics, getString(targetColor == -1 ? 272 : 273), 0, 0);
                graphics.drawImage(uiImages[22], 0, screenHeight - 10, 0);
                graphics.drawImage(uiImages[20], (screenWidth - 17) / 2, screenHeight - 10, 0);
                graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                int lockX = (screenWidth - lockImages[0].getWidth()) / 2;
                int lockY = (screenHeight - lockImages[0].getHeight()) / 2;
                graphics.setColor(0);
                graphics.fillRect(0, lockY, screenWidth, lockImages[0].getHeight());
                graphics.drawImage(lockImages[0], lockX, lockY, 0);
                for (int i = 0; i < 5; i++) {
                    graphics.setColor(lockColors[i]);
                    // Bar i sits at 18-pixel spacing; solved bars get a black gap in the middle.
                    graphics.fillRect(lockX + 3 + 18 * i, lockY + 45, 2, 13);
                    if (lockSolved[i]) {
                        graphics.setColor(0);
                        graphics.fillRect(lockX + 3 + 18 * i, lockY + 49, 2, 5);
                    }
                }
                // Picker drawn under the bar at cursorX.
                graphics.drawImage(lockImages[1], lockX + 4 - 4 + cursorX * 18, lockY + 49, 0);
                if (dialogText != null) {
                    drawWrappedText(graphics, dialogText, screenHeight - 10 - 1, 32);
                }
                break;
            }
            case 128: {
                drawBackground(graphics);
                graphics.drawImage(uiImages[22], 0, screenHeight - 10, 0);
                graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                int height = drawWrappedText(graphics, getString(14), screenHeight / 3, 0);
                drawMenu(graphics, resumeMenu, screenHeight / 3 + height + 5, 1);
                break;
            }
            case 129: {
                drawBackground(graphics);
                graphics.drawImage(uiImages[22], 0, screenHeight - 10, 0);
                graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                int height = drawWrappedText(graphics, getString(292), screenHeight / 3, 0);
                drawMenu(graphics, yesNoMenu, screenHeight / 3 + height + 5, 1);
                break;
            }
            case 132:
                graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                // Text choice: menuText, else the sprite's label, else string 5.
                drawWrappedText(graphics, menuText != null ? menuText : focusSprite.label != null ? focusSprite.label : getString(5),
                        screenHeight - 10 - 1, 32);
                break;
            case 133:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawWrappedText(graphics, pendingText, screenHeight / 3, 0);
                graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                break;
            case 256:
                // During intro strings 294..296 the walking key hints stay visible; other dialogs
                // show only the confirm hint.
                if (!isDialogText(294) && !isDialogText(295) && !isDialogText(296)) {
                    graphics.drawImage(uiImages[23], screenWidth - 17, screenHeight - 10, 0);
                } else {
                    graphics.drawImage(uiImages[15], 0, screenHeight - 10, 0);
                    graphics.drawImage(uiImages[8], (screenWidth - 17) / 2, screenHeight - 10, 0);
                    graphics.drawImage(uiImages[10], screenWidth - 17, screenHeight - 10, 0);
                }
                drawWrappedText(graphics, dialogText, screenHeight - 10 - 1, 32);
                break;
            case 512:
                drawWrappedText(graphics, dialogText, 0, 0);
                break;
            default:
                break;
        }
        // The countdown keeps running except on the pause menus and full-screen texts.
        if (timerActive && subState != 128 && subState != 129 && subState != 133) {
            // 60 minus whole elapsed seconds: at 5.5 s it shows 55, and at 61 s it reaches -1 and
            // the failure screen opens.
            int secondsLeft = 60 - (int) (System.currentTimeMillis() - timerStart) / 1000;
            if (secondsLeft < 0) {
                subState = 0;
                scrollOffset = 0;
                lockImages = null;
                System.gc();
                screenMode = 123;
                return;
            }
            // The number shows only while walking or in the inventory strip.
            if (subState != 0 && subState != 2) {
                return;
            }
            String text = String.valueOf(secondsLeft);
            // Padded to two digits: 4 becomes "04".
            if (text.length() < 2) {
                text = new StringBuffer().append("0").append(text).toString();
            }
            graphics.setColor(16711680);
            graphics.fillRect(screenWidth - 22, screenHeight - 27, 14, 11);
            drawSmallText(graphics, text, screenWidth - 20, screenHeight - 25);
        }
    }

    /**
     * Returns true when the hero box's right and bottom lie past the sprite box's left and top,
     * that is when the hero is in front of the sprite. active gets the opposite, so such sprites
     * are drawn after the hero instead.
     */
    private boolean isOverlapping(Sprite sprite) {
        int dx = heroHitbox.right - sprite.left;
        int dy = heroHitbox.bottom - sprite.top;
        boolean behind = dx > 0 && dy > 0;
        sprite.active = !behind;
        return behind;
    }

    /**
     * Enters puzzle sub-state state with both cursors at 0 and a fresh solved-bar array; entry
     * arrays are created on first use and otherwise keep earlier input.
     */
    private void openPuzzle(int state) {
        dialogText = null;
        cursorX = 0;
        cursorY = 0;
        if (puzzleGrid == null) {
            puzzleGrid = new int[4][4];
        }
        if (codeEntry == null) {
            codeEntry = new int[]{-1, -1, -1, -1};
        }
        if (letterEntry == null) {
            letterEntry = new int[]{65, 65, 65, 65, 65};
        }
        if (digitStates == null) {
            digitStates = new int[]{1, 1, 1};
        }
        lockSolved = new boolean[5];
        subState = state;
    }

    /**
     * Tiles uiImages[38] over the whole screen in 16-pixel steps.
     */
    private void drawBackground(Graphics graphics) {
        for (int x = 0; x < screenWidth; x += 16) {
            for (int y = 0; y < screenHeight; y += 16) {
                graphics.drawImage(uiImages[38], x, y, 0);
            }
        }
    }

    /**
     * Considers a solid sprite as hover target when it is nearer than the best so far and lies in
     * the sector ahead of the hero. Distance runs from the foot point to the sprite's centre moved
     * 14 pixels down.
     */
    private void updateHover(Sprite sprite) {
        if (sprite.solid) {
            int dx = sprite.x + sprite.width / 2 - focusX;
            int dy = sprite.y + sprite.height / 2 - focusY + 14;
            // nearestDistance starts at the largest int each frame, so the first solid sprite is
            // always tested.
            if (!hasHover || dx * dx + dy * dy < nearestDistance) {
                // rotate by 45 degrees (16.16 fixed point) and test against the facing sector
                int rotatedX = dx * 46341 - dy * 46341;
                int rotatedY = dy * 46341 + dx * 46341;
                int minX = 0;
                int maxX = 0;
                int minY = 0;
                int maxY = 0;
                // Bounds in 16.16 fixed point: 3145728 is 48, 2097152 is 32, 786432 is 12. The
                // sector reaches 48 pixels ahead along the facing diagonal, 12 behind and 32 to
                // each side; facing 0 looks toward negative rotatedX.
                switch (facing) {
                    case 0:
                        minX = -3145728;
                        maxX = 786432;
                        minY = -2097152;
                        maxY = 2097152;
                        break;
                    case 1:
                        minX = -786432;
                        maxX = 3145728;
                        minY = -2097152;
                        maxY = 2097152;
                        break;
                    case 2:
                        minX = -2097152;
                        maxX = 2097152;
                        minY = -786432;
                        maxY = 3145728;
                        break;
                    case 3:
                        minX = -2097152;
                        maxX = 2097152;
                        minY = -3145728;
                        maxY = 786432;
                        break;
                    default:
                        break;
                }
                if (rotatedX >= minX && rotatedX <= maxX && rotatedY >= minY && rotatedY <= maxY) {
                    hasHover = true;
                    nearestDistance = dx * dx + dy * dy;
                    focusSprite = sprite;
                    // The first target found while walking shows hint 298 once (flag 46).
                    if (subState == 0 && isFlagUnset(46)) {
                        setFlag(46);
                        dialogText = getString(298);
                        subState = 256;
                    }
                }
            }
        }
    }

    /**
     * Wraps s into lines of 5-pixel characters, draws a panel and the lines from scrollOffset on,
     * and returns the panel height. Flag 4 uses the bag text area with left alignment, flag 0x20
     * puts the panel's bottom at y, and other text is centred. Sets lineCount, visibleRows and
     * lineHeight as side effects.
     */
    private int drawWrappedText(Graphics graphics, String s, int y, int flags) {
        String[] lines = new String[256];
        lineCount = 0;
        int pos = 0;
        int lineWidth = 0;
        // Wrap width: on a 176-pixel screen 168. A character fits while the width before it is at
        // most 168 - 13 = 155, so lines hold up to 32 characters.
        int maxWidth = (flags & 4) != 0 ? textAreaWidth : screenWidth - 8;
        int lastBreak = 0;
        int lineStart = -1;
        lines[0] = "";
        for (; pos < s.length(); pos++) {
            char ch = s.charAt(pos);
            // Remembers the last space or newline as the break point.
            if (ch == ' ' || ch == '\n') {
                lastBreak = pos;
            }
            lineWidth += 5;
            if (ch != '\n' && lineWidth - 5 <= maxWidth - 13) {
                StringBuffer buffer = new StringBuffer();
                lines[lineCount] = buffer.append(lines[lineCount]).append(ch).toString();
            } else {
                // On overflow or newline the line ends at the last break: the text after the break
                // up to this character starts the next line, and the width restarts from its
                // length.
                lines[lineCount + 1] = s.substring(lastBreak + 1, pos + 1);
                lines[lineCount++] = s.substring(lineStart + 1, lastBreak);
                lineWidth = lines[lineCount].length() * 5;
                lineStart = lastBreak;
            }
        }
        lineCount++;
        // The bag view and the menu screen fit (textAreaHeight - 4) / 9 rows, or a third of the
        // screen height for the help and information pages; elsewhere 5. On 176x208 these are 14,
        // 7 and 5.
        visibleRows = screenMode == 64 && subState == 4 || screenMode == 2
                ? menuMode != 8 && menuMode != 1 ? (textAreaHeight - 4) / 9 : screenHeight / 3 / 9 : 5;
        int lastLine = scrollOffset + visibleRows;
        // Panel height is 10 per shown line plus 4: three lines give 34.
        lineHeight = Math.min(visibleRows, lineCount) * 10 + 4;
        if ((flags & 0x20) != 0) {
            y -= lineHeight - 1;
        }
        // The bag view draws its own white box instead of a panel.
        if (subState != 4) {
            drawPanel(graphics, y, lineHeight);
        }
        for (int line = scrollOffset; line < Math.min(lastLine, lineCount); line++) {
            if ((flags & 4) != 0) {
                drawSmallText(graphics, lines[line], (screenWidth - textAreaWidth) / 2 + 4, y + 3 + (line - scrollOffset) * 9);
            } else {
                drawCenteredText(graphics, lines[line], y + 3 + (line - scrollOffset) * 9);
            }
        }
        // Arrows mark text above or below the shown rows.
        if (subState == 4) {
            if (scrollOffset > 0) {
                graphics.drawImage(uiImages[27], (screenWidth + textAreaWidth) / 2 - 6, y + 2, 0);
            }
            if (scrollOffset < lineCount - visibleRows) {
                graphics.drawImage(uiImages[26], (screenWidth + textAreaWidth) / 2 - 6, y + textAreaHeight - 4 - 2, 0);
            }
        } else {
            if (scrollOffset > 0) {
                graphics.drawImage(uiImages[27], screenWidth - 8, y + 3, 0);
            }
            if (scrollOffset < lineCount - visibleRows) {
                graphics.drawImage(uiImages[26], screenWidth - 8, y + lineHeight - 6 - 2, 0);
            }
        }
        return lineHeight;
    }

    /**
     * Draws a list in a panel with the menuCursor row highlighted. In play, outside the pause
     * menus, the panel is only as wide as the longest entry, with flag 1 centring it and flag 8
     * pushing it right; on the main menu and pause menus it spans the screen and the highlight
     * fits its entry.
     */
    private void drawMenu(Graphics graphics, String[] items, int y, int flags) {
        int count = items.length;
        int width = 16;
        for (int i = 0; i < count; i++) {
            // Width is 5 per character plus 12, at least 16.
            width = Math.max(width, items[i].length() * 5 + 12);
        }
        int height = count * 10 + 4;
        if (screenMode != 2 && subState != 128 && subState != 129) {
            if ((flags & 1) != 0) {
                // Translates, draws at x 0 and translates back, since drawPanel and the text
                // positions start at x 0.
                graphics.translate((screenWidth - width) / 2, 0);
            } else if ((flags & 8) != 0) {
                graphics.translate(screenWidth - width, 0);
            }
            drawPanelWidth(graphics, y, width, height);
            if (menuCursor >= 0 && menuCursor < count) {
                graphics.setColor(7718825);
                graphics.fillRect(2, y + 2 + menuCursor * 10, width - 4, 10);
            }
            for (int i = 0; i < count; i++) {
                drawSmallText(graphics, items[i], 6, y + 3 + i * 10);
            }
            if ((flags & 1) != 0) {
                graphics.translate(-(screenWidth - width) / 2, 0);
            } else if ((flags & 8) != 0) {
                graphics.translate(-screenWidth + width, 0);
            }
            return;
        }
        drawPanel(graphics, y, height);
        if (menuCursor >= 0 && menuCursor < count) {
            graphics.setColor(7718825);
            graphics.fillRect((screenWidth - (items[menuCursor].length() + 1) * 5) / 2, y + 2 + menuCursor * 10,
                    (items[menuCursor].length() + 1) * 5, 10);
        }
        for (int i = 0; i < count; i++) {
            drawCenteredText(graphics, items[i], y + 3 + i * 10);
        }
    }

    /**
     * drawPanel reads the static screenWidth, so it is swapped for the panel width during the call
     * and restored afterwards.
     */
    private void drawPanelWidth(Graphics graphics, int y, int width, int height) {
        int savedWidth = screenWidth;
        screenWidth = width;
        drawPanel(graphics, y, height);
        screenWidth = savedWidth;
    }

    /**
     * Builds a framed panel from interface pieces: fill strips every 4 pixels between 8-pixel
     * edges, side pieces every 4 pixels down both sides, and four corners.
     */
    private void drawPanel(Graphics graphics, int y, int height) {
        for (int x = 8; x < screenWidth - 8; x += 4) {
            graphics.drawImage(uiImages[4], x, y, 0);
            for (int offset = 8; offset < height - 8; offset += 8) {
                graphics.drawImage(uiImages[9], x, y + offset, 0);
            }
            graphics.drawImage(uiImages[3], x, y + height - 8, 0);
        }
        for (int offset = 4; offset < height - 4; offset += 4) {
            graphics.drawImage(uiImages[1], 0, y + offset, 0);
            graphics.drawImage(uiImages[2], screenWidth - 8, y + offset, 0);
        }
        graphics.drawImage(uiImages[11], 0, y, 0);
        graphics.drawImage(uiImages[12], screenWidth - 8, y, 0);
        graphics.drawImage(uiImages[14], 0, y + height - 4, 0);
        graphics.drawImage(uiImages[13], screenWidth - 8, y + height - 4, 0);
    }

    /**
     * Centres the text at 5 pixels per character.
     */
    private void drawCenteredText(Graphics graphics, String s, int y) {
        drawSmallText(graphics, s, (screenWidth - s.length() * 5) / 2, y);
    }

    /**
     * Draws each character by clipping to a 5x9 cell and placing the whole font sheet so the
     * wanted glyph lands in it, then restores the caller's clip.
     */
    private void drawSmallText(Graphics graphics, String s, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // the font image is a grid of 16 glyphs of 5x9 pixels per row
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int glyph;
            // Characters above 0x80 count from 192 and sit 4 rows (36 pixels) lower on the sheet;
            // others count from the space character. 'A' is glyph 33, column 1 and row 2, so the
            // sheet is drawn 5 left and 18 up.
            if (ch > '\u0080') {
                glyph = ch - 192;
            } else {
                glyph = ch - 32;
            }
            int column = glyph & 0xf;
            int row = glyph >> 4;
            graphics.setClip(x, y, 5, 9);
            int imageY = y - row * 9;
            if (ch > '\u0080') {
                imageY -= 36;
            }
            graphics.drawImage(fontImage, x - column * 5, imageY, 0);
            x += 5;
            // M and W take one extra pixel of advance.
            if (ch == 'M' || ch == 'W') {
                x++;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns the item's icon while keeping only icons whose number is among the last 12 loaded:
     * every call first drops the rest, then loads a missing icon and records it at cacheCursor %
     * 12.
     */
    private Image getItemImage(int item) throws Exception {
        for (int i = 0; i < invImages.length; i++) {
            boolean recent = false;
            for (int j = 0; j < recentImages.length; j++) {
                if (recentImages[j] == i) {
                    recent = true;
                }
            }
            if (!recent) {
                invImages[i] = null;
            }
        }
        if (invImages[item] == null) {
            invImages[item] = loadImage("/inv", item);
            recentImages[cacheCursor++ % recentImages.length] = item;
        }
        return invImages[item];
    }

    /**
     * Frame loop: checks for a long gap, repaints and waits until at least 40 ms have passed since
     * the frame began, so at most 25 frames a second. Any exception ends the loop and calls
     * SH.quit().
     */
    public final void run() {
        try {
            while (running) {
                long now = System.currentTimeMillis();
                // a long gap between frames means the game was interrupted; the lock keeps key
                // handling and painting from changing the screen state meanwhile
                synchronized (this) {
                    // Only walking, the bag and the inventory strip are paused this way.
                    if (now - lastActivity > 5000L && screenMode == 64
                            && (subState == 0 || subState == 4 || subState == 2)) {
                        suspendGame();
                    }
                }
                lastActivity = now;
                repaint();
                serviceRepaints();
                // Sleeps in 4 ms steps until the frame time is used up.
                do {
                    Thread.sleep(4L);
                } while (System.currentTimeMillis() - now < 40L);
            }
        } catch (Exception e) {
            SH.quit();
        }
    }

    /**
     * Table-driven CRC-32 update over length bytes from offset; callers start with -1 and invert
     * the result, as PNG chunks require.
     */
    private static int crc32(byte[] data, int offset, int length, int crc) {
        while (true) {
            if (length-- == 0) {
                return crc;
            }
            crc = crc >>> 8 ^ crcTable[(crc ^ data[offset++]) & 0xff];
        }
    }

    /**
     * The resource's first byte is the picture count; each picture is then loaded by its own call,
     * which reopens the resource every time.
     */
    private static Image[] loadImages(String path) throws Exception {
        DataInputStream stream = new DataInputStream(path.getClass()
                .getResourceAsStream(new StringBuffer().append("/n").append(path).toString()));
        int count = stream.read();
        stream.close();
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            images[i] = loadImage(path, i);
        }
        return images;
    }

    /**
     * Resource layout: a count byte, one short size per picture, then for each picture two bytes
     * followed by size bytes of data. Earlier pictures are skipped by size + 2.
     */
    public static Image loadImage(String path, int index) throws Exception {
        // images are stored as bare zlib data; a PNG is rebuilt around them
        // from a shared header, patching size, CRCs and the IDAT chunk
        if (pngBuffer == null) {
            // A picture must fit the buffer: 254 + size + 16 <= 4852, so size is at most 4582.
            pngBuffer = new byte[4852];
            DataInputStream header = new DataInputStream(path.getClass().getResourceAsStream("/n/h"));
            header.readFully(pngBuffer, 0, 244);
            header.close();
        }
        DataInputStream stream = new DataInputStream(path.getClass()
                .getResourceAsStream(new StringBuffer().append("/n").append(path).toString()));
        int count = stream.read();
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            sizes[i] = stream.readShort();
        }
        int i = 0;
        while (i < count) {
            int size = sizes[i];
            if (i < index) {
                stream.skip(size + 2);
                i++;
                continue;
            }
            // The two bytes become the low bytes of the IHDR width and height at offsets 19 and
            // 23, so pictures are under 256 pixels on each side.
            pngBuffer[19] = stream.readByte();
            pngBuffer[23] = stream.readByte();
            // CRC over the IHDR chunk type and its 13 data bytes, stored big-endian right after
            // them.
            int headerCrc = ~crc32(pngBuffer, 12, 17, -1);
            pngBuffer[29] = (byte) (headerCrc >> 24);
            pngBuffer[30] = (byte) (headerCrc >> 16);
            pngBuffer[31] = (byte) (headerCrc >> 8);
            pngBuffer[32] = (byte) headerCrc;
            // The IDAT length is size + 2 because two zlib header bytes are written ahead of the
            // data; the upper length bytes stay zero from the new buffer.
            pngBuffer[246] = (byte) (size + 2 >> 8);
            pngBuffer[247] = (byte) (size + 2);
            pngBuffer[248] = 73;
            pngBuffer[249] = 68;
            pngBuffer[250] = 65;
            pngBuffer[251] = 84;
            pngBuffer[252] = 120;
            pngBuffer[253] = 94;
            stream.readFully(pngBuffer, 254, size);
            // The trailer goes after the 4-byte CRC slot.
            System.arraycopy(pngTrailer, 0, pngBuffer, 254 + size + 4, 12);
            // The CRC covers the chunk type, the two header bytes and the data.
            int dataCrc = ~crc32(pngBuffer, 248, size + 2 + 4, -1);
            pngBuffer[254 + size] = (byte) (dataCrc >> 24);
            pngBuffer[254 + size + 1] = (byte) (dataCrc >> 16);
            pngBuffer[254 + size + 2] = (byte) (dataCrc >> 8);
            pngBuffer[254 + size + 3] = (byte) dataCrc;
            stream.close();
            // Each picture counts as a load step on the loading screen.
            if (screenMode == 32) {
                advanceLoad();
            }
            Image image = Image.createImage(pngBuffer, 0, 254 + size + 4 + 12);
            // The buffer is dropped after each picture, so the next call reads the header again.
            pngBuffer = null;
            System.gc();
            return image;
        }
        return null;
    }

    /**
     * Pauses the game whenever the canvas is hidden.
     */
    public final void hideNotify() {
        suspendGame();
    }

    /**
     * Stores what the pause menu changes so resuming can restore it; the elapsed countdown time is
     * taken now so paused time is not counted.
     */
    private void saveSession() {
        savedScroll = scrollOffset;
        savedSubState = subState;
        savedCursor = menuCursor;
        if (timerActive) {
            savedElapsed = System.currentTimeMillis() - timerStart;
        }
    }

    /**
     * Opens the pause menu from play unless it is already open or a full-screen text shows; held
     * direction keys are cleared so walking stops.
     */
    public final void suspendGame() {
        if (screenMode == 64 && subState != 133 && subState != 128) {
            saveSession();
            scrollOffset = 0;
            subState = 128;
            heldKeys = 0;
            menuCursor = 0;
        }
    }
}
