/*
 * Plays a frame sequence taken from a PartLibrary sheet and moves the sprite by each frame's
 * packed offset. setSequence unpacks the sequence's frame count, first frame and loop count, then
 * loads frame 0. advance spends time across frame durations, wraps or stops when loops run out,
 * interpolates offsets, and adds the change to x/y, mirrored or swapped by flip. paint draws
 * lastFrame and resets shownPriority, so the priorities decide which passed frame is drawn between
 * paints. setSheet must run before setSequence or any reading of the sheet.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends SpriteBase {
    public byte flip;
    public short x;
    public short y;
    public short prevX;
    public short prevY;
    private PartLibrary sheet;
    private short sequence = -1;
    private char frameCount;
    private char firstFrame;
    private char elapsed;
    private short frameIndex;
    private short lastFrame;
    private short prevOffsetX;
    private short prevOffsetY;
    public byte mode = -1;
    private byte loopsLeft;
    private byte shownPriority;
    private LayerView cachedSequenceView;

    public AnimatedSprite() {}

    @Override
    public int getX(int transform) {
        return this.getSequenceView().getX(transform);
    }

    @Override
    public int getY(int transform) {
        return this.getSequenceView().getY(transform);
    }

    @Override
    public int getWidth(int transform) {
        return this.getSequenceView().getWidth(transform);
    }

    @Override
    public int getHeight(int transform) {
        return this.getSequenceView().getHeight(transform);
    }

    @Override
    public int collectBounds(int transform, Sprite[] sinks, int group) {
        // With no frames loaded nothing is written and 0 is returned; otherwise the sheet fills
        // sinks from the drawn frame's image.
        return this.frameCount > 0 ? this.sheet.fillParts(this.getImageIndex(), transform, sinks, group) : 0;
    }

    public int collect(Sprite[] sinks, int group) {
        return this.collectBounds(this.flip, sinks, group);
    }

    public void setSheet(PartLibrary sheet) {
        this.sheet = sheet;
    }

    @Override
    public void drawAt(Graphics g, int dx, int dy, int transform) {
        // The position shift and the XOR on flip are undone after painting; XOR-ing the same
        // transform twice restores the original flip.
        this.x += dx;
        this.y += dy;
        this.flip ^= transform;
        this.paint(g);
        this.x -= dx;
        this.y -= dy;
        this.flip ^= transform;
    }

    public void setSequence(int sequence) {
        this.sequence = (short)sequence;
        // The view belongs to the old sequence, so it is dropped and rebuilt lazily by
        // getSequenceView.
        this.cachedSequenceView = null;
        int info = this.sheet.itemInfo[sequence];
        // Packed info: the low 10 bits are the frame count, the top 16 bits are the first frame's
        // index in itemParts, and bits 10..15 are a signed loop count. A negative count never
        // reaches zero in advance, and zero means stopped.
        this.frameCount = (char)(info & 1023);
        this.firstFrame = (char)(info >>> 16);
        this.loopsLeft = (byte)(info << 16 >> 26);
        this.loadFrame(0);
        // Cleared after loadFrame so the first advance moves the sprite by frame 0's full offset.
        this.prevOffsetX = 0;
        this.prevOffsetY = 0;
    }

    public void loadFrame(int frame) {
        int info = this.sheet.itemParts[this.firstFrame + frame];
        this.elapsed = 0;
        // Frame parts: bits 12..21 hold a signed 10-bit X offset, bits 2..11 a signed Y offset,
        // the top 10 bits the image, and the low 2 bits an interpolation flag.
        this.prevOffsetX = (short)(info << 10 >> 22);
        this.prevOffsetY = (short)(info << 20 >> 22);
        this.frameIndex = (short)frame;
        this.lastFrame = this.frameIndex;
        this.shownPriority = (byte)(this.sheet.itemTags[this.firstFrame + this.lastFrame] >> 6 & 3);
    }

    public boolean advance(int time) {
        boolean running = false;
        // A stopped sequence only records the current position, so getDeltaX and getDeltaY report
        // zero.
        if (this.loopsLeft == 0) {
            this.prevX = this.x;
            this.prevY = this.y;
        } else if (this.frameCount != 0) {
            time += this.elapsed;
            // frame that gets drawn: the last one passed whose priority is not below the current one
            short shownFrame = this.frameIndex;

            int duration;
            // The low 6 bits of a frame's tag pick its duration from frameDurations. Bits 6..7 hold
            // a 0..3 priority.
            while (time >= (duration = this.sheet.frameDurations[this.sheet.itemTags[this.firstFrame + this.frameIndex] & 63])) {
                time -= duration;
                this.frameIndex++;
                if (this.frameIndex == this.frameCount) {
                    if (this.loopsLeft > 0 && --this.loopsLeft == 0) {
                        --this.frameIndex;
                        // On the final loop the sprite holds the last frame, and time is set to
                        // its full duration.
                        time = duration;
                        break;
                    }

                    this.frameIndex = 0;
                    // On a wrap the last frame's offset is subtracted, so frame 0's offsets
                    // continue from where the loop ended instead of jumping back.
                    int lastInfo = this.sheet.itemParts[this.firstFrame + (this.frameCount - 1)];
                    this.prevOffsetX -= lastInfo << 10 >> 22;
                    this.prevOffsetY -= lastInfo << 20 >> 22;
                }

                int priority = this.sheet.itemTags[this.firstFrame + this.frameIndex] >> 6 & 3;
                // shownPriority holds the highest priority reached since the last paint. A passed
                // frame of equal or higher priority becomes the drawn one, and priority 3 stops the
                // catch-up at once.
                if (this.shownPriority <= priority) {
                    this.shownPriority = (byte)priority;
                    shownFrame = this.frameIndex;
                    if (priority == 3) {
                        break;
                    }
                }
            }

            int info = this.sheet.itemParts[this.firstFrame + this.frameIndex];
            int offsetX = info << 10 >> 22;
            int offsetY = info << 20 >> 22;
            // Not done once stopped, or on the last frame of the final loop, since there is no
            // following frame to move toward.
            if ((info & 3) > 0 && this.loopsLeft != 0 && (this.frameIndex + 1 != this.frameCount || this.loopsLeft != 1)) {
                // interpolate toward the next frame's offset; when wrapping, frame 0 continues from the current offset
                int baseX;
                int baseY;
                int next;
                if (this.frameIndex + 1 == this.frameCount) {
                    baseX = offsetX;
                    baseY = offsetY;
                    next = 0;
                } else {
                    baseX = 0;
                    baseY = 0;
                    next = this.frameIndex + 1;
                }
                int nextInfo = this.sheet.itemParts[this.firstFrame + next];
                // progress is a 12-bit fraction of the frame. With time 5 and duration 20 it is
                // 1024 (a quarter), so moving from offset 0 toward 8 gives 8*1024>>12 = 2.
                int progress = (time << 12) / duration;
                offsetX += (baseX + (nextInfo << 10 >> 22) - offsetX) * progress >> 12;
                offsetY += (baseY + (nextInfo << 20 >> 22) - offsetY) * progress >> 12;
            }

            // Only the change since the offset applied last time is added to the position.
            int moveX = offsetX - this.prevOffsetX;
            int moveY = offsetY - this.prevOffsetY;
            this.elapsed = (char)time;
            this.prevOffsetX = (short)offsetX;
            this.prevOffsetY = (short)offsetY;
            this.lastFrame = shownFrame;
            this.prevX = this.x;
            this.prevY = this.y;
            if (this.flip == 0) {
                this.x += moveX;
                this.y += moveY;
            } else if ((this.flip & 4) == 0) {
                this.x += (this.flip & 2) == 0 ? moveX : -moveX;
                this.y += (this.flip & 1) == 0 ? moveY : -moveY;
            } else {
                this.x += (this.flip & 1) == 0 ? moveY : -moveY;
                this.y += (this.flip & 2) == 0 ? moveX : -moveX;
            }

            running = this.loopsLeft != 0;
        }

        return running;
    }

    public void setX(int value) {
        this.x = (short)value;
    }

    public void setY(int value) {
        this.y = (short)value;
    }

    public void setFlip(int value) {
        this.flip = (byte)value;
    }

    public int getSequence() {
        return this.sequence;
    }

    public int getSequenceTime() {
        // Adds the durations of the frames before the current one to the time spent in it. Earlier
        // loops are not counted.
        int total = this.elapsed;
        if (this.frameCount > 0) {
            for(int frame = this.frameIndex - 1; frame >= 0; --frame) {
                total += this.sheet.frameDurations[this.sheet.itemTags[this.firstFrame + frame] & 63];
            }
        }

        return total;
    }

    public int getFrameIndex() {
        return this.frameIndex;
    }

    public LayerView getSequenceView() {
        if (this.cachedSequenceView == null) {
            this.cachedSequenceView = this.sheet.getItemView(this.sequence);
        }

        return this.cachedSequenceView;
    }

    public int getDeltaX() {
        return this.x - this.prevX;
    }

    public int getDeltaY() {
        return this.y - this.prevY;
    }

    public int getImageIndex() {
        // The drawn frame is lastFrame, which can lag frameIndex when a lower-priority frame was
        // passed over.
        return this.sheet.itemParts[this.firstFrame + this.lastFrame] >>> 22;
    }

    public LayerView getImageFrame() {
        return this.sheet.getLayer(this.getImageIndex());
    }

    @Override
    public void paint(Graphics g) {
        if (this.sheet != null && this.frameCount != 0) {
            int image = this.sheet.itemParts[this.firstFrame + this.lastFrame] >>> 22;
            this.sheet.paintLayer(g, image, this.x, this.y, this.flip);
            // Resetting the priority lets any frame passed after this paint become the next one
            // drawn.
            this.shownPriority = 0;
        }

    }
}
