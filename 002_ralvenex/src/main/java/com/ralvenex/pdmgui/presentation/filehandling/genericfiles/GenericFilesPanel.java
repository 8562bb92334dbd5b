/*
 * Panel that lists the generic files held by the GenericFileManager, built on FileHandlerPanel
 * with a GenericFilesTableModel over the same manager. Adding goes through the generic-file import
 * dialog, and deleting goes to the manager by file name. Every item may be deleted.
 */
package com.ralvenex.pdmgui.presentation.filehandling.genericfiles;

import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.genericfiles.GenericFile;
import com.ralvenex.pdmgui.model.genericfiles.GenericFileManager;
import com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;

import java.io.File;

public class GenericFilesPanel extends FileHandlerPanel<GenericFile> {
	private static final long serialVersionUID = 3298460940772437779L;
	private GenericFileManager genericFileManager;
	private BaselineManager baselineManager;

	public GenericFilesPanel(GenericFileManager genericFileManager, BaselineManager baselineManager) {
		super(new GenericFilesTableModel(genericFileManager));
		this.genericFileManager = genericFileManager;
		this.baselineManager = baselineManager;
	}

	@Override
	protected Transaction<File[]> addItems() {
		return FileImportDialog.importGenericFiles(this, genericFileManager);
	}

	@Override
	protected Transaction<Object> deleteItem(GenericFile item) {
		// The delete request carries only the file name, so the item's owner fields play no part.
		return genericFileManager.deleteGenericFile(item.getFilename());
	}

	@Override
	protected GenericFile[] getItems() {
		return genericFileManager.getItems();
	}

	@Override
	protected boolean canDeleteItem(GenericFile item) {
		return true;
	}
}
