package com.ralvenex.pdmgui.model;

import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This abstract class defines the behavior of all file importers.
 * 
 * 
 */
public abstract class PdmClientFileImporter
{
    /** The logger for this component. */
    protected static final Logger logger = Logger.getLogger(PdmClientFileImporter.class.getName());

    /** The transaction for the import. */
    Transaction<Object> transaction;

    /**
     * A list of error messages that occurred during the import.
     */
    private ArrayList<String> errorMessages = new ArrayList<String>();

    /**
     * The default constructor.
     */
    protected PdmClientFileImporter()
    {
    }

    /**
     * Imports a single file.
     * 
     * @param file
     *        the file to import
     * @return A transaction for this import.
     * @throws FileNotFoundException
     *         if the file is not found
     */
    public Transaction<Object> importFile(File file) throws FileNotFoundException
    {
        // The FileNotFoundException in the signature is never thrown, because importFiles records
        // a missing file as an error instead.
        return this.importFiles(new File[]
        { file });
    }

    /**
     * Conducts a file import using just a stream.
     * 
     * @param stream
     *        The stream of data to import.
     * @return A transaction for this import.
     */
    public Transaction<Object> importFileStream(InputStream stream)
    {
        return this.importFiles(new InputStream[]
        { new BufferedInputStream(stream) });
    }

    /**
     * Conducts a file import using just a byte array.
     * 
     * @param data
     *        The data to import.
     * @return A transaction for this import.
     */
    public Transaction<Object> importFileData(byte[] data)
    {
        // A null array causes a NullPointerException inside ByteArrayInputStream.
        InputStream[] streams = { new BufferedInputStream(new ByteArrayInputStream(data)) };
        return this.importFiles(streams);
    }

    /**
     * Imports several files.
     * 
     * @param files
     *        the files to import
     * @return A transaction for this import.
     */
    public Transaction<Object> importFiles(File[] files)
    {
        InputStream[] streams = new InputStream[files.length];
        for (int i = 0; i < files.length; i++)
        {
            try
            {
                // When a file is missing its slot stays null, and runImportFiles skips null slots,
                // so the remaining files are still imported.
                streams[i] = new BufferedInputStream(new FileInputStream(files[i]));
            }
            catch (FileNotFoundException e)
            {
                addError(Translator.translate(TranslationId.FILE_IMPORT_FILE_NOT_FOUND) + files[i].getName(), e);
            }
        }

        // start importing the files
        return this.importFiles(streams);
    }

    /**
     * Imports a given set of files.
     * 
     * @param inputStreams
     *        The input streams for the import.
     * @return A transaction for this import.
     */
    public Transaction<Object> importFiles(final InputStream[] inputStreams)
    {
        logger.fine("Starting import");
        // A new transaction is created on every call; each import sets the status on its own
        // transaction.
        final Transaction<Object> importTransaction = new Transaction<Object>();
        transaction = importTransaction;
        
        // did we get any streams?  If not, we are done.
        if (inputStreams == null || inputStreams.length == 0)
        {
            logger.fine("Nothing to import.");
            // With no streams, the status is set on the calling thread before the transaction is
            // returned.
            checkResults(importTransaction);
        }
        else
        {
            // The transaction is returned at once while the import runs on this thread; callers
            // have to watch its status.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    runImportFiles(inputStreams);
                    // This runs only after every importFile call has brought the monitor back to
                    // zero.
                    checkResults(importTransaction);
                }
            }, "ClientFileImporterThread::" + getClass().getSimpleName()).start();
        }
        return importTransaction;
    }

    /**
     * Import the given files and wait until all imports are finished.
     * 
     * @param inputStreams
     *        The input streams for the import.
     */
    private void runImportFiles(InputStream[] inputStreams)
    {
        // set up a mutual exclusion object so we can check to see when we are done
        MutableIntegerMonitor integerMonitor = new MutableIntegerMonitor();

        // start importing the files
        for (InputStream stream : inputStreams)
        {
            if (stream != null)
            {
                importFile(stream, integerMonitor);
            }
        }

        // wait until we are done importing
        synchronized (integerMonitor)
        {
            while (integerMonitor.get() > 0)
            {
                try
                {
                    logger.finest("Waiting for import to finish.");
                    // The count is read while holding the lock, so a decrement and notify cannot
                    // happen between the check and the wait.
                    integerMonitor.wait();
                }
                catch (InterruptedException e)
                {
                    // don't care if we are interrupted.
                }
            }
        }

        logger.fine("Finished importing files");
    }

    /**
     * @return true if there are any error messages.
     */
    public boolean hasErrors()
    {
        synchronized (errorMessages)
        {
            return errorMessages.size() != 0;
        }
    }

    /**
     * Add an error message.
     * 
     * @param msg
     *        the message to add.
     */
    protected void addError(String msg)
    {
        synchronized (errorMessages)
        {
            this.errorMessages.add(msg);
        }
        logger.warning(msg);
    }

    /**
     * Add an error message.
     * 
     * @param msg
     *        the message to add.
     * @param t
     *        the throwable for stack trace
     */
    protected void addError(String msg, Throwable t)
    {
        addError(msg);
        logger.log(Level.SEVERE, msg, t);
    }

    /**
     * This method checks the results of the import. If there are errors, the transaction state is set to ERROR,
     * otherwise to DONE.
     */
    private void checkResults(Transaction<Object> importTransaction)
    {
        logger.fine("Checking import results");
        if (hasErrors())
        {
            StringBuilder sb = new StringBuilder();
            // More than 20 errors are replaced by a single summary message so the error text stays
            // short.
            if (getErrorMessages().size() > 20)
            {
                sb.append(Translator.translate(TranslationId.FILE_IMPORT_MAX_ERRORS));
            }
            else
            {
                for (String msg : getErrorMessages())
                {
                    sb.append(msg);
                    sb.append("\n");
                }
            }
            importTransaction.setErrorMessage(sb.toString());
            logger.fine("Setting status of import to ERROR");
            logger.warning(sb.toString());
            synchronized (errorMessages)
            {
                errorMessages.clear();
            }
            importTransaction.setStatus(Transaction.Status.ERROR);
        }
        else
        {
            importTransaction.setStatus(Transaction.Status.DONE);
        }
    }

    /**
     * Returns the list of error messages that occurred during the import.
     * 
     * @return A list of error messages.
     */
    protected ArrayList<String> getErrorMessages()
    {
        // A copy is returned so callers can iterate without holding the lock, though clone itself
        // runs without locking.
        return (ArrayList<String>) errorMessages.clone();
    }

    /**
     * Imports a single file.
     * 
     * @param inputStream
     *        the stream from which the file is imported
     * @param integerMonitor
     *        the monitor used to synchronize the import.
     */
    protected abstract void importFile(InputStream inputStream, MutableIntegerMonitor integerMonitor);
}
