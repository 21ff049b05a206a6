/*
 * Holds a grid of tile indices in a flat row-major array and draws only the tiles that fall inside
 * the visible area. Tile images live in a static array shared by every map, replaced on each
 * construction and filled lazily by setTile; paint indexes that array with the stored values, so
 * every tile it reaches needs its image loaded first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public int cols;
    public int rows;
    public int[] tiles;
    public static Image[] tileImages;
    public int tileWidth;
    public int tileHeight;
    public int offsetX;
    public int offsetY;
    public int visibleCols;
    public int visibleRows;

    public TileMap(int cols, int rows, Image[] images, int tileWidth, int tileHeight) throws Exception {
	    tileImages = images;
        this.cols = cols;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tiles = new int[rows * cols];
        // Two extra columns and rows cover partly visible tiles at both edges; a 176-pixel width
        // with 16-pixel tiles gives 13 columns.
        visibleCols = (GameCanvas.screenWidth / this.tileWidth) + 2;
        visibleRows = (GameCanvas.screenHeight / this.tileHeight) + 2;
    }

    public final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Cells hold tile numbers minus one, so getTile and setTile work in numbers one above the
     * stored index.
     */
    public final int getTile(int x, int y) {
        return tiles[(y * cols) + x] + 1;
    }

    public final void setTile(int x, int y, int tile) throws Exception {
        tiles[(y * cols) + x] = tile - 1;
        if (tileImages[tile - 1] == null) {
	        tileImages[tile - 1] = GameCanvas.loadImage("/tiles", tile - 12);
        }
    }

    /**
     * Writes the value as given, without the minus-one offset that setTile applies, and loads no
     * images.
     */
    public final void fillTiles(int x, int y, int w, int h, int tile) {
    	for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                tiles[i + (j * cols)] = tile;
            }
    	}
    }

    public final void paint(Graphics g) {
        // The view's left and top in map pixels, then the end row and the end column.
        int[] view = new int[4];
        view[0] = -(g.getTranslateX() + offsetX);
        view[1] = -(g.getTranslateY() + offsetY);
        view[3] = Math.min(cols, view[0] / tileWidth + visibleCols);
        view[2] = Math.min(rows, view[1] / tileHeight + visibleRows);
        // Start cells come from the view origin divided by tile size; with view x 40 and 16-pixel
        // tiles, drawing starts at column 2 and stops before column min(cols, 15).
        for (int j = view[1] / tileHeight; j < view[2]; j++) {
            for (int k = view[0] / tileWidth; k < view[3]; k++) {
                g.drawImage(tileImages[tiles[(j * cols) + k]], (k * tileWidth) + offsetX, (j * tileHeight) + offsetY, 0);
            }
        }
    }
}
