/*
 * Draws a tile map cut from one image, plus a list of positioned sprites, within the layer's
 * rectangle and the graphics clip. setTileSet sizes the map and computes where each tile sits in
 * the image, and setTile and getTile then address cells by column and row. resetSprites allocates
 * fixed-capacity parallel sprite arrays, which addSprite fills with sort keys along x or y. paint
 * intersects the layer with the clip, shifts by the map position from setOffset, and draws tiles
 * first with the visible sprites on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {

    /**
     * Creates an unbuffered layer of the given size.
     */
    public static TileLayer create( int layoutWidth, int layoutHeight ) {
        return new TileLayer( false, false, false, layoutWidth, layoutHeight );
    }

    /**
     * Define which tiles should be used when drawing the layer.
     *
     * @param columns the number of columns in the layout
     * @param rows the number of rows in the layout
     * @param image the image containing the tiles
     * @param tileWidth the width of the tiles within the image
     * @param tileHeight the height of the tiles within the image
     */
    public void setTileSet(int columns, int rows, Image image, int tileWidth, int tileHeight) {
        int imgW = image.getWidth();
        int imgH = image.getHeight();

        // Reset previous tileset
        this.releaseTileData();

        this.mapColumns = columns;
        this.mapRows = rows;
        // Cells start at 0, which drawTileRegion treats as empty.
        this.tileIndices = new short[ columns * rows ];
        this.tileBuffer = new char[ 0 ];
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;

        // Tiles are numbered row by row across the image. Example: a 64x32 image with 16x16 tiles
        // holds 8 tiles, and tile 5 starts at (16, 16).
        int tiles = (imgW / this.tileWidth) * (imgH / this.tileHeight);

        int xMax = imgW - this.tileWidth;
        int yMax = imgH - this.tileHeight;

        if (!this.keepTiles) {
            this.tileImage = image;
            this.tileSrcX = new char[tiles];
            this.tileSrcY = new char[tiles];
            int tile = 0;
            for (int y = 0; y <= yMax; y += this.tileHeight) {
                for (int x = 0; x <= xMax; x += this.tileWidth) {
                    this.tileSrcX[tile] = (char)(0 + x);
                    this.tileSrcY[tile] = (char)(0 + y);
                    tile++;
                }
            }
        }
    }

    private void drawSprites( int x, int y, int clX, int clY, int clWidth, int clHeight, Graphics g ) {
        if ( this.sortDirty ) {
            GameCanvasBase.sortAscending( this.spriteSortKeys, this.spriteCount );
            this.sortDirty = false;
        }
        int clRight = x + clWidth;
        int clBottom = y + clHeight;
        int boundEnd = this.sortByY ? clBottom : clRight;
        // Keys carry the position in their high 16 bits. Starting maxSpriteSize before the window
        // also finds sprites that begin earlier but reach into it.
        int findStart = ( this.sortByY ? y : x ) - this.maxSpriteSize << 16;
        int i = GameCanvasBase.findIndex( this.spriteSortKeys, this.spriteCount - 1, findStart );
        int n = 0;
        for ( ; i < this.spriteCount; i++ ) {
            int key = this.spriteSortKeys[ i ];
            // Keys ascend, so once a sprite starts at or past the far edge of the window, no later
            // one can be visible.
            if ( ( key >> 16 ) >= boundEnd ) {
                break;
            }
            int idx = key & 0xffff;
            int sx = this.spriteX[ idx ];
            int sy = this.spriteY[ idx ];
            // Overlap test on both axes against the window from x to x + clWidth and from y to y +
            // clHeight.
            if ( sx < clRight && sy < clBottom && x < sx + ( this.spriteWidth[ idx ] ) && y < sy + ( this.spriteHeight[ idx ] ) ) {
                this.visibleSprites[ n++ ] = idx;
            }
        }
        // Sorting the slot indices draws visible sprites in the order they were added, so later
        // sprites cover earlier ones.
        GameCanvasBase.sortAscending( this.visibleSprites, n );
        // clX and clY now hold the shift from map to screen coordinates. Subtracting the stored
        // offset recovers the anchor that was passed to addSprite.
        clX = x - clX;
        clY = y - clY;
        for ( int o = 0; o < n; o++ ) {
            int idx = this.visibleSprites[ o ];
            this.sprites[ idx ].drawAt( g, this.spriteX[ idx ] - this.spriteOffsetX[ idx ] - clX, this.spriteY[ idx ] - this.spriteOffsetY[ idx ] - clY, this.spriteTransforms[ idx ] );
        }
    }

    private void paintTiles( Graphics g, int paintX, int paintY, int clipX, int clipY, int clipWidth, int clipHeight ) {
        // Tiles and sprites are limited to this region, and paintClipped restores the caller's
        // clip afterwards.
        g.setClip( clipX, clipY, clipWidth, clipHeight );
        if ( this.clearBuffer ) {
            this.clearRegion( g, clipX, clipY, clipWidth, clipHeight );
        }
        if ( this.tileIndices != null ) {
            this.drawTileRegion( g, paintX, paintY, clipX, clipY, clipWidth, clipHeight );
        }
        if ( this.spriteCount > 0 ) {
            this.drawSprites( paintX, paintY, clipX, clipY, clipWidth, clipHeight, g );
        }
    }

    private void clearRegion( Graphics g, int clipX, int clipY, int clipWidth, int clipHeight ) {
    }

    private void drawTileRegion( Graphics g, int mapX, int mapY, int destX, int destY, int drawWidth, int drawHeight ) {
        // Finds the tile range that covers map pixels mapX..mapX + drawWidth - 1 on each axis.
        // index starts at the bottom-right cell and the loops walk back to the top-left.
        int maxTileX = ( mapX + drawWidth - 1 ) / this.tileWidth;
        int startTileX = ( mapX / this.tileWidth );
        int tilesSpanX = maxTileX - startTileX;
        int maxTileY = ( mapY + drawHeight - 1 ) / this.tileHeight;
        int startTileY = ( mapY / this.tileHeight );
        int index = maxTileX + maxTileY * this.mapColumns;
        int tilesSpanY = maxTileY - startTileY;
        int offX = mapX % this.tileWidth;
        int offY = mapY % this.tileHeight;
        // offW is how far the last tile reaches past the region. Example: tile width 16, mapX 10
        // and drawWidth 30 give tiles 0..2, offX 10 and offW 8, so the first tile draws its right
        // 6 pixels and the last tile its left 8.
        int offW = -( offX + drawWidth ) % this.tileWidth;
        if ( offW < 0 ) {
            offW += this.tileWidth;
        }
        int offH = -( offY + drawHeight ) % this.tileHeight;
        if ( offH < 0 ) {
            offH += this.tileHeight;
        }
        // destX and destY start at the screen position of the bottom-right tile, counting the
        // cut-off left and top parts, so edge trimming adds left and top back.
        destX = ( destX - offX ) + ( this.tileWidth * tilesSpanX );
        destY = ( destY - offY ) + ( this.tileHeight * tilesSpanY );
        for ( int y = tilesSpanY; y >= 0; y-- ) {
            for ( int x = tilesSpanX; x >= 0; x-- ) {
                // Stored ids are 1-based in the low 12 bits, and 0 means no tile.
                int tileId = (this.tileIndices[ index-- ] & 0xfff);
                if ( tileId > 0 ) {
                    tileId--;
                    int left = 0, top = 0, right = 0, bottom = 0;
                    if ( x == 0 ) {
                        left = offX;
                    }
                    if ( x == tilesSpanX ) {
                        right = offW;
                    }
                    if ( y == 0 ) {
                        top = offY;
                    }
                    if ( y == tilesSpanY ) {
                        bottom = offH;
                    }
                    if ( !this.keepTiles ) {
                        g.drawRegion( this.tileImage, this.tileSrcX[ tileId ] + left, this.tileSrcY[ tileId ] + top, (this.tileWidth - left) - right, (this.tileHeight - top) - bottom, 0, destX + left, destY + top, Graphics.TOP | Graphics.LEFT );
                    }
                }
                destX -= this.tileWidth;
            }
            // Moves index from just before this row's first tile to the last tile of the row
            // above, and moves destX back to the right-hand column.
            index += tilesSpanX + 1 - this.mapColumns;
            destX += this.tileWidth * (tilesSpanX + 1);
            destY -= this.tileHeight;
        }
    }

    private void paintClipped(Graphics g) {
        // The layer covers (0, 0, layerWidth, layerHeight) on screen, so the clip is intersected
        // with that, and the map origin moves by the same amount as the left and top edges.
        // Example: offset (100, 50), layer width 240 and clip x 20 with width 100 give paintX 120,
        // clipX 20 and clipW 100.
        int paintX = this.offsetX;
        int paintY = this.offsetY;
        int clipX = 0;
        int clipY = 0;
        int clipW = this.layerWidth;
        int clipH = this.layerHeight;
        int gX = g.getClipX();
        if ( gX > 0 ) {
            paintX += gX;
            clipW -= gX;
            clipX = gX;
        }
        gX = clipX + clipW - (gX + g.getClipWidth());
        if ( gX > 0 ) {
            clipW -= gX;
        }
        int gY = g.getClipY();
        if ( gY > 0 ) {
            paintY += gY;
            clipH -= gY;
            clipY = gY;
        }
        gY = clipY + clipH - (gY + g.getClipHeight());
        if ( gY > 0 ) {
            clipH -= gY;
        }
        // An empty intersection draws nothing and leaves the clip untouched.
        if ( clipW > 0 && clipH > 0 ) {
            int savedX = g.getClipX();
            int savedY = g.getClipY();
            int savedW = g.getClipWidth();
            int savedH = g.getClipHeight();
            this.paintTiles( g, paintX, paintY, clipX, clipY, clipW, clipH );
            g.setClip( savedX, savedY, savedW, savedH );
        }
    }

    public void setTile( int cellX, int cellY, int tileId ) {
        int cellIndex = cellY * this.mapColumns + cellX;
        // The value is stored as given, and drawTileRegion reads it as a 1-based id from the low
        // 12 bits.
        this.tileIndices[ cellIndex ] = (short)tileId;
    }

    /**
     * Stores the sprite's transform-dependent bounds as a box in map coordinates, with x and y as
     * the anchor. At most the maxSprites given to resetSprites may be added, and every value is
     * truncated to 16 bits.
     */
    public void addSprite(SpriteBase sprite, int x, int y, int transform) {
        int offX = sprite.getX(transform);
        int offY = sprite.getY(transform);
        int spriteW = sprite.getWidth(transform);
        int spriteH = sprite.getHeight(transform);

        int spriteX = x + offX;
        int spriteY = y + offY;

        int idx = this.spriteCount;
        this.sprites[ idx ] = sprite;
        this.spriteOffsetX[ idx ] = (short)offX;
        this.spriteOffsetY[ idx ] = (short)offY;
        this.spriteWidth[ idx ] = (short)spriteW;
        this.spriteHeight[ idx ] = (short)spriteH;
        this.spriteX[ idx ] = (short)spriteX;
        this.spriteY[ idx ] = (short)spriteY;
        // Only the low two bits of transform are kept, as the transform passed to drawAt.
        this.spriteTransforms[ idx ] = (byte)(transform & 3);
        // sort key: position on the sort axis in the high bits, slot index in the low 16 bits
        this.spriteSortKeys[ idx ] = (this.sortByY ? spriteY : spriteX) << 16 | idx;
        // The largest extent along the sort axis sets how far before the window drawSprites must
        // start searching.
        this.maxSpriteSize = Math.max( this.maxSpriteSize, this.sortByY ? spriteH : spriteW );
        this.spriteCount++;
    }

    /**
     * A capacity of 0 or less leaves no sprite arrays, so paint skips sprites. sortByY is only
     * updated when the arrays are allocated.
     */
    public void resetSprites( int maxSprites, boolean sortByY ) {
        this.spriteCount = 0;

        this.sprites = null;
        this.spriteOffsetX = null;
        this.spriteOffsetY = null;
        this.spriteWidth = null;
        this.spriteHeight = null;
        this.spriteX = null;
        this.spriteY = null;
        this.spriteTransforms = null;
        this.spriteSortKeys = null;
        this.maxSpriteSize = 0;
        this.sortDirty = true;
        this.visibleSprites = null;
        if ( maxSprites > 0 ) {
            this.sortByY = sortByY;
            this.sprites = new SpriteBase[ maxSprites ];
            this.spriteOffsetX = new short[ maxSprites ];
            this.spriteOffsetY = new short[ maxSprites ];
            this.spriteWidth = new short[ maxSprites ];
            this.spriteHeight = new short[ maxSprites ];
            this.spriteX = new short[ maxSprites ];
            this.spriteY = new short[ maxSprites ];
            this.spriteTransforms = new byte[ maxSprites ];
            this.spriteSortKeys = new int[ maxSprites ];
            this.visibleSprites = new int[ maxSprites ];
        }
    }

    public void paint( Graphics g ) {
        // Only an unbuffered layer draws here.
        if ( !this.buffered ) {
            this.paintClipped( g );
        }
    }

    public void releaseTileData() {
        this.tileIndices = null;
        // With keepTiles set, the image and the source tables are kept.
        if ( !this.keepTiles ) {
            this.tileImage = null;
            this.tileSrcX = null;
            this.tileSrcY = null;
        }
    }

    /**
     * Sets the map position shown at the layer's top-left corner.
     */
    public void setOffset( int x, int y ) {
        this.offsetX = x;
        this.offsetY = y;
    }
    
    public int getTile( int cellX, int cellY ) {
        int cellIndex = cellY * this.mapColumns + cellX;
        return this.tileIndices[ cellIndex ];
    }

    /**
     * Map pixel shown at the layer's top-left.
     */
    private int offsetX, offsetY;
    private int mapColumns, mapRows;
    /**
     * One cell per column and row, stored row-major; see setTile.
     */
    private short[] tileIndices;
    private char[] tileBuffer;

    private Image tileImage;
    /**
     * Top-left corner in tileImage of each tile, indexed by 0-based tile number.
     */
    private char[] tileSrcX, tileSrcY;
    private int tileWidth, tileHeight;

    private int spriteCount;
    private SpriteBase[] sprites;
    private short[] spriteOffsetX, spriteOffsetY;
    private short[] spriteWidth, spriteHeight;
    private short[] spriteX, spriteY;
    private byte[] spriteTransforms;
    private int[] spriteSortKeys;
    private int maxSpriteSize;
    /**
     * sortByY picks the y axis for both the sort keys and the search.
     */
    private boolean sortDirty, sortByY;
    private int[] visibleSprites;

    private final boolean buffered;
    private final int layerWidth, layerHeight;
    private Image bufferImage;
    private javax.microedition.lcdui.Graphics bufferGraphics;
    private final boolean clearBuffer;
    private final boolean keepTiles;

    /**
     * Only a buffered layer gets an off-screen image of the layer's size, and clearBuffer takes
     * effect only when the layer is buffered.
     */
    private TileLayer( boolean buffered, boolean keepTiles, boolean clearBuffer, int layoutWidth, int layoutHeight ) {
        this.buffered = buffered;
        this.layerWidth = layoutWidth;
        this.layerHeight = layoutHeight;
        if ( buffered && this.bufferImage == null ) {
            this.bufferImage = GameCanvasBase.instance.createImage( layoutWidth, layoutHeight, clearBuffer, 0 );
            this.bufferGraphics = this.bufferImage.getGraphics();
        }
        this.clearBuffer = buffered && clearBuffer;
        this.keepTiles = keepTiles;
    }
}
