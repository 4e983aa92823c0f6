import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The bounds that the scene places and culls an animated sprite by, from its part library. */
public class SpritesTest {

    /** Layer 0 is a 4 x 3 frame, layers 1 and 512 a 7 x 5 one; item n shows layer 0, 1 or 512. */
    static PartLibrary library() {
        SpriteFrame small = new SpriteFrame(), large = new SpriteFrame();
        small.drawWidth = 4;
        small.drawHeight = 3;
        large.drawWidth = 7;
        large.drawHeight = 5;
        PartLibrary library = new PartLibrary();
        library.setFrames(new SpriteFrame[] {small, large});
        library.layerParts = new int[] {0, 1 << 22};
        library.layerInfo = new int[513];
        library.layerInfo[0] = 1;
        library.layerInfo[1] = 1 << 16 | 1;
        library.layerInfo[512] = 1 << 16 | 1;
        library.itemInfo = new int[] {1, 1 << 16 | 1, 2 << 16 | 1};
        library.itemParts = new int[] {0, 1 << 22, 512 << 22};
        library.itemTags = new byte[3];
        return library;
    }

    @Test
    public void anItemFindsItsLayerAbove511() {
        int[] box = new int[4];
        library().getItemBounds(2, 0, box);
        assertArrayEquals(new int[] {0, 0, 7, 5}, box);
    }

    @Test
    public void aNewSequenceBringsItsOwnBounds() {
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.setSheet(library());
        sprite.setSequence(0);
        assertEquals(4, sprite.getWidth(0));
        sprite.setSequence(1);
        assertEquals(7, sprite.getWidth(0));
        assertEquals(5, sprite.getHeight(0));
    }
}
