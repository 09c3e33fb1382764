package shooter;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * This class is used to hold an image while on the clipboard.
 */
public class ImageSelection implements Transferable {

    private static Logger logger = Logger.getLogger(ImageSelection.class.getName());
    private final String filename;

    /**
     * Puts the file to the clipboard - also handles file to image conversion.
     * @param filename
     */
    public static void copyImageToClipboard(String filename) {
        // Passes no clipboard owner, so nothing is notified when other contents replace this one.
        ImageSelection imageSelection = new ImageSelection(filename);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        toolkit.getSystemClipboard().setContents(imageSelection, null);
    }

    /**
     * Creates a Transferable capable of transferring the image stored in the specified file.
     */
    public ImageSelection(String filename) {
        this.filename = filename;
    }

    /**
     * Returns the image, the file name or the file list as the data.
     *
     * @param flavor the flavor the data should be returned in
     * @return the data represented by this Transferable object in the given flavor
     * @exception UnsupportedFlavorException if this flavor is not supported or the image cannot be read
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (flavor.equals(DataFlavor.imageFlavor)) {
            try {
                // Read from disk on every request. An unreadable or removed file is reported as an
                // unsupported image flavor.
                return ImageIO.read(new File(filename));
            } catch (IOException e) {
                logger.log(Level.FINE, e.getMessage(), e);
                throw new UnsupportedFlavorException(DataFlavor.imageFlavor);
            }
        } else if (flavor.equals(DataFlavor.stringFlavor)) {
            // Pasting into a text field inserts the path.
            return filename;
        } else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
            // A one-element list, so file-list targets receive the PNG file itself.
            return Collections.singletonList(new File(filename));
        }
        throw new UnsupportedFlavorException(flavor);
    }

    /**
     * Returns true if the specified formats are supported.
     *
     * @param flavor the flavor to check for
     * @return true for the file list, image and string flavors, otherwise false
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        if (flavor.equals(DataFlavor.javaFileListFlavor) || flavor.equals(DataFlavor.imageFlavor) || flavor.equals(DataFlavor.stringFlavor)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the flavors this transferable is capable of transferring the data
     * in.
     *
     * @return the flavors supported by this Transferable object
     */
    public DataFlavor[] getTransferDataFlavors() {
        // Listed in order of preference, file list first. This must match isDataFlavorSupported.
        return new DataFlavor[]{DataFlavor.javaFileListFlavor, DataFlavor.imageFlavor, DataFlavor.stringFlavor};
    }
}
