/*
 * Places an image on the system clipboard, wrapped in a Transferable that offers it only as an
 * image.
 */
package com.ralvenex.pdmgui.presentation;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

/**
 * Puts an image on the system clipboard, so it can be pasted into other programs.
 */
public class CopyImageToClipboard {

    public void CopyImage(BufferedImage image) {
        // Replaces whatever the clipboard held; with a null owner, this code is not told when
        // another program takes the clipboard over.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
    }

    /** Offers the image in the image flavor only. */
    private static class ImageSelection implements Transferable {

        private final Image image;

        ImageSelection(Image image) {
            this.image = image;
        }

        public DataFlavor[] getTransferDataFlavors() {
            // The image flavor is the only one offered, so targets that accept only text get
            // nothing.
            return new DataFlavor[] { DataFlavor.imageFlavor };
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                // Required by the Transferable contract for any flavor that is not offered.
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }
}
