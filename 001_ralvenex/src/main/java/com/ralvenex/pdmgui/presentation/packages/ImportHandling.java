/*
 * Shows Swing file choosers for importing license, VSIM or template files, and hands the chosen
 * files to the matching manager or importer. Each method follows the same path. It builds a
 * chooser that lists folders and files with one extension, opens it in the folder stored for that
 * kind of import, and on approval stores the folder again and starts the import. It then attaches
 * a listener to the returned Transaction, which reports failures in a message box. Only the
 * template dialog gives the caller a transaction of its own, which mirrors the import's outcome.
 */
package com.ralvenex.pdmgui.presentation.packages;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.PdmExportFileImporter;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.licenses.DeviceLicenseManager;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/**
 * Functions for handling import dialogs
 *
 */
public class ImportHandling { 
	// Import 
	private final static String LICENSESDIR = "com.ralvenex.pdmgui.import.licenses.directory";
	/**
	 * The three ...DIR strings are keys into UserSettings, one per kind of import, so each dialog
	 * reopens in its own last used folder.
	 */
	private final static String VSIMSDIR = "com.ralvenex.pdmgui.import.vsims.directory";
	private final static String TEMPLATESDIR = "com.ralvenex.pdmgui.import.templates.directory";
	
	/**
	 * The extensions are matched case-sensitively by endsWith, so a file named "a.XML" is not
	 * listed under the license filter.
	 */
	public final static String LICENSE_EXTENSION = ".xml";
	public final static String VSIM_EXTENSION = ".xcp";
	public final static String TEMPLATE_EXTENSION = ".tpl";
	
	/**
	 * Display import license dialog
	 *
	 * @param panel Parent panel
	 * @param deviceLicenseManager Device license manager
	 */
	public static void showImportLicenseDialog(final JPanel panel,
	                                           DeviceLicenseManager deviceLicenseManager) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(Translator.translate(TranslationId.IMPORT_HNDL_IMPORT_LICENSES));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The filter accepts directories as well as matching files, because without them the user
		// could not move into subfolders.
		fileChooser.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return f.getName().endsWith(LICENSE_EXTENSION) || f.isDirectory();
			}

			public String getDescription() {
				StringBuilder description = new StringBuilder();
				description.append(Translator.translate(TranslationId.IMPORT_HNDL_EXP_PDM_IMPORT_FMT));
				description.append(" (");
				description.append(LICENSE_EXTENSION);
				description.append(")");
				return description.toString();
			}
		});
		fileChooser.setMultiSelectionEnabled(false);
		String importLicensesDirectory = UserSettings.getInstance().getString(LICENSESDIR);
		// A null value means no folder has been stored yet, and the chooser then opens in its
		// default directory.
		if (importLicensesDirectory != null) {
			fileChooser.setCurrentDirectory(new File(importLicensesDirectory));
		}
		// showOpenDialog blocks until the user closes the chooser; on cancel or error nothing is
		// imported and the stored folder is left unchanged.
		int returnVal = fileChooser.showOpenDialog(panel);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Remember last used directory
			UserSettings.getInstance().setString(LICENSESDIR, fileChooser.getCurrentDirectory().getAbsolutePath());
			// Multi-selection is off here, so getSelectedFile is the one chosen file;
			// importLicenses returns a transaction whose status changes later.
			Transaction transaction = deviceLicenseManager.importLicenses(fileChooser.getSelectedFile());
			// The listener is called on every change of the transaction, but the switch has only
			// an ERROR case, so any other status, such as TIMEOUT, shows nothing.
			transaction.addListener(new ModelObjectListener() {
				public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue) {
					// The changed object arrives as a ModelObject and is cast back, which works
					// because this listener is added only to a Transaction.
					Transaction transaction = (Transaction) object;
					switch (transaction.getStatus()) {
						case ERROR:
							StringBuilder message = new StringBuilder();
							message.append(Translator.translate(TranslationId.IMPORT_HNDL_IMP_ERROR_MESSAGE));
							message.append("\n");
							String title = Translator.translate(TranslationId.IMPORT_HNDL_IMP_ERROR_TITLE);
							// The message is built from translated text alone; unlike the VSIM and
							// template dialogs, getErrorMessage is not appended.
							JOptionPane.showMessageDialog(panel, message.toString(), title, JOptionPane.INFORMATION_MESSAGE);
							break;
					}
				}
			});
		}
	}

	/**
	 * Display import VSIM dialog.
	 *
	 * @param panel Parent panel
	 * @param vsimManager VSIM Manager
	 * @param definitionManager Definition Manager
	 */
	public static void showImportVsimDialog(final JPanel panel, VsimManager vsimManager, DefinitionManager definitionManager) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(Translator.translate(TranslationId.IMPORT_HNDL_NBRS_TITLE));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Multi-selection is on, so getSelectedFiles returns every picked file and all of them go
		// into one import.
		fileChooser.setMultiSelectionEnabled(true);

		String importVsimsDirectory = UserSettings.getInstance().getString(VSIMSDIR);
		if (importVsimsDirectory != null) {
			fileChooser.setCurrentDirectory(new File(importVsimsDirectory));
		}
		fileChooser.addChoosableFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory() || f.getName().endsWith(VSIM_EXTENSION);
			}

			public String getDescription() {
				StringBuilder description = new StringBuilder();
				description.append(Translator.translate(TranslationId.IMPORT_HNDL_NBRS_FILE_DESC));
				description.append(" (");
				description.append(VSIM_EXTENSION);
				description.append(")");
				return description.toString();
			}
		});
		if (fileChooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
			// Remember last used directory
			UserSettings.getInstance().setString(VSIMSDIR, fileChooser.getCurrentDirectory().getAbsolutePath());
			File files[] = fileChooser.getSelectedFiles();
			// A new PdmExportFileImporter, given both managers, imports the whole array under a
			// single transaction.
			final Transaction transaction = (new PdmExportFileImporter(vsimManager, definitionManager)).importFiles(files);
			transaction.addListener(new ModelObjectListener() {
				public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue) {
					// The status is read from the captured transaction. TIMEOUT falls through to
					// ERROR, so both show the same text followed by the transaction's error
					// message.
					switch (transaction.getStatus()) {
						case TIMEOUT:
						case ERROR:
							String error = Translator.translate(TranslationId.IMPORT_HNDL_NBRS_ERROR);
							JOptionPane.showMessageDialog(panel, error + "\n" + transaction.getErrorMessage());
							break;
					}
				}
			});
		}
	}

	/**
	 * Display import template dialog
	 *
	 * @param panel Parent panel
	 * @param templateManager TemplateManager to use for template import
	 * @return The applied transaction
	 */
	public static Transaction<File[]> showImportTemplateDialog(final JPanel panel, TemplateManager templateManager) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(Translator.translate(TranslationId.IMPORT_HNDL_TMPL_TITLE));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(true);

		String importTemplatesDirectory = UserSettings.getInstance().getString(TEMPLATESDIR);
		if (importTemplatesDirectory != null) {
			fileChooser.setCurrentDirectory(new File(importTemplatesDirectory));
		}
		fileChooser.addChoosableFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory() || f.getName().endsWith(TEMPLATE_EXTENSION);
			}

			public String getDescription() {
				StringBuilder description = new StringBuilder();
				description.append(Translator.translate(TranslationId.IMPORT_HNDL_TMPL_FILE_DESC));
				description.append(" (");
				description.append(TEMPLATE_EXTENSION);
				description.append(")");
				return description.toString();
			}
		});
		// The transaction is created before the dialog opens so the caller always receives one; on
		// cancel this method sets neither its data nor its status.
		final Transaction<File[]> transaction = new Transaction<File[]>();
		if (fileChooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
			// Remember last used directory
			UserSettings.getInstance().setString(TEMPLATESDIR, fileChooser.getCurrentDirectory().getAbsolutePath());
			File files[] = fileChooser.getSelectedFiles();
			// The chosen files are stored as the data right away, so the caller can see them
			// before the import finishes.
			transaction.setData(files);
			// The import runs under its own transaction, and the listener below copies that
			// outcome onto the returned one.
			final Transaction importTransaction = (new PdmExportFileImporter(templateManager)).importFiles(files);
			importTransaction.addListener(new ModelObjectListener() {
				public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue) {
					// Both TIMEOUT and ERROR become ERROR on the returned transaction, so from
					// here the caller only ever sees ERROR or DONE set.
					switch (importTransaction.getStatus()) {
						case TIMEOUT:
						case ERROR:
							transaction.setStatus(Transaction.Status.ERROR);
							String error = Translator.translate(TranslationId.IMPORT_HNDL_TMPL_ERROR);
							JOptionPane.showMessageDialog(panel, error + "\n" + importTransaction.getErrorMessage()); 
							break;
						case DONE:
							transaction.setStatus(Transaction.Status.DONE);
							break;
					}
				}
			});
		}
		return transaction;
	}
}
