/*
 * Measures and draws text with a bitmap font when one is set, or with a MIDP system font
 * otherwise. The bitmap font is a set of sprite frames looked up by character code. Several of its
 * frames double as settings through their metric fields: frame 0 gives the line height, 1 the
 * baseline, and 2 the width used for characters with no frame. Frame 3 is a marker that makes
 * setGlyphs rewrite the table once, and frame 6 selects aligning by advance instead of ink width.
 * setFontIndex always drops the bitmap font, so setGlyphs must be called after it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer {

    private Font font;
    private SpriteFrame[] glyphs;
    private boolean useColor;
    private int color;
    private int fontIndex;

    private static byte[] fontStyles;
    /**
     * Shared by every instance; drawString and charWidth fill it before drawing or measuring, and
     * it only grows.
     */
    private static char[] charBuffer;

    public TextRenderer() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontIndex = 1;
    }

    private int getExtraSpacing() {
        // A nonzero metric on frame 6 makes aligned drawing measure by advance.
        return glyphs != null ? glyphs[6].metric : 0;
    }

    private int getGlyphLeft(char[] chars, int offset) {
        short left = 0;
        // Gives the first character's left offset, or 0 when that character has no frame or the
        // offset is past the end.
        if (glyphs != null && offset < chars.length) {
            SpriteFrame g = findGlyph(chars[offset]);
            if (g != null) {
                left = g.originX;
            }
        }
        return left;
    }

    private int measureAligned(char[] chars, int offset, int count, int left) {
        if (glyphs != null) {
            int limit = count + offset;
            int width = 0;
            int penX = 0;
            while (offset < limit) {
                SpriteFrame g = findGlyph(chars[offset]);
                if (g != null) {
                    // The width ends at the right edge of the last character that has a frame; a
                    // missing character only moves the pen. Example: a frame with origin 0, width
                    // 4 and advance 5 gives 4, and a next frame with origin 1 and width 5 gives 5
                    // + 1 + 5 = 11.
                    width = penX + (g.originX + g.drawWidth);
                    penX += g.advance;
                } else {
                    penX += glyphs[2].metric;
                }
                offset++;
            }
            // A negative left offset on the first character widens the result: a left offset of -1
            // turns 11 into 12.
            return left < 0 ? width - left : width;
        }
        return measure(chars, offset, count);
    }

    private void copyChars(String text, int offset, int count) {
        ensureCharBuffer(count);
        text.getChars(offset, offset + count, charBuffer, 0);
    }

    private void ensureCharBuffer(int size) {
        if (charBuffer == null || charBuffer.length < size) {
            charBuffer = new char[size];
        }
    }

    public static TextRenderer create(int fontType, int color) {
        TextRenderer tr = new TextRenderer();
        tr.setFontIndex(fontType);
        tr.setColor(color);
        return tr;
    }

    public boolean hasExtraSpacing() {
        return getExtraSpacing() != 0;
    }

    public int measure(char[] chars, int offset, int count) {
        if (glyphs != null) {
            int width = 0;
            int limit = count + offset;
            while (offset < limit) {
                SpriteFrame g = findGlyph(chars[offset]);
                // Sums advances, with frame 2's metric standing in for characters that have no
                // frame.
                width += g != null ? g.advance : glyphs[2].metric;
                offset++;
            }
            return width;
        }
        int width;
        if (count != 0 && font != null) {
            width = font.charsWidth(chars, offset, count);
        } else {
            width = 0;
        }
        return width;
    }

    public SpriteFrame findGlyph(char ch) {
        SpriteFrame res = null;
        if (glyphs != null) {
            int lo = 0;
            int hi = glyphs.length - 1;
            while (lo <= hi) {
                // Addition binds before the shift, so this is the midpoint. The search needs
                // frames sorted by ascending cellX and stops at the first exact match.
                int mid = lo + hi >> 1;
                char c = (char) glyphs[mid].cellX;
                if (c < ch) {
                    lo = mid + 1;
                } else if (c <= ch) {
                    res = glyphs[mid];
                    break;
                } else {
                    hi = mid - 1;
                }
            }
        }
        return res;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        int len = text.length();
        copyChars(text, 0, len);
        drawChars(g, charBuffer, 0, len, x, y, anchor);
    }

    public void drawChars(Graphics g, char[] chars, int offset, int count, int x, int y, int anchor) {
        // Vertical anchors move y up to the top edge; TOP, or no vertical bit at all, leaves y as
        // it is.
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= getBaselinePosition();
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        }
        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
            int xShift = getGlyphLeft(chars, offset);
            // anchor & 1 is the HCENTER bit: a width of 40 moves x left by 20 when centred and by
            // 40 when right-aligned.
            x -= (hasExtraSpacing() ? measure(chars, offset, count) : measureAligned(chars, offset, count, xShift)) >> (anchor & 1);
        }
        // Bitmap glyphs are drawn from the atlas, so the colour setting has no effect on them.
        if (glyphs != null) {
            int endIdx = count + offset;
            while (offset < endIdx) {
                SpriteFrame sf = findGlyph(chars[offset]);
                if (sf != null) {
                    sf.drawAt(g, x, y, 0);
                    x += sf.advance;
                } else {
                    x += glyphs[2].metric;
                }
                offset++;
            }
            return;
        }
        if (count == 0 || font == null) {
            return;
        }
        if (g.getFont() != font) {
            g.setFont(font);
        }
        int prevColor = 0;
        // Only the RGB part is compared, and it is restored after drawing, so g's previous colour
        // survives the call.
        if (useColor) {
            prevColor = g.getColor() & 0x00FFFFFF;
            if (prevColor != color) {
                g.setColor(color);
            }
        }
        g.drawChars(chars, offset, count, x, y, Graphics.LEFT | Graphics.TOP);
        if (useColor && prevColor != color) {
            g.setColor(prevColor);
        }
    }

    void setColor(int color) {
        this.color = color & 0x00FFFFFF;
        useColor = true;
    }

    public void setFontIndex(int type) {
        // Cleared before the early return, so even an unchanged index falls back to the system
        // font.
        glyphs = null;
        // The constructor starts at index 1 with a plain medium system font, so asking for 1 keeps
        // that font.
        if (fontIndex == type) {
            return;
        }
        fontIndex = type;
        if (fontStyles == null) {
            fontStyles = new byte[6];
            fontStyles[0] = 8;
            fontStyles[2] = 16;
            fontStyles[3] = 9;
            fontStyles[4] = 1;
            fontStyles[5] = 17;
        }
        // Each style byte packs face (0x60), style (7) and size (0x18) in MIDP's font constant
        // bits. For example, 8 is a plain small system font, and slot 1, left at 0, is plain
        // medium. An index outside 0 to 5 throws.
        int style = fontStyles[type];
        font = Font.getFont(style & 0x60, style & 7, style & 0x18);
        // Faces 0, 32 and 64 are tried in turn, skipping the face that failed, until one yields a
        // font.
        if (font == null) {
            int fs = style & 0x60;
            int f = 0;
            while (f <= 64) {
                if (f != fs) {
                    font = Font.getFont(f, style & 7, style & 0x18);
                    if (font != null) {
                        break;
                    }
                }
                f += 32;
            }
        }
    }

    public int charWidth(char ch) {
        ensureCharBuffer(1);
        charBuffer[0] = ch;
        return measure(charBuffer, 0, 1);
    }

    public void setGlyphs(SpriteFrame[] glyphs) {
        this.glyphs = glyphs;
        if (this.glyphs == null) {
            return;
        }
        // A metric of 255 on frame 3 marks an encoded table. It is cleared first, so the rewrite
        // runs only once for a given array.
        if (glyphs[3].metric == 255) {
            glyphs[3].metric = 0;
            short code = 0;
            for (int i = 0; i < glyphs.length; i++) {
                SpriteFrame g = glyphs[i];
                // Each frame's originX and originY hold a delta that is added to a running
                // character code. The real origin is taken from cellX and cellY, and the code is
                // stored in cellX for findGlyph. Deltas of 32 and then 1 give codes 32 and 33.
                code = (short) (code + ((g.originX << 8) + (g.originY & 255)));
                g.originX = g.cellX;
                g.originY = g.cellY;
                g.cellX = code;
            }
        }
    }

    public int getBaselinePosition() {
        return glyphs != null ? glyphs[1].metric : font != null ? font.getBaselinePosition() : 0;
    }

    public int getHeight() {
        return glyphs != null ? glyphs[0].metric : font != null ? font.getHeight() : 0;
    }
}
