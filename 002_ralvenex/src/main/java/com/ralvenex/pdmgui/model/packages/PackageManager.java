/*
 * Builds device packages as zip archives that carry a properties manifest, and imports such
 * archives by handing each part to the software, definition, conversion and template managers.
 * Every import reports through a Transaction. importFile reads the archive on a new thread, and
 * importPackageFile gathers its entries, recursing into nested packages. importPackageData then
 * checks the manifest, and importFiles starts the separate imports and merges their results with a
 * MultipleTransactionListener. Template data is imported only after the definition import reaches
 * DONE, so templates always follow their definition.
 */
package com.ralvenex.pdmgui.model.packages;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.MultipleTransactionListener;
import com.ralvenex.pdmgui.model.PdmExportFileImporter;
import com.ralvenex.pdmgui.model.PdmServerFileImporter;
import com.ralvenex.pdmgui.model.PdmSynchronousFileImporter;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.conversions.ParameterConversionManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.software.SoftwareType;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
import com.ralvenex.pdmgui.remote.FileData;
import com.ralvenex.util.Tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Serves as the per-file importer given to PdmSynchronousFileImporter through importFile. The
 * managers passed to the constructor receive the unpacked parts.
 */
public class PackageManager implements PdmServerFileImporter {
	
	/**
	 * Entry name of the manifest. createPackage writes it as the last entry, and importPackageData
	 * refuses any archive that lacks it.
	 */
	private static final String PACKAGE_MANIFEST = "packageinfo.inf";
	private static final String PARAMETER_DEFINITION_FILENAME = "DefinitionFilename";
	private static final String PARAMETER_DEFINITION_VERSION = "DefinitionVersion";
	private static final String PARAMETER_SOFTWARE_FILENAME = "SoftwareFilename";
	private static final String PARAMETER_SOFTWARE_VERSION = "SoftwareVersion";
	/**
	 * The boot keys are only read on import. createPackage never writes them, so its packages
	 * carry no boot software.
	 */
	private static final String PARAMETER_BOOTSOFTWARE_FILENAME = "BootFilename";
	private static final String PARAMETER_BOOTSOFTWARE_VERSION = "BootVersion";
	private static final String PARAMETER_DEVICE_TYPE = "DeviceType";
	private static final String PARAMETER_TEMPLATES_FILENAME = "TemplatesFilename";
	private static final String PARAMETER_CONVERSION_FILENAME = "ConversionFilename";
	private static final Logger logger = Logger.getLogger( PackageManager.class.getName() );
	
	private DefinitionManager definitionManager;
	private SoftwareManager softwareManager;
	private ParameterConversionManager parameterConversionManager;
	/**
	 * Built from the TemplateManager and used only for the template part of a package.
	 */
	private PdmExportFileImporter fileImporter;
	
	
	
	
	public PackageManager( SoftwareManager sm, DefinitionManager dm, TemplateManager tm, ParameterConversionManager pcm ) {
		softwareManager = sm;
		definitionManager = dm;
		parameterConversionManager = pcm;
		fileImporter = new PdmExportFileImporter( tm );
	}
	
	
	
	
	
	/**
	 * Returns false instead of throwing when the input is invalid or writing fails. defFile is
	 * required, and an optional file whose name is empty counts as not given. Entries are named by
	 * bare file name, so two inputs with the same name make ZipOutputStream raise a
	 * duplicate-entry ZipException, and the method returns false.
	 */
	public boolean createPackage( File newPackage, String type, String defVer, File defFile, String softVer, File softFile, File tplFile, File convFile ) {
		
		if( !checkFile( defFile ) )
			return false;
		
		// A File with an empty name means the optional software file was left out, so it is
		// dropped instead of being checked on disk.
		if( softFile != null && softFile.getName().isEmpty() )
			softFile = null;
		else if( !checkFile( softFile ) )
			return false;
		
		// A software file needs a version; null and "" are both refused. Without software, softVer
		// is ignored.
		if( softFile != null && ( softVer == null || softVer.isEmpty() ) )
			return false;
		
		if( tplFile != null && tplFile.getName().isEmpty() )
			tplFile = null;
		else if( !checkFile( tplFile ) )
			return false;
		
		if( convFile != null && convFile.getName().isEmpty() )
			convFile = null;
		else if( !checkFile( convFile ) )
			return false;
		
		// Removes an older package at this path before the new archive is written.
		if( newPackage.exists() )
			newPackage.delete();
		
		// The manifest stores only file names, not paths, which matches the entry names written by
		// addFileToZip. This lets the import find each part by its manifest value.
		Properties properties = new Properties();
		properties.put( PARAMETER_DEVICE_TYPE, type );
		properties.put( PARAMETER_DEFINITION_VERSION, defVer );
		properties.put( PARAMETER_DEFINITION_FILENAME, defFile.getName() );
		
		if( softFile != null ) {
			properties.put( PARAMETER_SOFTWARE_VERSION, softVer );
			properties.put( PARAMETER_SOFTWARE_FILENAME, softFile.getName() );
		}
		
		if( tplFile != null )
			properties.put( PARAMETER_TEMPLATES_FILENAME, tplFile.getName() );
		
		if( convFile != null )
			properties.put( PARAMETER_CONVERSION_FILENAME, convFile.getName() );
		
		try {
			
			ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( newPackage ) );

			addFileToZip( zip, defFile );
			
			if( softFile != null )
				addFileToZip( zip, softFile );
			
			if( tplFile != null )
				addFileToZip( zip, tplFile );
			
			if( convFile != null )
				addFileToZip( zip, convFile );
			
			
			// The manifest goes in last. The import reads every entry into a map before it reads
			// the manifest, so entry order does not matter there.
			ZipEntry manifest = new ZipEntry( PACKAGE_MANIFEST );
			zip.putNextEntry( manifest );
			// properties.store writes into the open manifest entry. zip.close then finishes that
			// entry and writes the central directory.
			properties.store( zip, "Package manifest file" );
			
			
			zip.close();
			return true;
			
		}
		catch( FileNotFoundException e ) {
			return false;
		}
		catch( IOException e ) {
			return false;
		}
		catch( UncheckedIOException e ) {
			return false;
		}
		
	}
	
	
	
	
	
	/**
	 * True only for a path that exists and is not a directory.
	 */
	private boolean checkFile( File file ) {
		return file.exists() && !file.isDirectory();
	}
	
	
	
	
	
	private void addFileToZip( ZipOutputStream zip, File file ) {
		
		// Copies in 1024-byte blocks. A 2500-byte file takes reads of 1024, 1024 and 452 bytes
		// before read returns -1.
		byte[] buffer = new byte[1024];
		int l;
		
		try {
			
			FileInputStream in = new FileInputStream( file );
			ZipEntry entry = new ZipEntry( file.getName() );
			zip.putNextEntry( entry );
			
			// A read of 0 or less ends the copy. An IOException is passed on unchecked, so
			// createPackage returns false when an entry is incomplete.
			while( ( l = in.read( buffer ) ) > 0 )
				zip.write( buffer, 0, l );
			
			zip.closeEntry();
			in.close();
			
		}
		catch( IOException e ) {
			throw new UncheckedIOException( e );
		}
		
	}
	
	
	
	
	
	/**
	 * Matches by suffix against FileImportDialog.PACKAGE_EXTENSIONS. String.endsWith is
	 * case-sensitive, so a name whose extension differs only in case is not treated as a package.
	 */
	private boolean isPackage( String filename ) {
		for( String ext : FileImportDialog.PACKAGE_EXTENSIONS )
			if( filename.endsWith( ext ) )
				return true;
		return false;
	}
	
	
	
	
	
	/**
	 * Hands this importer, the files and a fresh transaction to PdmSynchronousFileImporter and
	 * starts it with begin. The caller gets back that same transaction and follows progress
	 * through it.
	 */
	public Transaction<Object> importPackages( File[] files ) {
		
		Transaction<Object> transaction = new Transaction<>();
		PdmSynchronousFileImporter importer = new PdmSynchronousFileImporter( this, files, transaction );
		importer.begin();
		return transaction;
		
	}
	
	
	
	
	
	/**
	 * Returns at once, and the worker thread updates the returned transaction. Only a
	 * FileNotFoundException while opening is caught here; read errors are handled inside
	 * importPackageFile.
	 */
	@Override
	public Transaction<Object> importFile( File file ) {
		
		final Transaction<Object> transaction = new Transaction<>();
		
		new Thread( new Runnable() {
			@Override
			public void run() {
				try {
					
					final ZipInputStream zipInputStream = new ZipInputStream( new BufferedInputStream( new FileInputStream( file ) ) );
					final Transaction<Object> innerTransaction = importPackageFile( zipInputStream, file );
					
					// importPackageFile has read the whole archive before it returns, so closing
					// the stream only frees the file. The close runs on every status change, and
					// the outer transaction copies each inner status.
					innerTransaction.addListener( new ModelObjectListener() {
						@Override
						public void modelObjectChanged( ModelObject modelObject, Object oldValue, Object newValue ) {
							try {
								zipInputStream.close();
							}
							catch( IOException e ) {}
							transaction.setStatus( innerTransaction.getStatus() );
						}
					});
					
				}
				catch( FileNotFoundException e ) {
					transaction.setStatus( Transaction.Status.ERROR );
				}
			}
		}).start();
		
		return transaction;
		
	}
	
	
	
	
	
	/**
	 * Reads every entry before it returns, then starts the imports. The returned transaction
	 * follows both the manifest import (imp) and the nested package imports (impp).
	 */
	private Transaction<Object> importPackageFile( ZipInputStream zipInputStream, File source ) {
		
		Transaction<Object> transaction = new Transaction<>();
		Transaction<Object> imp = null;
		Transaction<Object> impp = null;
		MultipleTransactionListener multipleTransactionListener = new MultipleTransactionListener( transaction );
		
		try {
			
			ZipEntry zipEntry;
			// Keys are entry names as stored in the archive, including any folder part. A later
			// entry with the same name replaces an earlier one.
			Map<String, FileData> contents = new HashMap<>();
			
			while( ( zipEntry = zipInputStream.getNextEntry() ) != null ) {
				
				// A nested package is read from the same stream by wrapping it in a new
				// ZipInputStream, so its bytes are consumed before the outer loop moves to the
				// next entry. The results of all nested packages are combined in impp.
				if( isPackage( zipEntry.getName() ) ) {
					Transaction<Object> nested = importPackageFile( new ZipInputStream( zipInputStream ), source );
					if( impp != null ) {
						Transaction<Object> combined = new Transaction<>();
						new MultipleTransactionListener( combined ).addTransactions( impp, nested );
						nested = combined;
					}
					impp = nested;
				}
				
				// large entries are referenced in the source file instead of being read into memory
				else if( zipEntry.getSize() > 10000000 ) {
					// For example, a 12,000,000-byte entry becomes a FileData holding only the
					// source file, size, CRC and name. ZipInputStream reports -1 when the size is
					// unknown, so such entries go to the in-memory branch whatever their size.
					FileData data = new FileData( source, zipEntry.getSize(), zipEntry.getCrc(), zipEntry.getName() );
					contents.put( zipEntry.getName(), data );
				}
				
				else
					contents.put( zipEntry.getName(), new FileData( Tools.readStream( zipInputStream ) ) );
				
				// Skips any unread rest of the entry, such as a large entry that was only
				// referenced, so getNextEntry starts at the next header.
				zipInputStream.closeEntry();
				
			}
			
			// An archive with no manifest leaves imp null, so the result depends only on nested
			// packages; with none, importPackageData reports the missing manifest as ERROR.
			if( contents.containsKey( PACKAGE_MANIFEST ) || impp == null )
				imp = importPackageData( contents );
			
		}
		catch( IOException e ) {
			// After an I/O error the transaction is set to ERROR. Any imp or impp found before the
			// failure is still passed to addTransactions below.
			logger.log( Level.WARNING, "I/O Exception while parsing package file", e );
			transaction.setStatus( Transaction.Status.ERROR );
		}
		
		// Either argument may be null: imp when only nested packages carry a manifest, impp when
		// there are no nested packages.
		multipleTransactionListener.addTransactions( imp, impp );
		return transaction;
		
	}
	
	
	
	
	
	/**
	 * Public, so it also accepts a map built by other callers. Checks run in order and return
	 * ERROR at the first failure. The boot file is not checked here; a missing boot entry only
	 * means importFiles skips the boot import.
	 */
	@SuppressWarnings("unchecked")
	public Transaction<Object> importPackageData( Map<String, FileData> contents ) {
		
		Transaction<Object> transaction = new Transaction<>();
		
		if( !contents.containsKey( PACKAGE_MANIFEST ) ) {
			transaction.setStatus( Transaction.Status.ERROR );
			logger.log( Level.SEVERE, "Failed to load package information. File missing from archive." );
			return transaction;
		}
		
		Properties properties = new Properties();
		
		try {
			properties.load( new ByteArrayInputStream( contents.get( PACKAGE_MANIFEST ).getBytes() ) );
		}
		catch( IOException e ) {
			transaction.setStatus( Transaction.Status.ERROR );
			logger.log( Level.SEVERE, "Failed to load package information", e );
			return transaction;
		}
		
		// For example, a manifest with DeviceType, SoftwareVersion and SoftwareFilename but no
		// definition keys passes, and so does one with DeviceType plus both definition keys.
		if( !packageInfoIsValid( properties ) ) {
			transaction.setStatus( Transaction.Status.ERROR );
			return transaction;
		}
		
		String softwareFilename = properties.getProperty( PARAMETER_SOFTWARE_FILENAME );
		String definitionFilename = properties.getProperty( PARAMETER_DEFINITION_FILENAME );
		String templatesFilename = properties.getProperty( PARAMETER_TEMPLATES_FILENAME );
		String conversionFilename = properties.getProperty( PARAMETER_CONVERSION_FILENAME );
		
		// A file named in the manifest must exist in the archive. FileData values are never null,
		// so a null from get means the entry is absent.
		if( softwareFilename != null && contents.get( softwareFilename ) == null ) {
			logger.log( Level.SEVERE, "No such file: '" + softwareFilename + "'" );
			transaction.setStatus( Transaction.Status.ERROR );
			return transaction;
		}
		
		if( templatesFilename != null && contents.get( templatesFilename ) == null ) {
			logger.log( Level.SEVERE, "No such file: '" + templatesFilename + "'" );
			transaction.setStatus( Transaction.Status.ERROR );
			return transaction;
		}
		
		if( conversionFilename != null && contents.get( conversionFilename ) == null ) {
			logger.log( Level.SEVERE, "No such file: '" + conversionFilename + "'" );
			transaction.setStatus( Transaction.Status.ERROR );
			return transaction;
		}
		
		if( definitionFilename != null && contents.get( definitionFilename ) == null ) {
			logger.log( Level.SEVERE, "No such file: '" + definitionFilename + "'" );
			transaction.setStatus( Transaction.Status.ERROR );
			return transaction;
		}
		
		Transaction<Object> importTransaction = importFiles( contents, properties );
		// Only DONE, TIMEOUT and ERROR are mapped. Other status changes leave the returned
		// transaction as it is until the import finishes.
		importTransaction.addListener( new ModelObjectListener() {
			@Override
			public void modelObjectChanged( ModelObject modelObject, Object oldValue, Object newValue ) {
				switch( importTransaction.getStatus() ) {
					case DONE:
						transaction.setStatus( Transaction.Status.DONE );
						break;
					case TIMEOUT:
					case ERROR:
						transaction.setStatus( Transaction.Status.ERROR );
						break;
				}
			}
		});
		
		return transaction;
		
	}
	
	
	
	
	
	/**
	 * Starts every part at once except templates. A key missing from the manifest gives a null
	 * name, and HashMap.get(null) returns null here because no entry has a null key. That is how
	 * each absent part is skipped.
	 */
	private Transaction<Object> importFiles( Map<String, FileData> contents, Properties properties ) {
		
		String deviceType = properties.getProperty( PARAMETER_DEVICE_TYPE );
		String softwareFilename = properties.getProperty( PARAMETER_SOFTWARE_FILENAME );
		String softwareVersion = properties.getProperty( PARAMETER_SOFTWARE_VERSION );
		String definitionVersion = properties.getProperty( PARAMETER_DEFINITION_VERSION );
		String definitionFilename = properties.getProperty( PARAMETER_DEFINITION_FILENAME );
		String templatesFilename = properties.getProperty( PARAMETER_TEMPLATES_FILENAME );
		String conversionFilename = properties.getProperty( PARAMETER_CONVERSION_FILENAME );
		String bootFilename = properties.getProperty( PARAMETER_BOOTSOFTWARE_FILENAME );
		String bootVersion = properties.getProperty( PARAMETER_BOOTSOFTWARE_VERSION );
		
		Transaction<Object> imp;
		final Transaction<Object> transaction = new Transaction<>();
		
		logger.info( "Importing package for " + deviceType + ": " + definitionVersion );
		
		FileData software = contents.get( softwareFilename );
		FileData boot = contents.get( bootFilename );
		FileData definition = contents.get( definitionFilename );
		final FileData templates = contents.get( templatesFilename );
		FileData conversion = contents.get( conversionFilename );
		final MultipleTransactionListener multipleTransactionListener = new MultipleTransactionListener( transaction );
		
		// The template import starts only after the definition succeeds and is not in the list
		// passed to addTransactions. An extra count is reserved here so the combined transaction
		// cannot finish before the templates are done. The condition must match the one that
		// starts importTemplates. Empty template data reserves no count.
		if( definition != null && !definition.isEmpty() && definition.getLength() > 0 && templates != null && !templates.isEmpty() )
			multipleTransactionListener.increaseTransactions();
		
		// Main software is imported with SoftwareType.FIRMWARE, boot software below with
		// SoftwareType.BOOT. Both pass the definition version as their target version.
		if( software != null && !software.isEmpty() )
			imp = importSoftware( software, deviceType, softwareFilename, softwareVersion, definitionVersion, SoftwareType.FIRMWARE );
		else
			imp = null;
		
		Transaction<Object> tmp;
		
		if( boot != null && !boot.isEmpty() )
			tmp = importSoftware( boot, deviceType, bootFilename, bootVersion, definitionVersion, SoftwareType.BOOT );
		else
			tmp = null;
		
		Transaction<Object> convImp;
		
		if( conversion != null && !conversion.isEmpty() )
			convImp = importConversion( conversion.getBytes() );
		else
			convImp = null;
		
		final Transaction<Object> definitionTransaction;
		
		// When the definition import succeeds, its listener starts the template import and
		// registers the combined listener on it, which uses the count reserved above.
		if( definition != null && !definition.isEmpty() ) {
			definitionTransaction = importDefinition( definition.getBytes(), definitionFilename );
			definitionTransaction.addListener( new ModelObjectListener() {
				@Override
				public void modelObjectChanged( ModelObject modelObject, Object oldValue, Object newValue ) {
					switch( definitionTransaction.getStatus() ) {
						case DONE:
							if( templates != null && !templates.isEmpty() ) {
								importTemplates( templates.getBytes() ).addListener( multipleTransactionListener );
							}
							break;
						case TIMEOUT:
						case ERROR:
							// A failed definition sets the combined transaction to ERROR directly,
							// and the templates are never started.
							transaction.setStatus( Transaction.Status.ERROR );
							break;
					}
				}
			});
		}
		else
			definitionTransaction = null;
		
		// The definition, software, conversion and boot transactions are combined. Any of them is
		// null when its part was absent or empty.
		multipleTransactionListener.addTransactions( definitionTransaction, imp, convImp, tmp );
		return transaction;
		
	}
	
	
	
	
	
	/**
	 * Wraps SoftwareManager.importSoftware. A TIMEOUT is turned into ERROR on the same
	 * transaction, so listeners that check for ERROR also catch timeouts.
	 */
	private Transaction<Object> importSoftware( FileData fileData, String type, String filename, String version, String targetVersion, SoftwareType swType ) {
		
		final Transaction<Object> transaction = softwareManager.importSoftware( fileData, filename, type, version, targetVersion, swType );
		transaction.addListener( new ModelObjectListener() {
			@Override
			public void modelObjectChanged( ModelObject modelObject, Object oldValue, Object newValue ) {
				switch( transaction.getStatus() ) {
					case TIMEOUT:
					case ERROR:
						transaction.setStatus( Transaction.Status.ERROR );
						break;
				}
			}
		});
		return transaction;
		
	}
	
	
	
	
	
	/**
	 * Follows the same TIMEOUT-to-ERROR pattern as importSoftware, for the parameter conversion
	 * data.
	 */
	private Transaction<Object> importConversion( byte[] data ) {
		final Transaction<Object> transaction = parameterConversionManager.importConversionFile( data );
		transaction.addListener( new ModelObjectListener() {
			@Override
			public void modelObjectChanged( ModelObject modelObject, Object oldValue, Object newValue ) {
				switch( transaction.getStatus() ) {
					case TIMEOUT:
					case ERROR:
						transaction.setStatus( Transaction.Status.ERROR );
						break;
				}
			}
		});
		return transaction;
	}
	
	
	
	
	
	/**
	 * Follows the same TIMEOUT-to-ERROR pattern. Its status decides whether importFiles starts the
	 * template import.
	 */
	private Transaction<Object> importDefinition( byte[] data, String filename ) {
		
		final Transaction<Object> transaction = definitionManager.importDefinition( data, filename );
		transaction.addListener( new ModelObjectListener() {
			@Override
			public void modelObjectChanged( ModelObject modelObject, Object oldValue, Object newValue ) {
				switch( transaction.getStatus() ) {
					case TIMEOUT:
					case ERROR:
						transaction.setStatus( Transaction.Status.ERROR );
						break;
				}
			}
		});
		return transaction;
		
	}
	
	
	
	
	
	/**
	 * Imports template data through the PdmExportFileImporter and turns a TIMEOUT into ERROR like
	 * the other wrappers.
	 */
	private Transaction<Object> importTemplates( byte[] data ) {
		final Transaction<Object> transaction = fileImporter.importFileData( data );
		transaction.addListener( new ModelObjectListener() {
			@Override
			public void modelObjectChanged( ModelObject modelObject, Object oldValue, Object newValue ) {
				switch( transaction.getStatus() ) {
					case TIMEOUT:
					case ERROR:
						transaction.setStatus( Transaction.Status.ERROR );
						break;
				}
			}
		});
		return transaction;
	}
	
	
	
	
	
	/**
	 * Needs DeviceType plus at least one complete pair: definition version and file name, or
	 * software version and file name. A half pair, such as DefinitionVersion without
	 * DefinitionFilename, does not count.
	 */
	private boolean packageInfoIsValid( Properties properties ) {
		
		return properties.containsKey( PARAMETER_DEVICE_TYPE ) &&
				( ( properties.containsKey( PARAMETER_DEFINITION_VERSION ) && properties.containsKey( PARAMETER_DEFINITION_FILENAME ) ) ||
				( properties.containsKey( PARAMETER_SOFTWARE_VERSION ) && properties.containsKey( PARAMETER_SOFTWARE_FILENAME ) ) );
		
	}
	
	
	
	
	
}
