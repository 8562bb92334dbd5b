package com.ralvenex.pdmgui.presentation.filehandling.userfiles;

import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.userfiles.UserFileManager;
import com.ralvenex.pdmgui.presentation.filehandling.FileHandlerPanel;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists user file names held by the user file manager; adds an export button to the buttons
 * provided by the base panel.
 */
public class UserFilesPanel extends FileHandlerPanel<String>
{
	private static final long serialVersionUID = 4600487499949185964L;

	private UserFileManager	userFileManager;		//Reference to the user file manager

	/**
	 * Create a user files handler panel
	 * @param userFileManager	The user file manager
	 */
	public UserFilesPanel(UserFileManager userFileManager)
	{
		// The table model is built before the field is assigned, because the super constructor
		// must run first; the model gets the manager directly.
		super(new UserFilesTableModel(userFileManager));

		this.userFileManager = userFileManager;

		// build() runs after the field is set, since the export listener reads userFileManager.
		build();	//Build the panel
	}

	//Build the panel
	private void build()
	{
		final JButton exportButton = new JButton(Translator.translate(TranslationId.USERFILE_PNL_EXPORT));
		exportButton.addActionListener(new ActionListener()
		{
			//Export a user file to disk
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// getSelectedRow returns -1 when nothing is selected, so the check below guards
				// the model lookup.
				int selectedRow = getTable().getSelectedRow();
				if (selectedRow >= 0)	//Proceed only if there is a row selected
				{
					//Remember the name of the user file
					String fileName = getObjectAtRow(selectedRow);

					//Present a dialog with a file chooser in order to set the path and file name into which
					//export the file
					JFileChooser fileChooser = new JFileChooser();
					fileChooser.setDialogTitle(Translator.translate(TranslationId.USERFILE_PNL_EXPORT_FILES));
					fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					// Multi-selection is enabled, but only getSelectedFile is read below, so a
					// single target file is used.
					fileChooser.setMultiSelectionEnabled(true);
					// The last export directory is stored under this settings key; it is null on
					// first use, and then the chooser's default directory is used.
					String currentDirectory = UserSettings.getInstance().getString("com.ralvenex.pdmgui.userfiles.userfilessdir");
					if (currentDirectory != null)	fileChooser.setCurrentDirectory(new File(currentDirectory));		//Set the current selected directory
					// Pre-fills the save name with the user file name, so the user only confirms
					// or renames it.
					fileChooser.setSelectedFile(new File(fileName));	//Set the name of the file we want to export
					if (fileChooser.showSaveDialog(UserFilesPanel.this) == JFileChooser.APPROVE_OPTION)
					{
						//Store the selected directory path
						UserSettings.getInstance().setString("com.ralvenex.pdmgui.userfiles.userfilessdir", fileChooser.getCurrentDirectory().getAbsolutePath());

						// This is the file name the user chose, which may differ from the name of
						// the user file being exported.
						File actualFileToExport = fileChooser.getSelectedFile();		//Get the file name to export

						//Export the user file to disk
						Transaction<Object> exportTransaction = userFileManager.exportFile(fileName, actualFileToExport);
						// Tools.handleTransaction receives the export transaction together with
						// the translated export error text.
						Tools.handleTransaction(exportTransaction, UserFilesPanel.this, Translator.translate(TranslationId.USERFILE_PNL_EXPORT_ERROR));
					}
				}
			}
		});
		// Starts disabled because no row is selected when the panel is created; the selection
		// listener below enables it.
		exportButton.setEnabled(false);

		getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Any change of selection, including clearing it, sets the button state again.
				exportButton.setEnabled((getTable().getSelectedRowCount() > 0));
			}
		});

		addButton(exportButton);
	}

	/**
	 * Import one or more user file(s)
	 * @return Transaction with the files selected for import
	 */
	@Override
	protected Transaction<File[]> addItems()
	{
		// The import dialog does the file choosing and the import through the manager.
		return FileImportDialog.importUserFiles(this, userFileManager);
	}

	/**
	 * Delete a user file
	 * @param item	User file to delete
	 * @return		Transaction confirming the action
	 */
	@Override
	protected Transaction<Object> deleteItem(String item)
	{
		return userFileManager.deleteUserFile(item);
	}

	/**
	 * Get the user files to display
	 */
	@Override
	protected String[] getItems()
	{
		return userFileManager.getItems();
	}

	/**
	 * A user file can always be deleted
	 */
	@Override
	protected boolean canDeleteItem(String value)
	{
		// With no condition, deletion is offered for every user file.
		return true;
	}
}
