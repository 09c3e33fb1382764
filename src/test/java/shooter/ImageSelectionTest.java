/*
 * Checks ImageSelection built from the path of a PNG file: which flavours it offers and in what
 * order, that any other flavour raises UnsupportedFlavorException, and that once the file is
 * deleted the image flavour fails while the string flavour still returns the path.
 */
package shooter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageSelectionTest {

    @Test
    public void offersThreeFlavoursAndKeepsThePathOnceTheFileIsGone() throws Exception {
        File f = File.createTempFile("img", ".png");
        // Writes a real 2 by 2 PNG so the file exists when the selection is built.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", f);
        ImageSelection selection = new ImageSelection(f.getAbsolutePath());

        assertArrayEquals(new DataFlavor[]{DataFlavor.javaFileListFlavor, DataFlavor.imageFlavor,
                DataFlavor.stringFlavor}, selection.getTransferDataFlavors());
        assertFalse(selection.isDataFlavorSupported(DataFlavor.allHtmlFlavor));
        assertUnsupported(selection, DataFlavor.allHtmlFlavor);

        assertTrue(f.delete());
        // With the file gone, asking for the image raises UnsupportedFlavorException instead of
        // returning a value.
        assertUnsupported(selection, DataFlavor.imageFlavor);
        assertEquals(f.getAbsolutePath(), selection.getTransferData(DataFlavor.stringFlavor));
    }

    private static void assertUnsupported(ImageSelection selection, DataFlavor flavor) throws Exception {
        try {
            selection.getTransferData(flavor);
            // Reached only if getTransferData returned normally; the empty catch block is what
            // lets the test pass.
            fail("no UnsupportedFlavorException for " + flavor);
        } catch (UnsupportedFlavorException expected) {
        }
    }
}
