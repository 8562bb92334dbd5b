/*
 * Lets the user pick files in a Swing file chooser set up for one kind of import, then passes the
 * selection to the matching manager and ties the import's completion to the returned Transaction.
 * Each public import method calls a private show...Dialog helper, which picks the title and
 * extension list and delegates to showImportDialog. That method reads and saves the last used
 * directory in UserSettings under a per-kind key. It returns a Transaction whose data holds the
 * selection, or which is marked DONE with no data on cancel. Callers test getData for null to tell
 * a cancel from a selection, and only then start the import and attach a listener that reports
 * back through the same Transaction.
 */
package com.ralvenex.pdmgui.presentation.filehandling;

import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.apps.AppManager;
import com.ralvenex.pdmgui.model.conversions.ParameterConversionManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.genericfiles.GenericFileManager;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.phonebook.PhoneBookManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.translation.TranslationManager;
import com.ralvenex.pdmgui.model.userfiles.UserFileManager;
import com.ralvenex.pdmgui.settings.BrandSetting;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * All members are static, so every call builds its own chooser and keeps no state between calls
 * apart from the directories saved in UserSettings.
 */
public class FileImportDialog {
	/**
	 * Keys under which UserSettings keeps the last directory per import kind; showImportDialog
	 * reads one before opening the chooser and writes it back only after the user approves.
	 */
	public static final String DEFINITIONSDIR = "com.ralvenex.pdmgui.parameters.definitionsdir";
	public static final String FIRMWARESDIR = "com.ralvenex.pdmgui.devices.firmwaresdir";
	public static final String LANGUAGESDIR = "com.ralvenex.pdmgui.languages.languagesdir";
	public static final String PHONEBOOKSDIR = "com.ralvenex.pdmgui.phonebooks.phonebooksdir";
	public static final String USERFILESDIR = "com.ralvenex.pdmgui.userfiles.userfilessdir";
	public static final String TRANSLATIONSDIR = "com.ralvenex.pdmgui.translations.translationsdir";	
	public static final String CONTACTSDIR = "com.ralvenex.pdmgui.contacts.contactsdir";
	public static final String CONVERSIONSDIR = "com.ralvenex.pdmgui.conversions.conversionsdir";
	public static final String GENERICFILESDIR = "com.ralvenex.pdmgui.files.genercfilesdir";
	public static final String APPFILESDIR = "com.ralvenex.pdmgui.files.appfilesdir";
	
	public static final String[] SOFTWARE_EXTENSIONS = { "bin", "img", "mot" };
	public static final String[] DEFINITION_EXTENSIONS = { "def" };
	public static final String[] PHONEBOOK_EXTENSIONS = { "cpb" };
	/**
	 * Used instead of PHONEBOOK_EXTENSIONS only when the brand setting ENABLE_PHONEBOOK_TXT_IMPORT
	 * is set.
	 */
	public static final String[] PHONEBOOK_EXTENDED_EXTENSIONS = { "cpb", "txt" };
	public static final String[] LANGUAGE_EXTENSIONS = { "lng" };
	public static final String[] PACKAGE_EXTENSIONS = { "pkg" };
	/**
	 * A null entry means no extension restriction: the filter returns true for it, so any file
	 * within the size limit is shown, and the description skips it.
	 */
	public static final String[] USERFILE_EXTENSIONS = { null };
	public static final String[] TRANSLATION_EXTENSIONS = { "xml" };
	/**
	 * Picked over CONTACTS_EXTENSIONS only when Config.isDebug() is true; it adds vcf.
	 */
	public static final String[] CONTACTS_EXTENSIONS_DEBUG = { "txt", "csv", "skv", "vcf" }; 
	public static final String[] CONTACTS_EXTENSIONS = { "txt", "csv", "skv" }; 
	private static final String[] CONVERSION_EXTENSIONS = { "cnv" };
	public static final String[] APP_EXTENSIONS = { "apk", "apkg" }; 
	public static final String[] GENERICFILE_EXTENSIONS = { null };
	
	/**
	 * 200 * 1024 * 1024 = 209,715,200 bytes, computed in int and widened to long; the filter hides
	 * any file longer than this.
	 */
	protected static final long MAX_IMPORT_FILE_SIZE = 200 * 1024 * 1024;
	
	/**
	 * Convenience overload with multi-selection on, used by every import kind except contacts.
	 */
	private static Transaction<File[]> showImportDialog(Component parent, String config, String[] fileExtensions, String importTitle) {
		return showImportDialog(parent, config, fileExtensions, importTitle, true);
	}
	
	/**
	 * Builds and shows a modal open dialog with a single custom filter. On approval the data is
	 * the selected files; on cancel no data is set and the status is set to DONE, so callers start
	 * nothing.
	 */
	private static Transaction<File[]> showImportDialog(Component parent, String config, final String[] fileExtensions, final String importTitle, boolean multiSelectionEnabled) {
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(Translator.translate(TranslationId.FILE_IMPORT_DLG_TITLE));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// With the accept-all filter off, the custom filter below is the only one, so the size and
		// extension rules always apply to what the chooser lists.
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setMultiSelectionEnabled(multiSelectionEnabled);
		
		// The variable holds the saved directory for whichever key was passed in, not only
		// definitions; when nothing has been saved yet it is null and the chooser keeps its own
		// default directory.
		String definitionsDir = UserSettings.getInstance().getString(config);
		if (definitionsDir != null) {
			fileChooser.setCurrentDirectory(new File(definitionsDir));
		}
		
		FileFilter fileFilter = new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				// The size test runs before any extension test, so an oversized file stays hidden
				// even for kinds with no extension restriction.
				if (file.length() > MAX_IMPORT_FILE_SIZE) {
					return false;
				}
				for (String extension : fileExtensions) {
					// A null or empty entry accepts at once, letting any file that passed the size
					// test through.
					if (extension == null || extension.isEmpty()) {
						return true;
					}
					// Directories are accepted so the user can navigate; the match includes the
					// dot, so "fw.bin" matches "bin" but "fwbin" does not.
					if (file.isDirectory() || file.getName().endsWith("." + extension)) {
						return true;
					}
				}
				return false;
			}
			
			@Override
			public String getDescription() {
				// Example: title "Software" with {"bin", "img", "mot", "pkg"} gives "Software
				// (.bin, .img, .mot, .pkg)"; the first entry gets no comma separator.
				StringBuffer sb = new StringBuffer(importTitle);
				if (fileExtensions.length > 0) {
					sb.append(" (");
				}
				for (int i = 0; i < fileExtensions.length; i++) {
					if (fileExtensions[i] == null || fileExtensions[i].isEmpty()) {
						continue;
					}
					if (i == 0) {
						sb.append("." + fileExtensions[i]);
					} else {
						sb.append(", ." + fileExtensions[i]);
					}
				}
				if (fileExtensions.length > 0) {
					sb.append(")");
				}
				return sb.toString();
			}
		};
		fileChooser.addChoosableFileFilter(fileFilter);
		
		// Only the cancel branch sets a status here; on approval only the data is set.
		Transaction<File[]> result = new Transaction<File[]>();
		
		int res = fileChooser.showOpenDialog(parent);
		if (res == JFileChooser.APPROVE_OPTION) {
			// Saving the chooser's current directory only on approval means a cancelled dialog
			// leaves the remembered location unchanged.
			UserSettings.getInstance().setString(config, fileChooser.getCurrentDirectory().getAbsolutePath());
			File[] selectedFiles;
			if (multiSelectionEnabled) {
				selectedFiles = fileChooser.getSelectedFiles();
			} else {
				// In single-selection mode the one chosen file is wrapped in a one-element array,
				// so every caller gets a File[]; importContactsFiles relies on this when it reads
				// index 0.
				selectedFiles = new File[1];
				selectedFiles[0] = fileChooser.getSelectedFile();
			}
			result.setData(selectedFiles);
		} else {
			result.setStatus(Transaction.Status.DONE);
		}
		return result;
	}

	/**
	 * Show file select dialog and import selected parameter definition/package files
	 * 
	 * @param parent parent component
	 * @param definitionManager DefinitionManager instance
	 * @param packageManager PackageManager instance
	 */
	public static Transaction<File[]> importDefinitionFiles(Component parent,
			DefinitionManager definitionManager, PackageManager packageManager) {
		// The dialog accepts both .def and .pkg files; the selection is then split by suffix so
		// each manager gets only its own kind.
		Transaction<File[]> result = showImportDefinitionsDialog(parent);
		if (result.getData() != null) {
			ArrayList<File> packageFiles = new ArrayList<File>();
			ArrayList<File> definitionFiles = new ArrayList<File>();
			for (File file : result.getData()) {
				for (String ext : PACKAGE_EXTENSIONS) {
					// This sorting test uses a plain suffix without the dot, unlike the dialog
					// filter; "def" and "pkg" do not overlap, so a file ending in either goes into
					// one list only.
					if (file.getName().endsWith(ext)) {
						packageFiles.add(file);
					}
				}
				for (String ext : DEFINITION_EXTENSIONS) {
					if (file.getName().endsWith(ext)) {
						definitionFiles.add(file);
					}
				}
			}
			// One listener watches both imports and reports to the single result. Both managers
			// are always called, even when a list is empty, in which case that manager gets a
			// zero-length array.
			MultipleImportTransactionListener listener = new MultipleImportTransactionListener(result);
			Transaction<?> t1 = definitionManager.importDefinitions(definitionFiles.toArray(new File[definitionFiles.size()]));
			Transaction<?> t2 = packageManager.importPackages(packageFiles.toArray(new File[packageFiles.size()]));
			// The listener is given both transactions before it is registered on either, so
			// whichever one reports first, the listener already holds the other.
			listener.setTransactions(new Transaction<?>[] { t1, t2 });
			t2.addListener(listener);
			t1.addListener(listener);
		}
		return result;
	}
	
	/**
	 * Show file select dialog and import selected software/package files
	 * 
	 * @param parent parent component
	 * @param softwareManager SoftwareManager instance
	 * @param packageManager PackageManager instance
	 */
	public static Transaction<File[]> importSoftwareFiles(Component parent,
			SoftwareManager softwareManager, PackageManager packageManager) {
		// Same flow as importDefinitionFiles, with software files from bin, img and mot in place
		// of definition files, and packages again going to PackageManager.
		Transaction<File[]> result = showImportFirmwaresDialog(parent);
		if (result.getData() != null) {
			ArrayList<File> packageFiles = new ArrayList<File>();
			ArrayList<File> softwareFiles = new ArrayList<File>();
			for (File file : result.getData()) {
				for (String ext : PACKAGE_EXTENSIONS) {
					if (file.getName().endsWith(ext)) {
						packageFiles.add(file);
					}
				}
				// The software suffixes and "pkg" are distinct endings, so each file selected
				// through the filter lands in one list only.
				for (String ext : SOFTWARE_EXTENSIONS) {
					if (file.getName().endsWith(ext)) {
						softwareFiles.add(file);
					}
				}
			}
			MultipleImportTransactionListener listener = new MultipleImportTransactionListener(result);
			Transaction<?> t1 = softwareManager.importSoftwares(softwareFiles.toArray(new File[softwareFiles.size()]));
			Transaction<?> t2 = packageManager.importPackages(packageFiles.toArray(new File[packageFiles.size()]));
			listener.setTransactions(new Transaction<?>[] { t1, t2 });
			t2.addListener(listener);
			t1.addListener(listener);
		}
		return result;
	}
	
	/**
	 * Show file select dialog and import selected generic files
	 * 
	 * @param parent parent component
	 * @param genericFileManager GenericFileManager instance
	 */
	public static Transaction<File[]> importGenericFiles(Component parent, GenericFileManager genericFileManager) {
		Transaction<File[]> result = showGenericFilesDialog(parent);
		if (result.getData() != null) {
			// A single manager handles the whole selection; ImportTransactionListener relays its
			// outcome to the result returned to the caller.
			Transaction<?> t = genericFileManager.importGenericFiles(result.getData());
			t.addListener(new ImportTransactionListener(result));
		}
		return result;	
	}

	/**
	 * Show file select dialog and import selected app files
	 * 
	 * @param parent parent component
	 * @param appManager AppManager instance
	 */
	public static Transaction<File[]> importAppFiles(Component parent, AppManager appManager) {
		Transaction<File[]> result = showAppFilesDialog(parent);
		if (result.getData() != null) {
			// Same pattern as importGenericFiles: import only on a selection, then attach a
			// listener that reports to the returned result.
			Transaction<?> t = appManager.importApps(result.getData());
			t.addListener(new ImportTransactionListener(result));
		}
		return result;	
	}

	/**
	 * Show file select dialog and import selected conversion files
	 * 
	 * @param parent parent component
	 * @param conversionManager ParameterConversionManager instance
	 */
	public static Transaction<File[]> importConversionFiles(Component parent, ParameterConversionManager conversionManager) {
		Transaction<File[]> result = showImportConversionFilesDialog(parent);
		if (result.getData() != null) {
			// The manager receives the full selection as is; the dialog filter has already limited
			// it to .cnv files within the size limit.
			Transaction<?> t = conversionManager.importConversionFiles(result.getData());
			t.addListener(new ImportTransactionListener(result));
		}
		return result;
	}
	
	
	/**
	 * Show file select dialog and import selected userfiles
	 * 
	 * @param parent parent component
	 * @param userFileManager UserFileManager instance
	 */
	public static Transaction<File[]> importUserFiles(Component parent, UserFileManager userFileManager) {
		Transaction<File[]> result = showImportUserFilesDialog(parent);
		if (result.getData() != null) {
			// User files have no extension restriction, so whatever the user picked within the
			// size limit is passed on.
			Transaction<?> t = userFileManager.importUserFiles(result.getData());
			t.addListener(new ImportTransactionListener(result));
		}
		return result;	
	}
	
	/**
	 * Show file select dialog and import selected language files
	 * 
	 * @param parent parent component
	 * @param languageManager LanguageManager instance
	 */
	public static Transaction<File[]> importLanguageFiles(Component parent, LanguageManager languageManager) {
		// The call goes to the helper whose name is spelled showImportLangaugesDialog.
		Transaction<File[]> result = showImportLangaugesDialog(parent);
		if (result.getData() != null) {
			Transaction<?> t = languageManager.importLanguages(result.getData());
			t.addListener(new ImportTransactionListener(result));	
		}
		return result;
	}

	/**
	 * Show file select dialog and import selected phone book files
	 * 
	 * @param parent parent component
	 * @param phoneBookManager PhoneBookManager instance
	 */
	public static Transaction<File[]> importPhoneBookFiles(Component parent, PhoneBookManager phoneBookManager) {
		Transaction<File[]> result = showImportPhoneBooksDialog(parent);
		if (result.getData() != null) {
			// With the brand setting on, .txt files reach importPhoneBooks as well as .cpb files.
			Transaction<?> t = phoneBookManager.importPhoneBooks(result.getData());
			t.addListener(new ImportTransactionListener(result));
		}
		return result;
	}

	/**
	 * Show file select dialog and import selected translation files
	 * 
	 * @param parent parent component
	 * @param translationsManager TranslationManager instance
	 */
	public static Transaction<File[]> importTranslationFiles(Component parent, TranslationManager translationsManager) {
		Transaction<File[]> result = showImportTranslationFilesDialog(parent);
		if (result.getData() != null) {
			// Selected .xml files are passed unchanged to the translation manager.
			Transaction<?> t = translationsManager.importTranslations(result.getData());
			t.addListener(new ImportTransactionListener(result));
		}
		return result;
	}
	
	/**
	 * Show file select dialog and import selected contacts files
	 * 
	 * @param parent parent component
	 * @return Selected contacts file
	 */
	public static File importContactsFiles(Component parent) {
		// Unlike the other import methods, nothing is imported here: the chosen file is returned
		// for the caller to handle, and null means the dialog was cancelled.
		Transaction<File[]> result = showImportContactsFilesDialog(parent);
		if (result.getData() == null) {
			return null;
		}
		// Index 0 is the only element because the contacts dialog runs with multi-selection off.
		return result.getData()[0];
	}

	// --- implementation ---
	
	private static Transaction<File[]> showImportContactsFilesDialog(Component parent) {
		// if debug mode is enabled allow vCard files
		String importTitle = Translator.translate(TranslationId.FILE_IMPORT_DLG_CONTACT_FILE);
		// Debug mode widens the accepted types to include vCard (.vcf) files.
		if (Config.isDebug()) {
			return FileImportDialog.showImportDialog(parent, CONTACTSDIR, CONTACTS_EXTENSIONS_DEBUG, importTitle, false);
		}
		return FileImportDialog.showImportDialog(parent, CONTACTSDIR, CONTACTS_EXTENSIONS, importTitle, false);
	}
	
	private static Transaction<File[]> showImportDefinitionsDialog(Component parent) {
		String importTitle = Translator.translate(TranslationId.FILE_IMPORT_DLG_DEF_FILES);
		// Concatenates definition then package extensions into {"def", "pkg"}, so the filter
		// description reads "(.def, .pkg)".
		String[] exts = new String[PACKAGE_EXTENSIONS.length + DEFINITION_EXTENSIONS.length];
		System.arraycopy(DEFINITION_EXTENSIONS, 0, exts, 0, DEFINITION_EXTENSIONS.length);
		System.arraycopy(PACKAGE_EXTENSIONS, 0, exts, DEFINITION_EXTENSIONS.length, PACKAGE_EXTENSIONS.length);
		return FileImportDialog.showImportDialog(parent, DEFINITIONSDIR, exts, importTitle);
	}
	
	private static Transaction<File[]> showImportFirmwaresDialog(Component parent) {
		String importTitle = Translator.translate(TranslationId.FILE_IMPORT_DLG_SOFTWARE_FILES);
		// Concatenates software then package extensions into {"bin", "img", "mot", "pkg"}.
		String[] exts = new String[PACKAGE_EXTENSIONS.length + SOFTWARE_EXTENSIONS.length];
		System.arraycopy(SOFTWARE_EXTENSIONS, 0, exts, 0, SOFTWARE_EXTENSIONS.length);
		System.arraycopy(PACKAGE_EXTENSIONS, 0, exts, SOFTWARE_EXTENSIONS.length, PACKAGE_EXTENSIONS.length);
		return FileImportDialog.showImportDialog(parent, FIRMWARESDIR, exts, importTitle);
	}
	
	private static Transaction<File[]> showImportLangaugesDialog(Component parent) {
		String importTitle = Translator.translate(TranslationId.FILE_IMPORT_DLG_LANGUAGE_FILES);
		return FileImportDialog.showImportDialog(parent, LANGUAGESDIR, LANGUAGE_EXTENSIONS, importTitle);
	}
	
	private static Transaction<File[]> showImportPhoneBooksDialog(Component parent) {
		String importTitle = Translator.translate(TranslationId.FILE_IMPORT_DLG_PHONEBOOK_FILE);
		// The brand setting decides whether plain .txt phone books are offered alongside .cpb.
		if (Config.isSet(BrandSetting.ENABLE_PHONEBOOK_TXT_IMPORT)) {
			return FileImportDialog.showImportDialog(parent, PHONEBOOKSDIR, PHONEBOOK_EXTENDED_EXTENSIONS, importTitle);
		} else {
			return FileImportDialog.showImportDialog(parent, PHONEBOOKSDIR, PHONEBOOK_EXTENSIONS, importTitle);
		}
	}
	
	private static Transaction<File[]> showImportConversionFilesDialog(Component parent) {
		String importTitle = Translator.translate(TranslationId.FILE_IMPORT_DLG_CONV_FILE);
		// CONVERSION_EXTENSIONS is private, so .cnv is the only type offered for conversion files.
		return FileImportDialog.showImportDialog(parent, CONVERSIONSDIR, CONVERSION_EXTENSIONS, importTitle);
	}
	
	private static Transaction<File[]> showImportUserFilesDialog(Component parent) {
		String importTitle = Translator.translate(TranslationId.FILE_IMPORT_DLG_USER_FILE);
		// With USERFILE_EXTENSIONS holding only null, every file within the size limit is listed.
		return FileImportDialog.showImportDialog(parent, USERFILESDIR, USERFILE_EXTENSIONS, importTitle);
	}
	
	private static Transaction<File[]> showImportTranslationFilesDialog(Component parent) {
		String importTitle = Translator.translate(TranslationId.FILE_IMPORT_DLG_TRANS_FILE);
		return FileImportDialog.showImportDialog(parent, TRANSLATIONSDIR, TRANSLATION_EXTENSIONS, importTitle);
	}	
	
	private static Transaction<File[]> showGenericFilesDialog(Component parent) {
		String importTitle = Translator.translate(TranslationId.FILE_IMPORT_DLG_GEN_FILE);
		// Generic files share the same no-restriction rule as user files, with their own saved
		// directory.
		return FileImportDialog.showImportDialog(parent, GENERICFILESDIR, GENERICFILE_EXTENSIONS, importTitle);
	}
	
	private static Transaction<File[]> showAppFilesDialog(Component parent) {
		String importTitle = Translator.translate(TranslationId.FILE_IMPORT_DLG_APP_FILE);
		// "apk" and "apkg" are matched separately with the dot, so "x.apkg" matches only the
		// second entry.
		return FileImportDialog.showImportDialog(parent, APPFILESDIR, APP_EXTENSIONS, importTitle);
	}
}
