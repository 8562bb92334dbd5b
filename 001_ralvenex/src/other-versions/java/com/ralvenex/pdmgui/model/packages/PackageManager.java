/*
 * Builds package zips and imports them into the server. createPackage checks the input files,
 * writes each as a zip entry and adds a properties manifest naming them. Import runs from
 * importPackages or importFile to importPackageFile, which reads every entry into memory and
 * recurses into nested package archives, then importPackageData checks the manifest and entries,
 * and importFiles requests the software, conversion and definition imports, with templates only
 * after the definition import is DONE. Results travel back as Transaction status changes combined
 * through MultipleTransactionListener, with ERROR or TIMEOUT mapped to ERROR.
 */
package com.ralvenex.pdmgui.model.packages;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.MultipleTransactionListener;
import com.ralvenex.pdmgui.model.PdmExportFileImporter;
import com.ralvenex.pdmgui.model.PdmServerFileImporter;
import com.ralvenex.pdmgui.model.PdmSynchronousFileImporter;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.Transaction.Status;
import com.ralvenex.pdmgui.model.conversions.ParameterConversionManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.presentation.filehandling.FileImportDialog;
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
 * The class responsible for creating package files and importing them from file
 * to the PDM server.
 */
public class PackageManager implements PdmServerFileImporter {

    /**
     * Name of the manifest entry; an archive level without it starts no package import of its own.
     */
    private static final String PACKAGE_MANIFEST = "packageinfo.inf";
    /**
     * Manifest keys; the device type and both definition keys are required by packageInfoIsValid,
     * the others are optional.
     */
    private static final String PARAMETER_DEFINITION_FILENAME = "DefinitionFilename";
    private static final String PARAMETER_DEFINITION_VERSION = "DefinitionVersion";
    private static final String PARAMETER_SOFTWARE_FILENAME = "SoftwareFilename";
    private static final String PARAMETER_SOFTWARE_VERSION = "SoftwareVersion";
    private static final String PARAMETER_DEVICE_TYPE = "DeviceType";
    private static final String PARAMETER_TEMPLATES_FILENAME = "TemplatesFilename";
    private static final String PARAMETER_CONVERSION_FILENAME = "ConversionFilename";
    private static final Logger logger = Logger.getLogger(PackageManager.class.getName());
    private DefinitionManager definitionManager;
    private SoftwareManager softwareManager;
    private ParameterConversionManager parameterConversionManager;
    /**
     * Imports template data; built from the template manager, which the class keeps no other
     * reference to.
     */
    private PdmExportFileImporter fileImporter;

    public PackageManager(SoftwareManager softwareManager, DefinitionManager definitionManager,
            TemplateManager templateManager, ParameterConversionManager parameterConversionManager) {
        this.softwareManager = softwareManager;
        this.definitionManager = definitionManager;
        this.parameterConversionManager = parameterConversionManager;
        this.fileImporter = new PdmExportFileImporter(templateManager);
    }

    /**
     * Returns true only after every entry and the manifest are written; invalid input or an I/O
     * failure returns false, and an existing target is deleted before writing starts.
     */
    public boolean createPackage(File targetFile, String deviceType, String version, File definitionFile,
            String softwareVersion, File softwareFile, File templatesFile, File conversionFile) {
        // The required definition file is checked first; software is checked below, where an
        // empty-named software file counts as not supplied.
        if (checkFile(definitionFile)) {
            ZipOutputStream out;
            // A file with an empty name counts as not supplied; any other software file must exist
            // and not be a directory.
            if (softwareFile != null && softwareFile.getName().isEmpty()) {
                softwareFile = null;
            } else if (softwareFile != null && !checkFile(softwareFile)) {
                return false;
            }
            // Supplied software needs a non-empty version, which goes into the manifest.
            if (softwareFile != null && (softwareVersion == null || softwareVersion.isEmpty())) {
                return false;
            }
            // Templates and conversion files follow the same empty-name rule as the software file.
            if (templatesFile != null && templatesFile.getName().isEmpty()) {
                templatesFile = null;
            } else if (!checkFile(templatesFile)) {
                return false;
            }
            if (conversionFile != null && conversionFile.getName().isEmpty()) {
                conversionFile = null;
            } else if (!checkFile(conversionFile)) {
                return false;
            }

            if (targetFile.exists()) {
                targetFile.delete();
            }

            // The definition version comes from the version argument; optional keys are written
            // only for files that are packaged, which is how importers tell what is present.
            Properties props = new Properties();
            props.put(PARAMETER_DEVICE_TYPE, deviceType);
            props.put(PARAMETER_DEFINITION_VERSION, version);
            props.put(PARAMETER_DEFINITION_FILENAME, definitionFile.getName());
            if (softwareFile != null) {
                props.put(PARAMETER_SOFTWARE_VERSION, softwareVersion);
                props.put(PARAMETER_SOFTWARE_FILENAME, softwareFile.getName());
            }
            if (templatesFile != null) {
                props.put(PARAMETER_TEMPLATES_FILENAME, templatesFile.getName());
            }
            if (conversionFile != null) {
                props.put(PARAMETER_CONVERSION_FILENAME, conversionFile.getName());
            }

            try {
                out = new ZipOutputStream(new FileOutputStream(targetFile));

                // Payload files come first and the manifest last; importers read all entries into
                // a map, so order does not matter to them.
                addFileToZip(out, definitionFile);
                if (softwareFile != null) {
                    addFileToZip(out, softwareFile);
                }
                if (templatesFile != null) {
                    addFileToZip(out, templatesFile);
                }
                if (conversionFile != null) {
                    addFileToZip(out, conversionFile);
                }

                out.putNextEntry(new ZipEntry(PACKAGE_MANIFEST));
                // Properties.store writes ISO 8859-1 text with the comment and a date line;
                // closing the stream below finishes the zip archive.
                props.store(out, "Package manifest file");

                out.close();

            } catch (FileNotFoundException ex) {
                return false;

            } catch (IOException ex) {
                return false;
            } catch (UncheckedIOException ex) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * True only for an existing path that is not a directory.
     */
    private boolean checkFile(File file) {
        return file.exists() && !file.isDirectory();
    }

    /**
     * Copies one file as a zip entry named after the file alone, so two inputs with the same name
     * would clash. I/O errors are rethrown unchecked, so the package is reported as not created.
     */
    private void addFileToZip(ZipOutputStream outputStream, File inputFile) {
        try {
            FileInputStream input = new FileInputStream(inputFile);
            outputStream.putNextEntry(new ZipEntry(inputFile.getName()));
            // read returns -1 at end of file and never 0 for a non-empty buffer, so the loop ends
            // only when the file is fully copied.
            byte[] buffer = new byte[1024];
            int size;
            while ((size = input.read(buffer)) > 0) {
                outputStream.write(buffer, 0, size);
            }
            outputStream.closeEntry();
            input.close();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Examines a package file to determine if it is another package file. A file
     * is a package if its name ends with one of the extensions in
     * {@code FileImportDialog.PACKAGE_EXTENSIONS}.
     *
     * @param filename the filename to examine
     * @return {@code true} if the filename is a package file
     */
    private boolean isPackage(String filename) {
        // endsWith is case-sensitive, so an extension spelled with other letter cases is treated
        // as plain data.
        for (String ending : FileImportDialog.PACKAGE_EXTENSIONS) {
            if (filename.endsWith(ending)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This will import the given files to the PDM-server. If {@code files}
     * contain any files with extensions that are accepted for importing the
     * contents of these will be imported as well.
     *
     * @param files {@code File} objects that are either package files, or other
     * archive files that could contain package files
     * @return a transaction which will be given the status {@code Status.DONE}
     * if all packages were successfully imported, or {@code Status.ERROR} if any
     * errors occured during parsing or importing
     */
    public Transaction<Object> importPackages(File[] files) {
        Transaction<Object> transaction = new Transaction<Object>();
        // The same transaction is handed to the importer and returned to the caller, which watches
        // it for the final status.
        PdmSynchronousFileImporter pdmImporter = new PdmSynchronousFileImporter(this, files, transaction);
        pdmImporter.begin();
        return transaction;
    }

    /**
     * Opens and parses the file on a new thread and returns at once; the returned transaction
     * copies the parse result's status, so callers must wait for a status change rather than read
     * it immediately.
     */
    @Override
    public Transaction<Object> importFile(File file) {
        final Transaction<Object> transaction = new Transaction<Object>();
        Thread importerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(
                            new FileInputStream(file)));

                    final Transaction<Object> innerTransaction = importPackageFile(zipInputStream);
                    // The stream is closed on each status change of the inner transaction and that
                    // status is copied outward; ZipInputStream ignores repeated closes.
                    innerTransaction.addListener(new ModelObjectListener() {
                        @Override
                        public void modelObjectChanged(ModelObject sourceObject, Object indexObject, Object property) {
                            try {
                                zipInputStream.close();
                            } catch (IOException ex) {
                                // Ignore
                            }
                            transaction.setStatus(innerTransaction.getStatus());
                        }
                    });

                } catch (FileNotFoundException ex) {
                    transaction.setStatus(Status.ERROR);
                }
            }
        });
        importerThread.start();
        return transaction;
    }

    /**
     * Reads every entry into memory. Nested package archives are parsed recursively from the same
     * stream, and plain entries are collected for a single package import. The transactions of
     * several nested packages are combined.
     */
    private Transaction<Object> importPackageFile(ZipInputStream zipInputStream) {
        Transaction<Object> trans = new Transaction<Object>();
        Transaction<Object> packageTransaction = null;
        Transaction<Object> nestedTransaction = null;
        // The returned transaction is tied to the package and nested transactions, which are
        // registered only after the whole stream has been read.
        MultipleTransactionListener listener = new MultipleTransactionListener(trans);
        try {
            ZipEntry entry;
            Map<String, byte[]> allEntries = new HashMap<String, byte[]>();
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (isPackage(entry.getName())) {
                    // The outer stream is positioned at this entry's data, so the nested archive
                    // is read from it; the inner ZipInputStream is never closed, since closing it
                    // would close the outer stream too.
                    Transaction<Object> inner = importPackageFile(new ZipInputStream(zipInputStream));
                    // Several nested packages fold into a chain: with three, the first two combine
                    // into one transaction, which then combines with the third.
                    if (nestedTransaction == null) {
                        nestedTransaction = inner;
                    } else {
                        Transaction<Object> combined = new Transaction<Object>();
                        new MultipleTransactionListener(combined).addTransactions(nestedTransaction, inner);
                        nestedTransaction = combined;
                    }
                } else {
                    // Entries are keyed by their full name, so a later entry with the same name
                    // replaces an earlier one.
                    byte[] data = Tools.readStream(zipInputStream);
                    allEntries.put(entry.getName(), data);
                }
                zipInputStream.closeEntry();
            }
            // Without a manifest packageTransaction stays null and only nested packages count at
            // this level.
            if (allEntries.containsKey(PACKAGE_MANIFEST)) {
                packageTransaction = importPackageData(allEntries);
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, "I/O Exception while parsing package file", ex);
            trans.setStatus(Status.ERROR);
        }
        listener.addTransactions(packageTransaction, nestedTransaction);
        return trans;
    }

    /**
     * Entry point for an archive already unpacked into a map keyed by entry name. Validation
     * failures set ERROR before the transaction is returned, so callers should check its current
     * status as well as listen for changes.
     */
    public Transaction<Object> importPackageData(Map<String, byte[]> allEntries) {

        final Transaction<Object> transaction = new Transaction<Object>();
        if (!allEntries.containsKey(PACKAGE_MANIFEST)) {
            transaction.setStatus(Status.ERROR);
            logger.log(Level.SEVERE, "Failed to load package information. File missing from archive.");
            return transaction;
        }
        Properties packageInfo = new Properties();
        try {
            packageInfo.load(new ByteArrayInputStream(allEntries.get(PACKAGE_MANIFEST)));
        } catch (IOException ex) {
            transaction.setStatus(Status.ERROR);
            logger.log(Level.SEVERE, "Failed to load package information", ex);
            return transaction;
        }
        // The three required keys must be present; optional file names are checked only when the
        // manifest lists them.
        if (!packageInfoIsValid(packageInfo)) {
            transaction.setStatus(Status.ERROR);
            return transaction;
        }
        String softwareFilename = packageInfo.getProperty(PARAMETER_SOFTWARE_FILENAME);
        String definitionFilename = packageInfo.getProperty(PARAMETER_DEFINITION_FILENAME);
        String templatesFilename = packageInfo.getProperty(PARAMETER_TEMPLATES_FILENAME);
        String conversionFilename = packageInfo.getProperty(PARAMETER_CONVERSION_FILENAME);

        // Every file the manifest names must have an entry; the first missing one is logged and
        // the import stops with ERROR before anything is sent.
        if (softwareFilename != null && allEntries.get(softwareFilename) == null) {
            logger.log(Level.SEVERE, "No such file: '" + softwareFilename + "'");
            transaction.setStatus(Status.ERROR);
            return transaction;

        } else if (templatesFilename != null && allEntries.get(templatesFilename) == null) {
            logger.log(Level.SEVERE, "No such file: '" + templatesFilename + "'");
            transaction.setStatus(Status.ERROR);
            return transaction;

        } else if (conversionFilename != null && allEntries.get(conversionFilename) == null) {
            logger.log(Level.SEVERE, "No such file: '" + conversionFilename + "'");
            transaction.setStatus(Status.ERROR);
            return transaction;

        } else if (allEntries.get(definitionFilename) == null) {
            logger.log(Level.SEVERE, "No such file: '" + definitionFilename + "'");
            transaction.setStatus(Status.ERROR);
            return transaction;
        }

        final Transaction<Object> importTransaction = importFiles(allEntries, packageInfo);
        importTransaction.addListener(new ModelObjectListener() {
            @Override
            public void modelObjectChanged(ModelObject sourceObject, Object indexObject, Object property) {
                // DONE maps to DONE and ERROR or TIMEOUT to ERROR; any other status leaves the
                // outer transaction as it is.
                switch (importTransaction.getStatus()) {
                    case DONE:
                        transaction.setStatus(Status.DONE);
                        break;
                    case ERROR:
                    case TIMEOUT:
                        transaction.setStatus(Status.ERROR);
                        break;
                }
            }
        });
        return transaction;
    }

    /**
     * Import all available files from the parsed package.
     */
    private Transaction<Object> importFiles(Map<String, byte[]> allEntries, Properties packageInfo) {
        final String deviceType = packageInfo.getProperty(PARAMETER_DEVICE_TYPE);
        final String softwareFilename = packageInfo.getProperty(PARAMETER_SOFTWARE_FILENAME);
        final String softwareVersion = packageInfo.getProperty(PARAMETER_SOFTWARE_VERSION);
        final String definitionVersion = packageInfo.getProperty(PARAMETER_DEFINITION_VERSION);
        final String definitionFilename = packageInfo.getProperty(PARAMETER_DEFINITION_FILENAME);
        final String templatesFilename = packageInfo.getProperty(PARAMETER_TEMPLATES_FILENAME);
        final String conversionFilename = packageInfo.getProperty(PARAMETER_CONVERSION_FILENAME);

        final Transaction<Object> transaction = new Transaction<Object>();
        logger.info("Importing package for " + deviceType + ": " + definitionVersion);
        // When an optional name is absent the lookup uses a null key, which a HashMap allows and
        // answers with null, so that import is skipped below.
        byte[] software = allEntries.get(softwareFilename);
        byte[] definition = allEntries.get(definitionFilename);
        final byte[] templateData = allEntries.get(templatesFilename);
        byte[] conversionFileData = allEntries.get(conversionFilename);

        // increaseTransactions is called only when a non-empty definition and template data are
        // both present, matching the templates transaction that the callback below attaches to
        // this listener later.
        final MultipleTransactionListener multipleTransactionListener = new MultipleTransactionListener(transaction);
        if (definition != null && definition.length > 0 && templateData != null) {
            multipleTransactionListener.increaseTransactions();
        }
        final Transaction<Object> softwareImportTransaction;
        Transaction<Object> softwareImportTransactionTemp = null;
        // Software and conversion imports are requested before the definition import and do not
        // wait for it; a null result for an absent file is passed on to addTransactions.
        if (software != null) {
            softwareImportTransactionTemp = importSoftware(software, deviceType, softwareFilename, softwareVersion,
                    definitionVersion);
        }
        softwareImportTransaction = softwareImportTransactionTemp;

        final Transaction<Object> parameterConversionImportTransaction;
        Transaction<Object> tempConversionTransaction = null;
        if (conversionFileData != null) {
            tempConversionTransaction = importConversion(conversionFileData);
        }
        parameterConversionImportTransaction = tempConversionTransaction;

        // The definition import is requested in every case; templates wait for its DONE, and its
        // ERROR or TIMEOUT sets the whole result to ERROR directly.
        final Transaction<Object> definitionImportTransaction = importDefinition(definition, definitionFilename);
        definitionImportTransaction.addListener(new ModelObjectListener() {
            @Override
            public void modelObjectChanged(ModelObject sourceObject, Object indexObject, Object property) {
                switch (definitionImportTransaction.getStatus()) {
                    case DONE:
                        if (templateData != null) {
                            // Templates are imported only after the definition is done, and their
                            // transaction is attached to the shared listener.
                            Transaction<Object> importTemplates = importTemplates(templateData);
                            importTemplates.addListener(multipleTransactionListener);
                        }
                        break;
                    case ERROR:
                    case TIMEOUT:
                        transaction.setStatus(Status.ERROR);
                        break;
                }
            }
        });
        multipleTransactionListener.addTransactions(definitionImportTransaction, softwareImportTransaction,
                parameterConversionImportTransaction);
        return transaction;
    }

    /**
     * Adds a listener that sets ERROR on TIMEOUT, so DONE and ERROR are the final states callers
     * see; the manager takes the filename before the device type, unlike this method's parameter
     * order.
     */
    private Transaction<Object> importSoftware(byte[] software, String deviceType, String softwareFilename,
            String softwareVersion, String definitionVersion) {
        final Transaction<Object> transaction = softwareManager.importSoftware(software, softwareFilename, deviceType,
                softwareVersion, definitionVersion);
        transaction.addListener(new ModelObjectListener() {
            @Override
            public void modelObjectChanged(ModelObject sourceObject, Object indexObject, Object property) {
                switch (transaction.getStatus()) {
                    case DONE:
                        break;
                    case ERROR:
                    case TIMEOUT:
                        transaction.setStatus(Status.ERROR);
                        break;
                }
            }
        });
        return transaction;
    }

    /**
     * Same TIMEOUT-to-ERROR mapping as importSoftware, for the conversion file.
     */
    private Transaction<Object> importConversion(byte[] conversion) {
        final Transaction<Object> transaction = parameterConversionManager.importConversionFile(conversion);
        transaction.addListener(new ModelObjectListener() {
            @Override
            public void modelObjectChanged(ModelObject sourceObject, Object indexObject, Object property) {
                switch (transaction.getStatus()) {
                    case DONE:
                        break;
                    case ERROR:
                    case TIMEOUT:
                        transaction.setStatus(Status.ERROR);
                        break;
                }
            }
        });
        return transaction;
    }

    /**
     * Same TIMEOUT-to-ERROR mapping as importSoftware, for the definition file.
     */
    private Transaction<Object> importDefinition(byte[] definition, String definitionFilename) {
        final Transaction<Object> transaction = definitionManager.importDefinition(definition, definitionFilename);
        transaction.addListener(new ModelObjectListener() {
            @Override
            public void modelObjectChanged(ModelObject sourceObject, Object indexObject, Object property) {
                switch (transaction.getStatus()) {
                    case DONE:
                        break;
                    case ERROR:
                    case TIMEOUT:
                        transaction.setStatus(Status.ERROR);
                        break;
                }
            }
        });
        return transaction;
    }

    /**
     * Same TIMEOUT-to-ERROR mapping as importSoftware, for the template data.
     */
    private Transaction<Object> importTemplates(byte[] templateData) {
        final Transaction<Object> transaction = fileImporter.importFileData(templateData);
        transaction.addListener(new ModelObjectListener() {
            @Override
            public void modelObjectChanged(ModelObject sourceObject, Object indexObject, Object property) {
                switch (transaction.getStatus()) {
                    case DONE:
                        break;
                    case ERROR:
                    case TIMEOUT:
                        transaction.setStatus(Status.ERROR);
                        break;
                }
            }
        });
        return transaction;
    }

    /**
     * Only key presence is checked, so an empty value such as an empty device type still passes.
     */
    private boolean packageInfoIsValid(Properties props) {
        return props.containsKey(PARAMETER_DEVICE_TYPE)
                && props.containsKey(PARAMETER_DEFINITION_VERSION)
                && props.containsKey(PARAMETER_DEFINITION_FILENAME);
    }
}
