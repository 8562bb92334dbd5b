/*
 * Keeps a local list of user file names in step with the server, and sends import, delete and
 * export requests for those files. refresh sends a subscription request, and its success callback
 * then asks for the full list, whose reply replaces the local list. After that, notifications
 * caught by the listener registered in the constructor add, replace or remove single names.
 * Response callbacks and getItems share the list, so each read or write of it in the callbacks and
 * getItems takes its own lock, and each change fires a model-changed event. Imports and deletes go
 * through the inherited sendRequest, while export builds its own Transaction and writes the
 * returned attachment to a local file.
 */
package com.ralvenex.pdmgui.model.userfiles;

import com.ralvenex.gui.PdmServerObjectManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.PdmServerFileImporter;
import com.ralvenex.pdmgui.model.PdmSynchronousFileImporter;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileDeleteRequest;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileExportRequest;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileImportRequest;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileListRequest;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileListResponse;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileSubscriptionResponse;
import com.ralvenex.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a list of user files and sends remove, import and export requests to the server and
 * provides the model with the list of available user files
 *
 */
public class UserFileManager extends PdmServerObjectManager<String> implements PdmServerFileImporter {

    private static final Logger logger = Logger.getLogger(UserFileManager.class.getName());
    /**
     * Names of the user files known on the server, in the order they arrived; the list object is
     * also the lock used around every access in the callbacks and in getItems.
     */
    private ArrayList<String> userFiles;
    /**
     * Kept apart from the instance passed to super; it carries the subscription, list and export
     * jobs built in this class.
     */
    private MessageBox messageBox;


    /**
     * Construct UserFileManager. Creates a listener for the user file subscription
     * notifications.
     * @param msgBox
     * @param loginManager
     */
    public UserFileManager(MessageBox msgBox, LoginManager loginManager) {
        super(msgBox, loginManager);
        messageBox = msgBox;
        // The list is created before the subscription listener is registered, because that
        // listener's notifications write into it.
        userFiles = new ArrayList<String>();

        //User file subscription listener
        messageBox.addActivitySubscriber(ActivityConstants.USERFILE_SUBSCRIPTION, new UserFileSubscriptionListener());

    }

    @Override
    public void clear() {
        // Empties only the local list; nothing is sent to the server and the subscription is left
        // in place.
        userFiles.clear();
        fireModelObjectChanged();
    }

    /**
     * Subscribe for user file changes
     */
    @Override
    public void refresh() {
        // The list itself is read only once the server answers the subscription, so each refresh
        // both re-subscribes and reloads the full list.
        subscribeForUpdates();
    }

    @Override
    public String[] getItems(){
        // Returns a snapshot array, taken under the list's lock as the list is refilled in place;
        // later changes to the list do not show up in it.
        synchronized(userFiles) {
            return userFiles.toArray(new String[userFiles.size()]);
        }
    }

    /**
     * Import a set of user files
     * @param files user files
     * @return Transaction
     */
    public Transaction<Object> importUserFiles(File files[]) {
        Transaction<Object> t = new Transaction<Object>();

        //Create and start importer
        PdmSynchronousFileImporter importer = new PdmSynchronousFileImporter(this, files, t);
        // The transaction is returned right after begin; this method never sets its status, which
        // is left to the importer.
        importer.begin();

        return t;
    }

    @Override
    public Transaction<Object> importFile(File file) {
        // Entry point used through PdmServerFileImporter; it goes to the File overload of
        // importUserFile.
        return importUserFile(file);
    }

    /**
     * Import a user file
     *
     * @param bytes user file data
     * @param userFileName user file name
     * @return Transaction
     */
    public Transaction<Object> importUserFile(byte[] bytes, String userFileName) {
        // The server-side name comes from the argument here rather than from a file, and it also
        // labels the job.
        UserFileImportRequest request = new UserFileImportRequest(bytes, userFileName);
        return sendRequest(request, "Importing user file " + userFileName);
    }

    /**
     * Import user file from file
     *
     * @param file user file
     * @return Transaction
     */
    public Transaction<Object> importUserFile(File file) {
        UserFileImportRequest request = new UserFileImportRequest(file);
        return sendRequest(request, "Importing user file " + file.getName());
    }

    /**
     * Remove a file from the server
     *
     * @param fileName the name of the file
     * @return Transaction
     */
    public Transaction<Object> deleteUserFile(String fileName) {
        UserFileDeleteRequest request = new UserFileDeleteRequest();
        request.setFileName(fileName);

        // The local list is not changed here; the name leaves userFiles only when a "delete"
        // notification arrives through the subscription listener.
        return sendRequest(request, "Deleting user file " + fileName);
    }

    //Subscribes for user file changes
    private void subscribeForUpdates() {
        SubscriptionRequest subscrRequest = new SubscriptionRequest(ActivityConstants.USERFILE_SUBSCRIPTION);
        setRequestHeaderInformation(subscrRequest);
        subscrRequest.setRequestType("subscribe");
        try {
            logger.fine("Sending user file subscription request");

            // On success the full list is read, so the first list load waits for the server to
            // confirm the subscription; a failure is only logged and the list stays as it was.
            MessageListener dummyResponseListener = new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("User file subscription response received");
                    readUserFileList();
                }

                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.severe("User file subscription failed");

                }
            };

            ServerJob job = new ServerJob(subscrRequest, "Subscribing to user file changes", dummyResponseListener);
            messageBox.sendRequest(job);

        } catch (IOException ex) {
            // A send failure is logged with no retry, and in that case the list is not read.
            logger.log(Level.SEVERE, "Failed to send user file subscription request",  ex);
        }
    }

    /**
     * Public, so the list can be reloaded without subscribing again; each call replaces the whole
     * list with the server's reply.
     */
    public void readUserFileList() {
        UserFileListRequest userFileListRequest = new UserFileListRequest();
        setRequestHeaderInformation(userFileListRequest);
        try {
            ServerJob job = new ServerJob(userFileListRequest, "Reading user file list", new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.finest("Received response for user file list");
                    UserFileListResponse resp = (UserFileListResponse)response;
                    synchronized(userFiles) {
                        // The list is cleared and refilled under its own lock; an array already
                        // handed out by getItems is a snapshot and keeps its old contents.
                        userFiles.clear();
                        // Example: a local list [a, b] and a reply of [b, c] leave [b, c], in the
                        // order the server sent them.
                        for (String userfileName : resp.getUserFileList()) {
                            userFiles.add(userfileName);
                        }
                    }
                    // The event is fired after the lock is released, so listeners that call
                    // getItems do not run inside the lock.
                    fireModelObjectChanged();
                }
                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.severe("User file list request failed");
                }
            });

            messageBox.sendRequest(job);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not refresh user file list", e);
        }
    }

    /**
     * Handles pushed notifications that carry an operation and the names it affects, applying them
     * to the list one name at a time.
     */
    private class UserFileSubscriptionListener implements MessageListener {

        @Override
        public void newResponse(AbstractResponse response) {
            UserFileSubscriptionResponse resp = (UserFileSubscriptionResponse)response;
            String operation = resp.getOperation();
            // A null or blank operation is dropped before the list is touched, and no event is
            // fired.
            if(operation == null || operation.trim().length() == 0) return;

            ArrayList<String> affectedUserFiles = new ArrayList<String>();
            for (String userfileName : resp.getUserFileList()) {
                affectedUserFiles.add(userfileName);
            }

            // "new" is matched with case, while "delete" and "edit" ignore case; any other
            // operation changes nothing and fires no event.
            if(operation.equals("new")) {
                addUserFiles(affectedUserFiles);
            } else if (operation.equalsIgnoreCase("delete")) {
                removeUserFiles(affectedUserFiles);
            } else if (operation.equalsIgnoreCase("edit")) {
                // An edit is handled like an add: a name already present keeps its position,
                // otherwise it is appended.
                addUserFiles(affectedUserFiles);
            }
        }

        @Override()
        public void requestFailed(AbstractResponse response) {
        }

        private void removeUserFiles(ArrayList<String> affectedUserFiles) {
            synchronized(userFiles) {
                for(String filename : affectedUserFiles) {
                    // Only the first match of each name is removed. Example: [a, b] with [b, x]
                    // leaves [a] and logs a warning for x.
                    int index = userFiles.indexOf(filename);
                    if(index >= 0) {
                        logger.finer("Removing user file: \"" + filename + "\"");
                        userFiles.remove(index);
                    } else {
                        logger.warning("User file not found: \"" + filename + "\"");
                    }
                }
            }
            // Fired even when no name was found.
            fireModelObjectChanged();
        }

        private void addUserFiles(ArrayList<String> affectedUserFiles) {
            synchronized(userFiles) {
                for(String filename : affectedUserFiles) {
                    // No duplicate is made. Example: [a, b] with [b, c] gives [a, b, c], and b
                    // stays at index 1.
                    int index = userFiles.indexOf(filename);
                    if(index >= 0) {
                        logger.finer("Replacing user file: \"" + filename + "\"");
                        userFiles.set(index, filename);
                    } else {
                        logger.finer("Adding user file: \"" + filename + "\"");
                        userFiles.add(filename);
                    }
                }
            }
            fireModelObjectChanged();
        }
    }

    /**
     * Send a request to export the named file to a file
     * @param filename the name of the file to export
     */
    public Transaction<Object> exportFile(String filename, final File exportFile) {
        UserFileExportRequest request = new UserFileExportRequest();
        setRequestHeaderInformation(request);
        request.setFilename(filename);

        // Returned at once, with its status set later from the response callback or from the send
        // failure below.
        final Transaction<Object> transaction = new Transaction<Object>();
        try {
            ServerJob job = new ServerJob(request, "Exporting file " + filename, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    logger.fine("Received response for file export: " + filename);

                    try {
                        //Check for attachment and write it to file
                        if(response.hasAttachment()) {
                            InputStream inStream = response.getAttachment();
                            // The output file is opened before any data is read; a path that
                            // cannot be opened lands in the FileNotFoundException branch, and
                            // pipeData's boolean picks DONE or ERROR.
                            if(Tools.pipeData(new FileOutputStream(exportFile), inStream)) {
                                transaction.setStatus(Transaction.Status.DONE);
                            } else {
                                logger.severe("Failed to export data");
                                transaction.setStatus(Transaction.Status.ERROR);
                            }
                        } else {
                            // A response with no attachment counts as a failed export.
                            transaction.setStatus(Transaction.Status.ERROR);
                        }
                    } catch (FileNotFoundException ex) {
                        logger.warning("Export file request failed. File not found.");
                        transaction.setStatus(Transaction.Status.ERROR);
                    }
                }
                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.fine("Export file request failed");
                    transaction.setStatus(Transaction.Status.ERROR);
                }
            });
            messageBox.sendRequest(job);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not export file " + filename, e);
            // When the job cannot be sent, the caller sees ERROR on the returned transaction.
            transaction.setStatus(Transaction.Status.ERROR);
        }

        return transaction;
    }
}
