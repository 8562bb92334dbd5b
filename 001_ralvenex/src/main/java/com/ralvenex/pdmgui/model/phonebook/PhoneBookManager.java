/*
 * Keeps a client-side list of the phone books held on the server, and sends import, delete,
 * subscribe and list requests through a MessageBox, each tagged with the logged-in user name.
 * refresh sends a subscription request, and its response triggers a full list read that replaces
 * the list. After that, pushes to the listener registered in the constructor add, replace or
 * remove single entries. Import and delete return a Transaction at once; response callbacks later
 * set it to DONE or ERROR, or it is set to ERROR immediately when encoding or sending fails. Every
 * change to the list calls fireModelObjectChanged.
 */
package com.ralvenex.pdmgui.model.phonebook;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.PdmServerFileImporter;
import com.ralvenex.pdmgui.model.PdmSynchronousFileImporter;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.Transaction.Status;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.filehandling.phonebooks.PhoneBookDeleteRequest;
import com.ralvenex.pdmgui.remote.filehandling.phonebooks.PhoneBookImportRequest;
import com.ralvenex.pdmgui.remote.filehandling.phonebooks.PhoneBookListRequest;
import com.ralvenex.pdmgui.remote.filehandling.phonebooks.PhoneBookListResponse;
import com.ralvenex.pdmgui.remote.filehandling.phonebooks.PhoneBookSubscriptionResponse;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PhoneBookManager extends PdmManager<PhoneBook> implements PdmServerFileImporter
{
	private final static Logger logger = Logger.getLogger(PhoneBookManager.class.getName());
	
	private MessageBox messageBox;

	private LoginManager loginManager;
	
	/**
	 * A full read replaces this with a new list, while pushes edit it in place, matching entries
	 * by filename.
	 */
	private ArrayList<PhoneBook> phoneBookFiles;
	
	
	public PhoneBookManager(MessageBox messageBox, LoginManager loginManager)
	{
		this.messageBox = messageBox;
		this.loginManager = loginManager;
		phoneBookFiles = new ArrayList<PhoneBook>();
		// The push listener is registered only here, so refresh sends the subscribe request
		// without adding a second listener.
		messageBox.addActivitySubscriber(ActivityConstants.PHONEBOOK_SUBSCRIPTION, new PhoneBookSubscriptionListener());
		
	}
	
	@Override
	public void clear()
	{
		// Empties only the local copy; no request is sent to the server.
		phoneBookFiles.clear();
		fireModelObjectChanged();
	}

	@Override
	public void refresh()
	{
		subscribeForUpdates();
	}

	public PhoneBook[] getItems()
	{
		// toArray fills a new array, so callers get a snapshot that later list changes do not
		// alter.
		return phoneBookFiles.toArray(new PhoneBook[phoneBookFiles.size()]);
	}
	
	public Transaction<Object> importPhoneBooks(File[] files)
	{
		final Transaction<Object> t = new Transaction<Object>();
		// Passes this manager as the PdmServerFileImporter, together with the files and the
		// transaction it reports through; the transaction is returned once begin returns.
		PdmSynchronousFileImporter importer = new PdmSynchronousFileImporter(this, files, t);
		importer.begin();
		return t;
	}
	
	public Transaction<Object> importFile(File file)
	{
		return importPhoneBook(file);
	}	
		
	public Transaction<Object> importPhoneBook(final File file)
	{
		// Reads the whole file into memory and uses only its last name component as the server
		// filename, with an empty device type.
		return importPhoneBook(Tools.readFile(file), file.getName(), "");
	}
	
	public Transaction<Object> importPhoneBook(final byte[] data, final String filename, final String deviceType)
	{
		
		final Transaction<Object> transaction = new Transaction<Object>();
		byte[] encodedData;
		try
		{
			// Data is converted to UTF-8 before sending. If conversion fails, the returned
			// transaction is already ERROR and no request is sent.
			encodedData = Tools.convertDataToUtf8(data);
		}
		catch(IOException e)
		{
			transaction.setStatus(Status.ERROR);
			return transaction;
		}

		final PhoneBookImportRequest request = new PhoneBookImportRequest(encodedData, deviceType, filename);
		setRequestHeaderInformation(request);
		
		try
		{
			final String importPhonebook = Translator.translate(TranslationId.SERV_JOB_PHBOOKMAN_IMP_BOOK);
			// The callbacks only set the transaction status. The local list changes later, through
			// a push or a list read, not here.
			ServerJob serverJob = new ServerJob(request, importPhonebook + " " + filename, new MessageListener()
			{
				public void newResponse(AbstractResponse response)
				{
					logger.fine("Phonebook import response");
					transaction.setStatus(Status.DONE);
				}

				public void requestFailed(AbstractResponse response)
				{
					logger.fine("Phonebook import request failed");
					transaction.setStatus(Status.ERROR);
				}
			});
			messageBox.sendRequest(serverJob);
		}
		catch(IOException e)
		{
			logger.log(Level.SEVERE, "Could not import phonebook", e);
			// A send failure is reported through the same transaction, so callers see ERROR even
			// though no callback will run.
			transaction.setStatus(Status.ERROR);
		}
		
		return transaction;
	}
	
	/**
	 * Asks the server to delete by filename and leaves the local list unchanged until a delete
	 * push or list read arrives.
	 */
	public Transaction<Object> deletePhoneBook(final String fileName)
	{
		PhoneBookDeleteRequest request = new PhoneBookDeleteRequest();
		request.setFileName(fileName);	
		setRequestHeaderInformation(request);
		
		final Transaction<Object> transaction = new Transaction<Object>();
		try
		{
			final String deletePhonebook = Translator.translate(TranslationId.SERV_JOB_PHBOOKMAN_DEL_BOOK);
			ServerJob serverJob = new ServerJob(request, deletePhonebook + " " + fileName, new MessageListener()
			{
				public void newResponse(AbstractResponse response)
				{
					logger.fine("PhoneBook delete response");
					transaction.setStatus(Status.DONE);
				}

				public void requestFailed(AbstractResponse response)
				{
					logger.fine("PhoneBook delete request failed");
					transaction.setStatus(Status.ERROR);
				}
			});
			messageBox.sendRequest(serverJob);
		}
		catch(IOException e)
		{
			logger.log(Level.SEVERE, "Could not delete phoneBook", e);
			transaction.setStatus(Status.ERROR);
		}
		
		return transaction;
	}
	
	private void subscribeForUpdates()
	{
		SubscriptionRequest request = new SubscriptionRequest(ActivityConstants.PHONEBOOK_SUBSCRIPTION);
		setRequestHeaderInformation(request);
		request.setRequestType("subscribe");
		try
		{
			logger.fine("Sending phoneBook subscription request");
			final String subscribing = Translator.translate(TranslationId.SERV_JOB_PHBOOKMAN_SUBSCRIBING);
			ServerJob serverJob = new ServerJob(request, subscribing, new MessageListener()
			{
				public void newResponse(AbstractResponse response)
				{
					logger.fine("PhoneBook subscription response received");
					// Once the subscription is confirmed, the full list is read, so pushes after
					// this point apply to a complete list.
					readPhoneBookList();
				}

				public void requestFailed(AbstractResponse response)
				{
					// On failure the list is left as it was and no read is made.
					logger.severe("PhoneBook subscription failed");
				}
			});
			messageBox.sendRequest(serverJob);
		}
		catch(IOException e)
		{
			logger.log(Level.SEVERE, "Failed to send phonebook subscription request", e);
		}
	}	
	
	public void readPhoneBookList()
	{
		PhoneBookListRequest request = new PhoneBookListRequest();
		setRequestHeaderInformation(request);
		
		try
		{
			final String readingPhonebook = Translator.translate(TranslationId.SERV_JOB_PHBOOKMAN_READ);
			ServerJob serverJob = new ServerJob(request, readingPhonebook, new MessageListener()
			{
				public void newResponse(AbstractResponse response)
				{
					logger.finest("Received response for phoneBook list");
					PhoneBookListResponse phoneBookListResponse = (PhoneBookListResponse)response;
					synchronized(phoneBookFiles)
					{
						// The field is pointed at a new list rather than cleared, and each
						// response entry is converted into a model PhoneBook.
						phoneBookFiles = new ArrayList<PhoneBook>();
						for(PhoneBookListResponse.PhoneBook phone: phoneBookListResponse.getPhoneBookList())
						{
							phoneBookFiles.add(new PhoneBook(phone.deviceType, phone.filename, phone.entries));
						}

					}	
					// Listeners are notified after the synchronized block ends.
					fireModelObjectChanged();
				}

				public void requestFailed(AbstractResponse response)
				{
					logger.severe("Phone book list request failed");
				}
			});
			messageBox.sendRequest(serverJob);
		}
		catch(IOException e)
		{
			logger.log(Level.SEVERE, "Could not refresh phoneBook list", e);
		}
	}
	
	private void setRequestHeaderInformation(AbstractRequest request)
    {
		// Every request carries the current user name at build time, so requests made before login
		// carry whatever the login manager returns then.
		request.setUserId(loginManager.getLoggedInUserName());
    }	
	
	private class PhoneBookSubscriptionListener implements MessageListener
	{

		public void newResponse(AbstractResponse response)
		{
			PhoneBookSubscriptionResponse phoneBookSubscriptionResponse = (PhoneBookSubscriptionResponse)response;
			
			String operation = phoneBookSubscriptionResponse.getOperation();
			// A null or blank operation is ignored, and the entries in that push are never
			// converted.
			if (operation == null || operation.trim().length() == 0)
				return;	
			ArrayList<PhoneBook> newPhoneBooks = new ArrayList<PhoneBook>();
			for (PhoneBookListResponse.PhoneBook phone: phoneBookSubscriptionResponse.getPhoneBookList())
			{
				newPhoneBooks.add(new PhoneBook(phone.deviceType, phone.filename, phone.entries));
			}

			// "new" must match exactly, while "delete" and "edit" ignore case. For example, "NEW"
			// matches no branch, so the push is dropped, as is any other unknown operation.
			if(operation.equals("new"))
			{
				addPhoneBooks(newPhoneBooks);
				
			}
			else if(operation.equalsIgnoreCase("delete"))
			{
				removePhoneBooks(newPhoneBooks);
			}
			else if(operation.equalsIgnoreCase("edit"))
			{
				// An edit uses the same replace-or-add step as "new", so an edited book missing
				// locally is appended.
				addPhoneBooks(newPhoneBooks);
			}
		}
		
		public void requestFailed(AbstractResponse response)
		{
		}
		
		private void removePhoneBooks(ArrayList<PhoneBook> removedPhoneBooks)
		{
			synchronized (phoneBookFiles)
			{
				for(PhoneBook pb:removedPhoneBooks)
				{
					// Matching is by filename only. For example, a delete for "a.vcf" removes the
					// local "a.vcf" even if the device types differ, but only its first
					// occurrence.
					int index = phoneBookFiles.indexOf(pb);
					if(index >= 0)
					{
						logger.finer("Removing phoneBook: \""+pb.getFilename()+ "\"");
						phoneBookFiles.remove(index);
					}
					else
					{
						logger.warning("Phonebook file not found: \""+pb.getFilename()+"\"");
					}
				}				
			}
			// Listeners are notified even when no entry was found.
			fireModelObjectChanged();
		}	
		
		private void addPhoneBooks(ArrayList<PhoneBook> newPhoneBooks)
		{
			synchronized (phoneBookFiles)
			{
				for(PhoneBook newPb: newPhoneBooks)
				{
					int index = phoneBookFiles.indexOf(newPb);
		
					if(index >= 0)
					{
						logger.finer("Replacing phonebook: \""+newPb.getFilename()+ "\", entries: "+newPb.getEntries());
						// A replaced book keeps its position, and new books are appended at the
						// end.
						phoneBookFiles.set(index, newPb);
					}
					else
					{
						logger.finer("Adding phonebook: \""+newPb.getFilename()+ "\", entries: "+newPb.getEntries());
						phoneBookFiles.add(newPb);
					}
				}
			}
			fireModelObjectChanged();
		}		
	}

}
