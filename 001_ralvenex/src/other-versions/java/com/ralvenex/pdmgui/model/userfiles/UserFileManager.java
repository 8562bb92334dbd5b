/*
 * Keeps a client-side list of user file names in step with the PDM server, and sends import,
 * delete and export requests for those files. The constructor registers a listener for pushed
 * USERFILE_SUBSCRIPTION notices. refresh sends a subscribe request, and its response triggers a
 * full list read that replaces the cached list. Later notices then add, replace or remove names
 * one at a time. Every change to the list is followed by fireModelObjectChanged, so observers can
 * re-read getItems. Import, delete and export each return a Transaction that callers watch for the
 * outcome.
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
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileExportResponse;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileImportRequest;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileListRequest;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileListResponse;
import com.ralvenex.pdmgui.remote.filehandling.userfiles.UserFileSubscriptionResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for communicating with the PDM Server  with regard
 * to user files. It gets the list of user files, imports, exports and deletes them.
 */
public class UserFileManager extends PdmServerObjectManager<String> implements
    PdmServerFileImporter
{

  private final static Logger logger = Logger
      .getLogger(UserFileManager.class.getName());

  /**
   * Held here because the subscription, list and export jobs are handed straight to the message
   * box as ServerJobs rather than going through sendRequest.
   */
  private MessageBox messageBox;

  /**
   * The cached names keep the server's order from the last full read, with names from later
   * notices appended at the end.
   */
  private ArrayList<String> userFiles;

  public UserFileManager(final MessageBox messageBox, LoginManager loginManager)
  {
    super(messageBox, loginManager);
    this.messageBox = messageBox;
    userFiles = new ArrayList<String>();
    // Because the listener is registered here, pushed notices are handled from construction on,
    // but the subscribe request itself is only sent by refresh.
    messageBox.addActivitySubscriber(
        ActivityConstants.USERFILE_SUBSCRIPTION,
        new UserFileSubscriptionListener());

  }

  /**
   * Empties only the local cache and sends nothing to the server, so the list stays empty until a
   * refresh or a notice arrives.
   */
  public void clear()
  {
    userFiles.clear();
    fireModelObjectChanged();
  }

  public void refresh()
  {
    // Does not read the list directly: the list read runs only once the subscribe response
    // arrives, so a failed subscription leaves the cache unchanged.
    subscribeForUpdates();
  }

  @Override
  public String[] getItems()
  {
    // Returns an array snapshot, so later changes to the cache do not show up in an array a caller
    // already holds.
    return userFiles.toArray(new String[userFiles.size()]);
  }

  /**
   * Imports several files to the server
   */
  public Transaction<Object> importUserFiles(File[] files)
  {
    // One transaction covers the whole batch; the importer gets it together with this manager,
    // whose importFile is the PdmServerFileImporter callback.
    Transaction< Object > importTransaction = new Transaction<Object> ();
    PdmSynchronousFileImporter importer =
        new PdmSynchronousFileImporter(this, files, importTransaction);
    importer.begin();
    return importTransaction;
  }

  @Override
  public Transaction< Object > importFile(File file)
  {
    // Delegates to the File overload, so files in a batch import are sent the same way as a single
    // file.
    return importUserFile(file);
  }

  /**
   * Sends a user file to the server.
   */
  public Transaction<Object> importUserFile(byte[] data, String filename)
  {
    // For content that is already in memory; the filename names the file in the request and
    // appears in the job description.
    UserFileImportRequest request = new UserFileImportRequest(data, filename);
    return sendRequest(request, "Importing user file " + filename);
  }

  public Transaction<Object> importUserFile(File file)
  {
    UserFileImportRequest request = new UserFileImportRequest(file);
    return sendRequest(request, "Importing user file " + file.getName());
  }

  /**
   * Asks the server to delete a user file.
   */
  public Transaction< Object > deleteUserFile(String filename)
  {
    UserFileDeleteRequest request = new UserFileDeleteRequest();
    request.setFileName(filename);
    return sendRequest(request, "Deleting user file " + filename);
  }

  /**
   * Send a subscription request to PDM Server. Subscribe to the USERFILE_SUBSCRIPTION activity.
   */
  private void subscribeForUpdates()
  {
    SubscriptionRequest request =
        new SubscriptionRequest(ActivityConstants.USERFILE_SUBSCRIPTION);
    setRequestHeaderInformation(request);
    request.setRequestType("subscribe");
    try
    {
      logger.fine("Sending user file subscription request");
      ServerJob job = new ServerJob(request,
          "Subscribing to user file changes", new MessageListener()
          {

            public void newResponse(AbstractResponse response)
            {
              logger.fine("User file subscription response received");
              // The full list is fetched right after subscribing, so the cache starts from the
              // server's current state instead of waiting for the first change notice.
              readUserFileList();
            }

            public void requestFailed(AbstractResponse response)
            {
              logger.severe("User file subscription failed");
            }
          });
      // An IOException thrown while sending is only logged below; no retry is made and no caller
      // is told.
      messageBox.sendRequest(job);
    }
    catch (IOException e)
    {
      logger.log(Level.SEVERE,
          "Failed to send user file subscription request",
          e);
    }
  }

  /**
   * Sends a request to the PDM Server and receives a response containing the user
   * file list.
   */
  public void readUserFileList()
  {
    UserFileListRequest request = new UserFileListRequest();
    setRequestHeaderInformation(request);
    try
    {
      ServerJob job = new ServerJob(request, "Reading user file list", new MessageListener()
      {

        public void newResponse(AbstractResponse response)
        {
          logger.finest("Received response for user file list");
          UserFileListResponse fileListResponse = (UserFileListResponse) response;
          synchronized (userFiles)
          {
            // A fresh list replaces the old one, so names dropped on the server since the last
            // read disappear. Example: cache [a, b] and a server list [b, c] leave the cache as
            // [b, c].
            userFiles = new ArrayList<String>();
            for ( String file: fileListResponse.getUserFileList())
            {
              userFiles.add(file);
            }
          }
          // Fired outside the synchronized block, once the new list is complete.
          fireModelObjectChanged();
        }

        public void requestFailed(AbstractResponse response)
        {
          logger.severe("User file list request failed");
        }
      });
      messageBox.sendRequest(job);
    }
    catch (IOException e)
    {
      logger.log( Level.SEVERE,"Could not refresh user file list", e);
    }
  }

  /**
   * Listens for user file change notifications from the server and updates
   * the local list accordingly.
   */
  private class UserFileSubscriptionListener implements MessageListener
  {

    public void newResponse(AbstractResponse response)
    {
      UserFileSubscriptionResponse serverResponse =
          (UserFileSubscriptionResponse) response;
      // The operation decides how the attached names are applied; a null or blank operation
      // changes nothing and fires no notification.
      String status = serverResponse.getOperation();
      if (status == null || status.trim().length() == 0)
      {
        return;
      }
      ArrayList<String> fullList = new ArrayList<String>();
      for ( String file: serverResponse.getUserFileList())
      {
        fullList.add(file);
      }

      // "new" must match exactly, while "delete" and "edit" ignore case; any other operation is
      // dropped without a log entry.
      if (status.equals("new"))
      {
        addUserFiles(fullList);
      }
      else if (status.equalsIgnoreCase("delete"))
      {
        removeUserFiles(fullList);
      }
      else if (status.equalsIgnoreCase("edit"))
      {
        // An edit is handled like an addition: a known name is replaced in place and an unknown
        // name is appended.
        addUserFiles(fullList);
      }
    }

    public void requestFailed(AbstractResponse response)
    {
      // not used at the moment
    }

    private void removeUserFiles(ArrayList<String> fileList)
    {

      synchronized (userFiles)
      {
        for (String file : fileList)
        {
          // indexOf uses equals and finds the first occurrence only. Example: cache [a, b, a] and
          // a delete notice for a leave [b, a].
          int index = userFiles.indexOf(file);
          if ( index >= 0)
          {
            logger.finer("Removing user file: \"" + file + "\"");
            userFiles.remove(index);
          }
          else
          {
            // An unknown name is logged and skipped, so one stale name does not stop the rest of
            // the batch.
            logger.warning("User file not found: \"" + file + "\"");
          }
        }
      }
      // Fires even when no name was actually removed.
      fireModelObjectChanged();
    }

    private void addUserFiles(ArrayList<String> fileList)
    {
      synchronized (userFiles)
      {
        for (String file : fileList)
        {
          // Because a known name is replaced rather than appended, a repeated notice adds no
          // duplicate. Example: cache [a, b] and a notice of new [b, c] give [a, b, c].
          int index = userFiles.indexOf(file);
          if (index >= 0)
          {
            logger.finer("Replacing user file: \"" + file + "\"");
            userFiles.set(index, file);
          }
          else
          {
            logger.finer("kAdding user file: \"" + file + "\"");
            userFiles.add(file);
          }
        }
      }
      fireModelObjectChanged();
    }
  }

  public Transaction<Object> exportFile(final String filename, final File exportFile)
  {
    UserFileExportRequest request = new UserFileExportRequest();
    setRequestHeaderInformation(request);
    request.setFilename(filename);
    // Created before the job so the callbacks can set its status; it is returned while still
    // pending and is resolved later by the response.
    final Transaction<Object> transaction = new Transaction<Object>();
    try
    {
      ServerJob job = new ServerJob(request, "Exporting file " + filename, new MessageListener()
      {

        @Override
        public void newResponse(AbstractResponse response)
        {
          logger.fine("Received response for file export: " + filename);
          UserFileExportResponse exportResponse = (UserFileExportResponse) response;

          // Try-with-resources closes the stream even if the write fails; FileOutputStream
          // overwrites any existing content of exportFile.
          try (FileOutputStream output = new FileOutputStream(exportFile))
          {
            output.write(exportResponse.getFileData());
            // DONE is set only after every byte has been written, so a listener never sees success
            // for a partly written file.
            transaction.setStatus(Transaction.Status.DONE);
          }
          catch (FileNotFoundException e)
          {
            // Raised when the target cannot be opened for writing, for example a directory or a
            // path whose parent folder does not exist.
            logger.warning("Export file request failed. File not found.");
            transaction.setStatus(Transaction.Status.ERROR);
          }
          catch (IOException e)
          {
            logger.warning("Export file request failed. Unknown I/O exception.");
            transaction.setStatus(Transaction.Status.ERROR);
          }
        }

        @Override
        public void requestFailed(AbstractResponse response)
        {
          logger.fine("Export file request failed");
          // A failure on the server side leaves the local file untouched.
          transaction.setStatus(Transaction.Status.ERROR);
        }
      });
      messageBox.sendRequest(job);
    }
    catch (IOException e)
    {
      logger.log(Level.SEVERE, "Could not export file " + filename, e);
      // When sending fails, the transaction is already in ERROR by the time it is returned.
      transaction.setStatus(Transaction.Status.ERROR);
    }
    return transaction;
  }

}
