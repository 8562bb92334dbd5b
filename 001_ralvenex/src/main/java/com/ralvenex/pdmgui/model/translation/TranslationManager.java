/*
 * Client-side access to translations held on the server: it fetches a language's translation XML,
 * lists the available languages, imports translation files and deletes languages, each by wrapping
 * a request in a ServerJob sent through the MessageBox. Most operations return a Transaction at
 * once, and a MessageListener later sets its status to DONE or ERROR. getTranslation instead
 * blocks on a counter monitor until its listener reports or five seconds pass. Fetched XML can be
 * written to a single cache file, which getTranslationFromCache parses back and
 * clearTranslationCache deletes. After connecting, a one-shot listener on the Communication
 * exports the user's selected language to that cache.
 */
package com.ralvenex.pdmgui.model.translation;

import com.ralvenex.pdmgui.constants.StatusConstants;
import com.ralvenex.pdmgui.model.Communication;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.MutableIntegerMonitor;
import com.ralvenex.pdmgui.model.PdmServerFileImporter;
import com.ralvenex.pdmgui.model.PdmSynchronousFileImporter;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.translations.TranslationDeleteRequest;
import com.ralvenex.pdmgui.remote.translations.TranslationGetRequest;
import com.ralvenex.pdmgui.remote.translations.TranslationGetResponse;
import com.ralvenex.pdmgui.remote.translations.TranslationImportRequest;
import com.ralvenex.pdmgui.remote.translations.TranslationListRequest;
import com.ralvenex.pdmgui.remote.translations.TranslationListResponse;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.ByteStream;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.TranslationParser;
import com.ralvenex.util.translation.Translator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TranslationManager extends ModelObject implements PdmServerFileImporter {
    
    private static final Logger logger = Logger.getLogger(TranslationManager.class.getName());
    /**
     * Name of the single cache file; every cache operation uses this one file, so caching a
     * language overwrites whatever language was cached before.
     */
    private static final String FILENAME = "translation_cache.xml";
    
    private final MessageBox messageBox;

    private String cacheFilepath;
    private Communication communication;
    private CommunicationListener communicationListener;

    public TranslationManager(MessageBox messageBox, Communication communication) {
        this.messageBox = messageBox;
        this.communication = communication;
        // Resolved once here, under the client data directory; export, save, load and clear all
        // work on this same path.
        this.cacheFilepath = Tools.getClientDataDirectory() + File.separator + FILENAME;
        this.communicationListener = new CommunicationListener();
        // Registering in the constructor lets the manager see the first connection event; the
        // listener removes itself after handling it.
        this.communication.addListener(this.communicationListener);
    }
    
    /**
     * Sends an asynchronous get request and returns the Transaction at once; the listener later
     * stores the XML bytes and marks it DONE, or marks it ERROR on failure or when sending throws.
     */
    private Transaction<ByteStream> getTranslationByteStream(String language) {
        TranslationGetRequest request = new TranslationGetRequest();
        final Transaction<ByteStream> transaction = new Transaction<ByteStream>();
        request.setLanguage(language);
        logger.fine("Fetching translation for: " + language);
        try {
            String description = Translator.translate(TranslationId.SERV_JOB_TRLSMAN_TRANSLATIONS);
            ServerJob job = new ServerJob(request, description, new MessageListener() {
                public void newResponse(AbstractResponse response) {
                    TranslationGetResponse trslResponse = (TranslationGetResponse) response;
                    byte[] xmlData = trslResponse.getXmlData();
                    // Data is set before the status, so code reacting to DONE finds the bytes
                    // already present, as exportTranslationToCache relies on.
                    transaction.setData(new ByteStream(xmlData));
                    logger.fine("Received translation data for: " + language);
                    transaction.setStatus(Transaction.Status.DONE);
                }
                @Override
                public void requestFailed(AbstractResponse response) {
                    // Only status 400 and RESOURCE_NOT_FOUND get their own log lines; every
                    // failure status still ends as ERROR.
                    if (response.getStatus() == 400) {
                        logger.warning("Translation request failed, database error");
                    } else if (response.getStatus() == StatusConstants.RESOURCE_NOT_FOUND) {
                        logger.warning("Translation to the language "
                                + "\"" + language + "\" was not found");
                    }
                    transaction.setStatus(Transaction.Status.ERROR);
                }
            });
            messageBox.sendRequest(job);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Translation request failed", e);
            transaction.setStatus(Transaction.Status.ERROR);
        }
        return transaction;
    }

    /**
     * Get translation data with optional caching of the result. This 
     * method blocks. If the translation file cannot be fetched within
     * five seconds, an IOException is thrown.
     * @throws IOException if not connected or some other IO error occurs
     */
    public TranslationData getTranslation(String language,
    		boolean cacheResult) throws IOException {
    	// The counter starts at 1 for the one outstanding request; TranslationDataListener brings
    	// it to 0 on success or failure, which is how this thread tells a finished request from a
    	// timeout.
    	MutableIntegerMonitor monitor = new MutableIntegerMonitor();
        monitor.increase();
        TranslationGetRequest request = new TranslationGetRequest();
        request.setLanguage(language);
        Wrapper<TranslationData> wrapper = new Wrapper<TranslationData>();
        logger.fine("Fetching translation for: " + language);
        ServerJob job = new ServerJob(request, "", 
                new TranslationDataListener(monitor, wrapper, cacheResult));
        // Unlike the other requests, an IOException from sending is not caught here and reaches
        // the caller as declared.
        messageBox.sendRequest(job);
        synchronized (monitor) {
			// If the reply has already brought the counter to 0 before this lock was taken, the
			// wait is skipped entirely.
			if (monitor.get() > 0) {
				try {
					// Waits at most 5000 ms; an interrupt also ends the wait and falls through to
					// the check below.
					monitor.wait(5000);
				} catch (InterruptedException e) {
					// nothing
				}
			}
			// A count still above 0 means no callback ran in time, so the call fails rather than
			// returning an empty result.
			if (monitor.get() > 0) {
				throw new IOException("Timeout while getting translation, not connected?");					
			}
		}    
        // Null when the request failed, since requestFailed never sets the wrapper.
        return wrapper.get();
    }

    /**
     * Follows the same asynchronous pattern as getTranslationByteStream; on DONE the data is the
     * server's language array, and failures are logged without looking at the status code.
     */
    public Transaction<String[]> getAvailableLanguages() {
        TranslationListRequest request = new TranslationListRequest();
        final Transaction<String[]> transaction = new Transaction<String[]>();
        try {
            String description = Translator.translate(TranslationId.SERV_JOB_TRLSMAN_LANGUAGES);
            ServerJob job = new ServerJob(request, description, new MessageListener() {
                public void newResponse(AbstractResponse response) {
                    TranslationListResponse trslResponse = (TranslationListResponse) response;
                    transaction.setData(trslResponse.getLanguages());
                    logger.log(Level.FINE, "Translation language list request succeed");
                    transaction.setStatus(Transaction.Status.DONE);
                }
                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.log(Level.WARNING, "Translation language list request failed");
                    transaction.setStatus(Transaction.Status.ERROR);
                }
            });
            messageBox.sendRequest(job);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Translation language list request failed", e);
            transaction.setStatus(Transaction.Status.ERROR);
        }
        return transaction;
    }
    
    /**
     * Hands this manager to PdmSynchronousFileImporter as its PdmServerFileImporter, so each
     * file's upload goes through importFile; the same Transaction given to the importer is
     * returned.
     */
    public Transaction<Object> importTranslations(File[] files) {
        Transaction<Object> transaction = new Transaction<Object>();
        new PdmSynchronousFileImporter(this, files, transaction)
            .begin();
        return transaction;        
    }

    @Override
    public Transaction<Object> importFile(File file) {
        return importTranslation(file);
    }
    
    /**
     * One upload request per file; success carries no data, so the Transaction only ever receives
     * a status.
     */
    private Transaction<Object> importTranslation(File file) {
        TranslationImportRequest request = new TranslationImportRequest(file);
        final Transaction<Object> transaction = new Transaction<Object>();
        try {
            String description = Translator.translate(TranslationId.SERV_JOB_TRLSMAN_IMPORT);
            ServerJob job = new ServerJob(request, description, new MessageListener() {
                public void newResponse(AbstractResponse response) {
                    logger.fine("Translation import succeeded");
                    transaction.setStatus(Transaction.Status.DONE);
                }
                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.warning("Translation import failed");
                    transaction.setStatus(Transaction.Status.ERROR);
                }
            });
            messageBox.sendRequest(job);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Translation import failed", e);
            transaction.setStatus(Transaction.Status.ERROR);
        }
        return transaction;        
    }

    /**
     * Asks the server to remove a language; as with an import, only the status is reported.
     */
    public Transaction<Object> deleteTranslation(String language) {
        TranslationDeleteRequest request = new TranslationDeleteRequest();
        request.setLanguage(language);
        final Transaction<Object> transaction = new Transaction<Object>();
        try {
            String description = Translator.translate(TranslationId.SERV_JOB_TRLSMAN_DELETE);
            ServerJob job = new ServerJob(request, description, new MessageListener() {
                public void newResponse(AbstractResponse response) {
                    logger.fine("Translation delete succeeeded");
                    transaction.setStatus(Transaction.Status.DONE);
                }
                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.warning("Translation delete failed");
                    transaction.setStatus(Transaction.Status.ERROR);
                }
            });
            messageBox.sendRequest(job);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Translation delete failed", e);
            transaction.setStatus(Transaction.Status.ERROR);
        }
        return transaction;        
    }
    
    /**
     * Fetches asynchronously and returns before anything is written; the cache file is replaced
     * only once the transaction reaches DONE, so an ERROR leaves any existing cache untouched.
     */
    public void exportTranslationToCache(String language) {
        final Transaction<ByteStream> transaction = getTranslationByteStream(language);
        transaction.addListener(new ModelObjectListener() {
            public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue) {
                switch (transaction.getStatus()) {
                case DONE:
                    File file = new File(cacheFilepath);
                    if (file.exists()) {
                        file.delete();
                    }
                    saveByteStreamToFile(file, transaction.getData().toByteArray());
                }
            }
        });
    }

    private void saveByteStreamToCache(byte[] bytes) {
        saveByteStreamToFile(new File(cacheFilepath), bytes);
    }

    /**
     * try-with-resources closes the stream even when the write fails; an IOException is only
     * logged, so callers cannot tell whether the cache was written.
     */
    private void saveByteStreamToFile(File file, byte[] bytes) {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes);
        } catch (IOException e) {
            logger.severe("Unable to save translation cache");
        }
    }

    /**
     * Returns null when no cache file exists; otherwise it parses the file as the same XML the
     * server sends.
     */
    public TranslationData getTranslationFromCache() {
        try {
            return TranslationParser.parse(new FileInputStream(cacheFilepath));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public void clearTranslationCache() {
        // The boolean result of delete is ignored, so a missing cache file is not an error.
        new File(cacheFilepath).delete();
    }

    @Override
    public void clear() {
    }
    
    @Override
    public void refresh() {
    }

    /**
     * On a change of the Communication whose old value is a String while connected, it caches the
     * user's chosen language, falling back to the DEFAULT_TRANSLATION setting, and then
     * unregisters itself.
     */
    private class CommunicationListener implements ModelObjectListener {
        public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue) {
            if (object instanceof Communication && oldValue instanceof String &&
                    communication.isConnected()) {
                String defaultLanguage = Config.getString(SystemSetting.DEFAULT_TRANSLATION);
                String selectedLanguage = UserSettings.getInstance().getString(
                        "com.ralvenex.pdmgui.translation.translator.selectedLanguage", defaultLanguage);
                // The built-in language is skipped; any other selection is fetched from the server
                // and cached.
                if (!selectedLanguage.equals(Translator.getBuiltInLanguage())) {
                    exportTranslationToCache(selectedLanguage);
                }
                // Removal happens only inside this branch, so events that do not match keep the
                // listener registered until the first one that does.
                communication.removeListener(communicationListener);
            }
        }
    }
    
    /**
     * Mutable holder that lets the response callback hand its parsed result back to the thread
     * waiting in getTranslation.
     */
    private class Wrapper<T> {
    	private T object;
    	public Wrapper() {}
    	public void set(T object) { this.object = object; }
    	public T get() { return this.object; }
    }

    /**
     * Completes one getTranslation call: it parses the XML into the shared wrapper, can also write
     * the raw bytes to the cache, and decrements the shared counter on both success and failure.
     */
    private class TranslationDataListener implements MessageListener {
    	private Wrapper<TranslationData> wrapper;
        private MutableIntegerMonitor monitor;
        private boolean cacheResult;

        TranslationDataListener(MutableIntegerMonitor monitor, Wrapper<TranslationData> wrapper, boolean cacheResult) {
            this.monitor = monitor;
            this.wrapper = wrapper;
            this.cacheResult = cacheResult;
        }
        
        @Override
        public void newResponse(AbstractResponse response) {
        	byte[] xmlData = ((TranslationGetResponse) response).getXmlData();
            wrapper.set(TranslationParser.parse(new ByteArrayInputStream(xmlData)));
            if (cacheResult) {
            	// Caching happens before the decrement, so when getTranslation returns within its
            	// timeout the cache file has already been written or the failure logged.
            	saveByteStreamToCache(xmlData);
            }
            monitor.decrease();
        }
        
        @Override
        public void requestFailed(AbstractResponse response) {
            if (response.getStatus() == 400) {
                logger.warning("Translation request failed, database error");
            } else if (response.getStatus() == StatusConstants.RESOURCE_NOT_FOUND) {
                logger.warning("Translation not found");
            } else {
            	logger.warning("Translation request failed: " + response.getErrorMessage());
            }
            // Decrementing on failure too lets getTranslation see 0 and return null instead of
            // throwing its timeout exception.
            monitor.decrease();
        }
    };

}
