/*
 * At construction, one DropListener is installed on the target and, recursively, on every
 * component inside it, so components added later get none. While a drag is in progress, dragEnter
 * and dragOver ask the Listener through accept() and switch the target's border. On drop, the file
 * list is read and passed to filesDropped() when accept() agrees. The only mutable state is
 * normalBorder, the border that was in place before the drag border replaced it.
 */
package com.ralvenex.pdmgui.presentation;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Makes a component and all components inside it accept files dropped from the desktop. While
 * acceptable files are dragged over it, the component shows the drag border (if one is given).
 */
public class FileDrop {

    /** Receives the dropped files and decides which drops are welcome. */
    public interface Listener {
        /**
         * Called only on drop, with a non-null file list that accept() approved.
         */
        void filesDropped(File[] files);

        /**
         * Called on every dragEnter and dragOver event whenever the list can already be read, and
         * once more on drop.
         */
        boolean accept(File[] files);
    }

    private static final Logger logger = Logger.getLogger(FileDrop.class.getName());

    private final Component target;

    private final Border dragBorder;

    private final Listener listener;

    /**
     * Saved when the drag border goes on and restored when it comes off. It is null until the
     * first drag.
     */
    private Border normalBorder;

    public FileDrop(Component target, Border dragBorder, Listener listener) {
        this.target = target;
        this.dragBorder = dragBorder;
        this.listener = listener;
        makeDropTarget(target, new DropListener());
    }

    /** The same drop listener is set on the component and on every component it contains. */
    private void makeDropTarget(Component component, DropListener dropListener) {
        // The true argument makes the drop target active at once. ACTION_COPY limits the accepted
        // action to copying.
        new DropTarget(component, DnDConstants.ACTION_COPY, dropListener, true);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                makeDropTarget(child, dropListener);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static File[] getFiles(Transferable transferable) {
        try {
            // Any failure, such as an unsupported flavour, data not yet readable or an I/O error,
            // gives null instead of an exception. Callers treat null as "list not known yet".
            List<File> list = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
            return list.toArray(new File[list.size()]);
        } catch (Exception e) {
            logger.log(Level.FINE, "Dragged data holds no file list", e);
            return null;
        }
    }

    private void showDragBorder(boolean show) {
        if (dragBorder == null || !(target instanceof JComponent)) {
            return;
        }
        JComponent component = (JComponent) target;
        // The identity check keeps a repeated show from saving the drag border as the normal one,
        // which would leave the drag border on after the drag.
        if (show && component.getBorder() != dragBorder) {
            normalBorder = component.getBorder();
            component.setBorder(dragBorder);
        } else if (!show && component.getBorder() == dragBorder) {
            component.setBorder(normalBorder);
        }
    }

    private class DropListener extends DropTargetAdapter {

        /**
         * Runs for every enter and over event, so the border follows each decision. A list that
         * cannot be read yet is accepted on the flavour alone, while a readable list that accept()
         * refuses is rejected.
         */
        private void check(DropTargetDragEvent event) {
            boolean fileList = event.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            File[] files = fileList ? getFiles(event.getTransferable()) : null;
            // Files dragged from another program can be read only on drop; until then the flavour decides.
            if (fileList && (files == null || listener.accept(files))) {
                event.acceptDrag(DnDConstants.ACTION_COPY);
                showDragBorder(true);
            } else {
                event.rejectDrag();
                showDragBorder(false);
            }
        }

        @Override
        public void dragEnter(DropTargetDragEvent event) {
            check(event);
        }

        @Override
        public void dragOver(DropTargetDragEvent event) {
            check(event);
        }

        @Override
        public void dragExit(DropTargetEvent event) {
            showDragBorder(false);
        }

        public void drop(DropTargetDropEvent event) {
            // The border is reset first, so it comes off however the drop ends.
            showDragBorder(false);
            if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                event.rejectDrop();
                return;
            }
            // The drop is accepted before the transfer data is read. dropComplete then reports
            // success whenever a list was read, even when accept() turned it down.
            event.acceptDrop(DnDConstants.ACTION_COPY);
            File[] files = getFiles(event.getTransferable());
            if (files != null && listener.accept(files)) {
                listener.filesDropped(files);
            }
            event.dropComplete(files != null);
        }
    }
}
