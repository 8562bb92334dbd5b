package com.ralvenex.pdmgui.presentation.filehandling;

import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.conversions.ParameterConversionManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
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

/** Description:<br> This class creates a dialog which can be used to import files on a file system to the GUI software.
   */

public class FileImportDialog
{
	/**
	 * Each of these constants is a key into UserSettings under which the last directory used for
	 * that import type is stored, not a path itself.
	 */
	public final static String DEFINITIONSDIR = "com.ralvenex.pdmgui.parameters.definitionsdir";
	public final static String FIRMWARESDIR = "com.ralvenex.pdmgui.devices.firmwaresdir";
	public final static String LANGUAGESDIR = "com.ralvenex.pdmgui.languages.languagesdir";
	public final static String PHONEBOOKSDIR = "com.ralvenex.pdmgui.phonebooks.phonebooksdir";
	public final static String USERFILESDIR = "com.ralvenex.pdmgui.userfiles.userfilessdir";
	public final static String TRANSLATIONSDIR = "com.ralvenex.pdmgui.translations.translationsdir";		
	public final static String CONTACTSDIR = "com.ralvenex.pdmgui.contacts.contactsdir";		
	public final static String CONVERSIONSDIR = "com.ralvenex.pdmgui.conversions.conversionsdir";

	
	public final static String[] SOFTWARE_EXTENSIONS         = { "bin", "img", "mot" };
	public final static String[] DEFINITION_EXTENSIONS       = { "def" };
	public final static String[] PHONEBOOK_EXTENSIONS        = { "cpb" };
	public final static String[] PHONEBOOK_EXTENDED_EXTENSIONS = { "cpb", "txt" };
	public final static String[] LANGUAGE_EXTENSIONS         = { "lng" };
	public final static String[] PACKAGE_EXTENSIONS          = { "pkg" };
	/**
	 * A null entry makes the filter accept every file, and it adds no extension to the filter
	 * description.
	 */
	public final static String[] USERFILE_EXTENSIONS         = { null };		
	public final static String[] TRANSLATION_EXTENSIONS      = { "xml" };
	public final static String[] CONTACTS_EXTENSIONS         = { "txt", "csv" };
	
    /**
     * Unlike the other extension lists, this one is private and only used by the conversion import
     * dialog.
     */
    private static final String[] CONVERSION_EXTENSIONS = { "cnv" };

	
	/**
	 * Opens a dialog to select a set of files to import, allowing multiple selection.
	 * @param parent The parent component for the dialog.
	 * @param importDir The name of the string in which the last import directory is stored. 
	 * (The import directory is automatically updated after an import)
	 * @param defaultFileExtension The file extensions which are used to filter the available files.
	 * Use a null or empty entry if no filter should be used.
	 * @param description Description of the type of files which can be imported
	 * @return A Transaction object is returned. The data of this transaction is null (if no files
	 * were selected) or contains the list of selected local files. 
	 * The status of the transaction is set to DONE if no files were selected.
	 */
	private static Transaction<File[]> showImportDialog(Component parent, final String importDir, 
		final String[] defaultFileExtension, final String description)
	{		
		// Multiple selection is the default. Only the contacts import asks for a single file.
		return showImportDialog(parent, importDir, defaultFileExtension, description, true);
	}	

	/**
	 * Opens a dialog to select a set of files to import.
	 * @param parent The parent component for the dialog.
	 * @param importDir The name of the string in which the last import directory is stored. 
	 * (The import directory is automatically updated after an import)
	 * @param defaultFileExtension The file extensions which are used to filter the available files.
	 * Use a null or empty entry if no filter should be used.
	 * @param description Description of the type of files which can be imported
	 * @param multiSelect True to allow multiple files to be selected at the same time (or false to allow only one at a time). 
	 * @return A Transaction object is returned. The data of this transaction is null (if no files
	 * were selected) or contains the list of selected local files. 
	 * The status of the transaction is set to DONE if no files were selected.
	 */
	private static Transaction<File[]> showImportDialog(Component parent, final String importDir, 
		final String[] defaultFileExtension, final String description, boolean multiSelect)
	{
		
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(Translator.translate(TranslationId.FILE_IMPORT_DLG_TITLE));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// With the "All files" filter switched off, the custom filter below is the only one, so it
		// decides what the user can see.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setMultiSelectionEnabled(multiSelect);

		// Set initial directory
		String dir = UserSettings.getInstance().getString(importDir);
		
		// On a first run no directory is stored yet, and the chooser falls back to its own default
		// directory.
		if (dir != null)
		{
			chooser.setCurrentDirectory(new File(dir));
		}
		
		chooser.addChoosableFileFilter(new FileFilter(){
			public boolean accept(File f)
			{
				for( String s: defaultFileExtension )
				{
					// One null or empty entry accepts everything, directories included, even if
					// other extensions follow it in the array.
					if ((s==null) || s.isEmpty())
					{
						return true;
					}
					
					// Directories must pass the filter or the user could not navigate into them.
					// The match is case-sensitive, so "FILE.DEF" does not match "def".
					if (f.isDirectory() || f.getName().endsWith("." + s))
					{
						return true;
					}
				}
				return false;
			}
			
			public String getDescription()
			{
				StringBuffer desc = new StringBuffer(description);
				// For an array holding only a null entry, the length is still 1, so the
				// description ends in an empty " ()".
				if( defaultFileExtension.length > 0 )
				{
					desc.append(" (");
				}
				for (int i = 0; i < defaultFileExtension.length; i++)
				{
					if ((defaultFileExtension[i] == null) || defaultFileExtension[i].isEmpty())
					{
						continue;
					}
					// A comma is left out only at index 0. If a null or empty entry comes first,
					// the next extension still gets a leading ", ". For example, {null, "txt"}
					// gives "desc (, .txt)".
					if( i == 0 )
					{
						desc.append("." + defaultFileExtension[i]);
					}
					else
					{
						desc.append(", ." + defaultFileExtension[i]);
					}
				}					
				if( defaultFileExtension.length > 0 )
				{
					desc.append(")");
				}
				return desc.toString();
			}
		});
		
		Transaction<File[]> transaction = new Transaction<File[]>();
		
		if( chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION )
		{
			// The directory is saved only when the user approves, so a cancelled dialog keeps the
			// previous import directory.
			UserSettings.getInstance().setString(importDir, chooser.getCurrentDirectory().getAbsolutePath());
			File[] files;
			if( multiSelect )
			{
				files = chooser.getSelectedFiles();
			}
			else
			{
				// In single-select mode the result is still returned as an array, so callers can
				// treat both modes alike.
				files = new File[1];
				files[0] = chooser.getSelectedFile();										
			}				
			transaction.setData(files);
		}
		else
		{
			// A cancelled dialog leaves the data null and marks the transaction DONE right away.
			// Callers check getData() for null to tell this apart from a selection.
			transaction.setStatus(Transaction.Status.DONE);
		}
		
		return transaction;
	}

	
	public static Transaction<File[]> importDefinitionFiles( Component parent, DefinitionManager definitionMgr, PackageManager packageMgr )
	{
		Transaction<File[]> trans = showImportDefinitionsDialog(parent);
		if( trans.getData() != null )
		{
			ArrayList<File> packageFiles = new ArrayList<File>();
			ArrayList<File> defFiles = new ArrayList<File>();
			for( File file: trans.getData() )
			{
				for( String s: PACKAGE_EXTENSIONS )
				{
					// The name is matched by suffix without the dot, so a file whose name merely
					// ends in "pkg" or "def" is also taken.
					if(file.getName().endsWith(s))
					{
						packageFiles.add(file);
					}
				}
	
				for( String s: DEFINITION_EXTENSIONS )
				{
					if(file.getName().endsWith(s))
					{
						defFiles.add(file);
					}
				}
			}
			// The returned transaction is handed to the listener, so it finishes only after both
			// the definition and the package sub-imports report back.
			MultipleImportTransactionListener multiLst = new MultipleImportTransactionListener(trans);
			// Both managers are always called, even with an empty array, so the combined listener
			// always has two transactions to wait for.
			Transaction<File[]> defTrans = definitionMgr.importDefinitions(defFiles.toArray(new File[defFiles.size()]));
			Transaction<File[]> pkgTrans = packageMgr.importPackages(packageFiles.toArray(new File[packageFiles.size()]));
			// The transactions are registered before the listeners are attached, so a status
			// change can never reach the listener before it knows what to track.
			multiLst.setTransactions(new Transaction[]{defTrans, pkgTrans});
			pkgTrans.addListener(multiLst);
			defTrans.addListener(multiLst);
		}
		return trans;
	}

	public static Transaction<File[]> importSoftwareFiles( Component parent, SoftwareManager softwareMgr, PackageManager packageMgr )
	{
		Transaction<File[]> trans = showImportFirmwaresDialog(parent);
		if( trans.getData() != null )
		{
			ArrayList<File> packageFiles = new ArrayList<File>();
			ArrayList<File> swFiles = new ArrayList<File>();
			for( File file: trans.getData() )
			{
				for( String s: PACKAGE_EXTENSIONS )
				{
					if(file.getName().endsWith(s))
					{
						packageFiles.add(file);
					}
				}
	
				// With a bare suffix match, a name such as "xbin" also counts as software. A name
				// could in principle land in both lists.
				for( String s: SOFTWARE_EXTENSIONS )
				{
					if(file.getName().endsWith(s))
					{
						swFiles.add(file);
					}
				}
			}
			
			MultipleImportTransactionListener multiLst = new MultipleImportTransactionListener(trans);
			// Despite its name, this variable holds the software import transaction.
			Transaction<File[]> defTrans = softwareMgr.importSoftwares(swFiles.toArray(new File[swFiles.size()]));
			Transaction<File[]> pkgTrans = packageMgr.importPackages(packageFiles.toArray(new File[packageFiles.size()]));
			multiLst.setTransactions(new Transaction[]{defTrans, pkgTrans});
			pkgTrans.addListener(multiLst);
			defTrans.addListener(multiLst);
		}
		return trans;
	}

	public static Transaction<File[]> importConversionFiles( Component parent, ParameterConversionManager conversionMgr )
	{
		Transaction<File[]> trans = showImportConversionFilesDialog( parent );
		if( trans.getData() != null )
		{
			conversionMgr.importConversionFiles( trans.getData() ).addListener( new ImportTransactionListener( trans ) );
		}
		return trans;
	}

	public static Transaction<File[]> importUserFiles( Component parent, UserFileManager userfileMgr )
	{
		Transaction<File[]> trans = showImportUserFilesDialog( parent );
		if( trans.getData() != null )
		{
			userfileMgr.importUserFiles( trans.getData() ).addListener( new ImportTransactionListener( trans ) );
		}
		return trans;
	}

	public static Transaction<File[]> importLanguageFiles( Component parent, LanguageManager languageMgr )
	{
		Transaction<File[]> trans = showImportLangaugesDialog(parent);
		if( trans.getData() != null )
		{
			languageMgr.importLanguages(trans.getData()).addListener( new ImportTransactionListener(trans) );
		}
		return trans;
	}

	public static Transaction<File[]> importPhoneBookFiles(Component parent, PhoneBookManager phonebookMgr)
	{
		Transaction<File[]> trans = showImportPhoneBooksDialog(parent);
		if( trans.getData() != null )
		{
			phonebookMgr.importPhoneBooks(trans.getData()).addListener(new ImportTransactionListener(trans));
		}
		return trans;
	}

	public static Transaction<File[]> importTranslationFiles(Component parent, TranslationManager translationMgr)
	{
		Transaction<File[]> trans = showImportTranslationFilesDialog(parent);
		if( trans.getData() != null )
		{
			translationMgr.importTranslations(trans.getData()).addListener(new ImportTransactionListener(trans));
		}
		return trans;
	}

	public static File importContactsFiles(Component parent)
	{
		Transaction<File[]> trans = showImportContactsFilesDialog(parent);
		if( trans.getData() != null )
		{
			// Contacts are chosen in single-select mode, so the array holds exactly one file when
			// it is not null.
			return trans.getData()[0];
		}
		// Null means the user cancelled the dialog.
		return null;
	}

	// Dialogs
	private static Transaction<File[]> showImportContactsFilesDialog(Component parent)
	{
		String title = Translator.translate(TranslationId.FILE_IMPORT_DLG_CONTACT_FILE);
		return showImportDialog(parent, CONTACTSDIR, CONTACTS_EXTENSIONS, title, false);
	}
	
	private static Transaction<File[]> showImportDefinitionsDialog(Component parent)
	{
		String title = Translator.translate(TranslationId.FILE_IMPORT_DLG_DEF_FILES);
		// The definition extensions come first, then the package extensions, so the description
		// shows "(.def, .pkg)".
		String[] extensions = new String[PACKAGE_EXTENSIONS.length+DEFINITION_EXTENSIONS.length];
		System.arraycopy(DEFINITION_EXTENSIONS, 0, extensions, 0, DEFINITION_EXTENSIONS.length);
		System.arraycopy(PACKAGE_EXTENSIONS, 0, extensions, DEFINITION_EXTENSIONS.length, PACKAGE_EXTENSIONS.length);
		return FileImportDialog.showImportDialog(parent, DEFINITIONSDIR, extensions, title);
	}

	private static Transaction<File[]> showImportFirmwaresDialog(Component parent)
	{
		String title = Translator.translate(TranslationId.FILE_IMPORT_DLG_SOFTWARE_FILES);
		String[] extensions = new String[PACKAGE_EXTENSIONS.length+SOFTWARE_EXTENSIONS.length];
		System.arraycopy(SOFTWARE_EXTENSIONS, 0, extensions, 0, SOFTWARE_EXTENSIONS.length);
		System.arraycopy(PACKAGE_EXTENSIONS, 0, extensions, SOFTWARE_EXTENSIONS.length, PACKAGE_EXTENSIONS.length);
		return FileImportDialog.showImportDialog(parent, FIRMWARESDIR, extensions, title);
	}

	private static Transaction<File[]> showImportLangaugesDialog(Component parent)
	{
		String title = Translator.translate(TranslationId.FILE_IMPORT_DLG_LANGUAGE_FILES);
		return FileImportDialog.showImportDialog(parent, LANGUAGESDIR, LANGUAGE_EXTENSIONS, title);
	}

	private static Transaction<File[]> showImportPhoneBooksDialog(Component parent)
	{
		String title = Translator.translate(TranslationId.FILE_IMPORT_DLG_PHONEBOOK_FILE);
		// Plain text phone books are offered only when the brand setting enables them. Either way,
		// the same stored directory is used.
		if( Config.isSet(BrandSetting.ENABLE_PHONEBOOK_TXT_IMPORT) )
		{
			return FileImportDialog.showImportDialog(parent, PHONEBOOKSDIR, PHONEBOOK_EXTENDED_EXTENSIONS, title);
		}
		return FileImportDialog.showImportDialog(parent, PHONEBOOKSDIR, PHONEBOOK_EXTENSIONS, title);
	}

	private static Transaction<File[]> showImportConversionFilesDialog(Component parent)
	{
		String title = Translator.translate(TranslationId.FILE_IMPORT_DLG_CONV_FILE);
		return FileImportDialog.showImportDialog(parent, CONVERSIONSDIR, CONVERSION_EXTENSIONS, title);
	}

	private static Transaction<File[]> showImportUserFilesDialog(Component parent)
	{
		String title = Translator.translate(TranslationId.FILE_IMPORT_DLG_USER_FILE);
		// USERFILE_EXTENSIONS holds only null, so user-file import shows every file.
		return FileImportDialog.showImportDialog(parent, USERFILESDIR, USERFILE_EXTENSIONS, title);
	}
	
	private static Transaction<File[]> showImportTranslationFilesDialog(Component parent)
	{
		String title = Translator.translate(TranslationId.FILE_IMPORT_DLG_TRANS_FILE);
		return FileImportDialog.showImportDialog(parent, TRANSLATIONSDIR, TRANSLATION_EXTENSIONS, title);
	}

}
