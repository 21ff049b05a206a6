/*
 * Represents one drawable map object with a screen position and a derived axis-aligned box used
 * for collision. Objects come from a level stream, from a tile id, or from a bare point and size;
 * the stream constructor reads the position, computes a base point, loads the image and then fills
 * the box from a per-id table resource. save and load handle a fixed sequence of fields that must
 * stay in the same order, and move shifts the position and rebuilds the box.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public String label; 
    public int spriteId;
    public int[] frames;
    public int frame;
    public int index;

    public int x;
    public int y;
    public int worldX;
    public int worldY;
    public int left;
    public int top;
    public int right;
    public int anchorX;
    public int anchorY;

    public int baseX;
	public int baseY;
	public int width;
	public int height;
	public int halfWidth;
	public int halfHeight;
    public int bottom;

    public boolean locked;
    public boolean hidden;
    public boolean solid;

    public boolean active;
    public boolean visible;
    public boolean flipped;
    public boolean animated;
    public boolean looping;
    public boolean mirrored;
	public boolean hasFrame;
	public boolean hasAnchor;

    public Sprite next;
    public Image image;

	/**
	 * Field order here must match load exactly; coordinates are written as 16-bit shorts, so
	 * values outside -32768 to 32767 do not survive a round trip.
	 */
	public final void save(DataOutputStream dos) throws Exception {
        dos.writeBoolean(label == null);
        dos.writeByte(spriteId);
        dos.writeBoolean(animated);
        dos.writeBoolean(hasAnchor);
        dos.writeBoolean(mirrored);
        dos.writeBoolean(visible);
        dos.writeBoolean(hasFrame);
        dos.writeBoolean(flipped);
        dos.writeInt(frame);

        dos.writeShort(x);
        dos.writeShort(y);
        dos.writeShort(worldX);
        dos.writeShort(worldY);
        dos.writeShort(left);
        dos.writeShort(top);
        dos.writeShort(right);
        dos.writeShort(bottom);
    }

    /**
     * Reads fields in the order save writes them; the image is reloaded only when the stored id
     * differs from the current one, so loading the same id keeps the existing image.
     */
    public final void load(DataInputStream dis) throws Exception {
        if (dis.readBoolean()) {
            label = null;
        }
		int newId = dis.readByte();
        animated = dis.readBoolean();
        hasAnchor = dis.readBoolean();
        mirrored = dis.readBoolean();
        visible = dis.readBoolean();
        hasFrame = dis.readBoolean();
        flipped = dis.readBoolean();
        frame = dis.readInt();        
		x = dis.readShort();
        y = dis.readShort();
        worldX = dis.readShort();
        worldY = dis.readShort();
        left = dis.readShort();
        top = dis.readShort();
        right = dis.readShort();
        bottom = dis.readShort();
		if (newId != spriteId) {
			image = GameCanvas.loadImage("/sprites", newId);
			spriteId = newId;
		}
    }

    public Sprite(int id) {
        frames = new int[] {
            id
        };
    }

    public Sprite(int x, int y, int halfWidth, int halfHeight) {
        init(x, y, halfWidth, halfHeight);
    }

    /**
     * Reads one object record whose layout depends on flag bits, so every conditional read below
     * must stay in this order. The low ten bits of the first short give the id, 0 to 1023, and
     * each id's image is loaded once into the shared array.
     */
    public Sprite(DataInputStream dis, Image images[], int index) throws Exception {
        this.index = index;
        short flags = dis.readShort();
        spriteId = flags & 0x3ff;

        int extraFlags = 0;
        if ((flags & 0x1000) != 0) {
            extraFlags = dis.readByte();
        }

        x = dis.readShort();
        // y is shifted by 32 before the base point is computed, so baseY and the box both include
        // that offset.
        y = dis.readShort() + 32;
        // The shift applies to the whole sum and rounds down: x 100 and y 0 give baseX 70 and baseY
        // -71.
        baseX = x * 46341 + y * 46341 >> 16;
        baseY = x * -46341 + y * 46341 >> 16;

        if ((flags & 0x8000) != 0) {
            mirrored = true;
        }
        // Ids 42 and 44 take a fixed 15 by 15 size and no image, so paint draws nothing for them.
        if (spriteId == 42 || spriteId == 44) {
            width = height = 15;
        } else {
            if (images[spriteId] == null) {
                images[spriteId] = GameCanvas.loadImage("/sprites", spriteId);
            }
            image = images[spriteId];
            width = image.getWidth();
            height = image.getHeight();
        }
        if ((extraFlags & 4) != 0) {
            locked = true;
        }
        if ((extraFlags & 8) != 0) {
            hidden = true;
        }
        // The byte guarded by bit 2 is consumed only to keep the stream aligned.
        if ((extraFlags & 2) != 0) {
            dis.readByte();
        }
        if ((flags & 0x4000) != 0) {
            label = GameCanvas.getString(dis.readShort() - 10);
        }
        if ((flags & 0x2000) != 0) {
            animated = true;
            looping = dis.readBoolean();
            // read returns the count unsigned, 0 to 255, while each frame index is a signed byte.
            frames = new int[dis.read()];
            for (int i = 0; i < frames.length; i++) {
                int frame = dis.readByte();
                frames[i] = frame;
                GameCanvas.getString(174 + frame * 2);
                GameCanvas.getString(175 + frame * 2);
            }

        }
        if ((extraFlags & 1) != 0) {
            hasAnchor = true;
            anchorX = dis.readByte();
            anchorY = dis.readByte();
        }
        // A frame set by flag 0x800 is replaced when flag 0x400 is also set; that byte's top bit
        // becomes flipped and its low seven bits the frame, so 0x83 gives frame 3 flipped.
        frame = (flags & 0x800) != 0 ? dis.readShort() : -1;
        if ((flags & 0x400) != 0) {
            frame = dis.readByte();
            hasFrame = true;
            flipped = (frame & 0x80) != 0;
            frame &= 0x7f;
        }
        // 0x6400 combines the label, animation and frame-byte flags; any of them, an anchor, or id
        // 7 makes the object solid.
        solid = ((flags & 0x6400) != 0) || hasAnchor || spriteId == 7;
        updateTransform();
        if (spriteId == 44) {
            // With all four edges equal, overlaps is true for this sprite only when the other box
            // contains that single value on both axes.
            right = left = top = bottom = 123456;
        }
    }

    /**
     * Builds a tile object: the id's upper bits pick the image in /tiles and its lowest bit
     * selects mirroring, so id 9 uses image 4 mirrored. No box is computed here.
     */
    public Sprite(int id, Image images[], int worldX, int worldY) throws Exception {
        spriteId = id;
        int imgIndex = spriteId >> 1;
        if (images[imgIndex] == null) {
            images[imgIndex] = GameCanvas.loadImage("/tiles", imgIndex);
        }
        mirrored = (spriteId & 1) == 1;
        image = images[imgIndex];
        x = worldX;
        y = worldY;
    }

    /**
     * Fills the box from the /n/bb resource, which holds four bytes per id: offset x, offset y,
     * then two size bytes scaled by 78643 and shifted by 16, so a size byte of 10 becomes 11. Any
     * exception, including a missing resource, leaves the box fields as they were.
     */
    private void updateTransform() {
        try {
            InputStream is = getClass().getResourceAsStream("/n/bb");
            // skip the 4-byte bounding box entries of the preceding sprites
            for (int i = 0; i < spriteId; i++) {
                is.read();
                is.read();
                is.read();
                is.read();
            }
            int minX = is.read();
            int minY = is.read();
            halfWidth =( is.read() * 78643) >> 16;
            halfHeight =( is.read() * 78643) >> 16;
            is.close();
            // For a mirrored image the x offset is measured from the opposite edge and the two
            // extents swap.
            if (mirrored) {
                minX = width - minX;
                int temp = halfWidth;
                halfWidth = halfHeight;
                halfHeight = temp;
            }
            // The offset goes through the same scaled sum and difference as the base point and is
            // added to it.
            left = baseX + ((minX * 46341 + minY * 46341) >> 16);
            top = baseY + ((minX * -46341 + minY * 46341) >> 16);
            bottom = top + halfHeight;
            right = left + halfWidth;
            worldX = x + minX;
            worldY = y + minY;
        } catch (Exception e) {
        }
    }

    /**
     * Anchor 0 places the image's top-left corner at x, y; mirrored images are drawn through a
     * DirectGraphics horizontal flip.
     */
    public final void paint(Graphics g) {
        if (image != null) {
            if (mirrored) {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                dg.drawImage(image, x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                g.drawImage(image, x, y, 0);
            }
        }
    }

    /**
     * Shifts both positions by the same delta and rebuilds the box from the shifted world point;
     * since that point already includes the table offset, a box that came from updateTransform
     * keeps its place up to rounding.
     */
    public final void move(int dx, int dy) {
        x += dx;
        y += dy;
        worldX += dx;
        worldY += dy;
        left = worldX * 46341 + worldY * 46341 >> 16;
        top = worldX * -46341 + worldY * 46341 >> 16;
        bottom = top + halfHeight;
        right = left + halfWidth;
    }

    /**
     * Sets up a box for a bare point and size, scaling the sizes the same way as updateTransform.
     */
    private void init(int x, int y, int halfWidth, int halfHeight) {
        left = x + (x * 46341 + y * 46341 >> 16);
        top = y + (x * -46341 + y * 46341 >> 16);
        this.halfWidth = halfWidth * 78643 >> 16;
        this.halfHeight = halfHeight * 78643 >> 16;
        worldX = x;
        worldY = y;
    }

    /**
     * Edges compare inclusively, so boxes that only touch, such as right 10 against left 10, count
     * as overlapping.
     */
    public final boolean overlaps(Sprite spr) {
        return right >= spr.left && left <= spr.right && bottom >= spr.top && top <= spr.bottom;
    }

}
